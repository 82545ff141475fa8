/*
 * Checks how each widget provider turns stored data into views, with no network involved. render
 * stores serialized data in WidgetDataStore under a new widget id, calls the provider's onUpdate
 * for that id, and returns the view the shadow AppWidgetManager inflates. The shared HomeData and
 * RadarData fixtures are copied with single fields changed, such as the warning list or the image
 * path. Further tests cover the unconfigured and no-data states, clearing config and data on
 * delete, and the colour bands of TrendChartRenderer.
 */
package app.branelor.widget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.branelor.R
import app.branelor.display.TrendChartRenderer
import app.branelor.widget.home.HomeWideWidget
import app.branelor.widget.home.HomeWidget
import app.branelor.widget.radar.RadarWidget
import app.branelor.widget.weather.WeatherWidget
import app.radar.RadarData
import app.widget.WidgetConfig
import app.widget.WidgetConfigStore
import app.widget.WidgetData
import app.widget.WidgetDataStore
import app.widget2.HomeData
import java.io.File
import java.io.FileOutputStream
import kotlinx.datetime.LocalDateTime
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import weather2.WeatherApi
import weather2.WeatherData
import widgetupdate.HomeWideData

/**
 * NATIVE graphics mode gives bitmaps real pixels, so getPixel and PNG compression return the drawn
 * content.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetRenderingTest {
  private val app: Application = RuntimeEnvironment.getApplication()
  private val widgets = shadowOf(AppWidgetManager.getInstance(app))
  /**
   * The temperature 23.5 is expected to split into 23 and .5℃ in the wide layout, and the rainfall
   * 1.5 gives the .5mm decimal. The four warning codes are re-ordered by severity and cut to fit.
   */
  private val home = HomeData("Tokyo", "12:10", 23.5, 1.5, "晴れ", true, listOf("14", "07", "48", "35"))
  /**
   * Radar fixture with time 12:05, no image path, and three forecast values for the chart.
   */
  private val radar = RadarData("12:05", null, listOf(138.0, 34.0, 141.0, 37.0), listOf(0.0, 3.0, 25.0))

  /** Places a widget, stores its data and lets its provider draw it; the widget's view comes back. */
  private fun render(provider: Class<out AppWidgetProvider>, json: String?): View {
    val id = widgets.createWidget(provider, R.layout.widget_home)
    // The data row is written before onUpdate because the provider gets only the widget id and
    // reads its data from WidgetDataStore.
    WidgetDataStore().upsert(WidgetData(id, json, true, "130010"))
    // The provider is created by reflection, so each provider class needs a public no-argument
    // constructor.
    provider.getDeclaredConstructor().newInstance().onUpdate(app, AppWidgetManager.getInstance(app), intArrayOf(id))
    return widgets.getViewFor(id)
  }

  /**
   * requireViewById throws if the id is absent, so a missing view fails the test instead of giving
   * null.
   */
  private fun View.text(id: Int) = requireViewById<TextView>(id).text.toString()

  @Test
  fun wideHomeWidgetShowsWeatherAndWarningsBySeverity() {
    // HomeWideData carries the home data and the radar data in one JSON document.
    val view = render(HomeWideWidget::class.java, Json.encodeToString(HomeWideData.serializer(), HomeWideData(home, radar)))
    assertEquals("Tokyo", view.text(R.id.location_name))
    // The update time gets an At prefix, and the temperature is split into an integer part and a
    // decimal part.
    assertEquals("At 12:10", view.text(R.id.updated_time))
    assertEquals("23", view.text(R.id.temperature_integer))
    assertEquals(".5℃", view.text(R.id.temperature_decimal))
    assertEquals(".5mm", view.text(R.id.precipitation_decimal))
    assertEquals(View.VISIBLE, view.requireViewById<View>(R.id.location_icon).visibility)
    assertNotNull(view.requireViewById<ImageView>(R.id.weather_icon).drawable)

    val warnings = view.requireViewById<ViewGroup>(R.id.warning_container)
    // Collects the container's children in the order the provider added them.
    val shown = (0 until warnings.childCount).map { warnings.getChildAt(it) }
    // emergency (special) "Storm" before danger (urgent) "Surge"; no room left for the rest
    assertEquals("Storm", shown[0].text(R.id.special_warning_text))
    assertEquals("Surge", shown[1].text(R.id.urgent_warning_text))
    assertEquals("...", shown[2].text(R.id.overflow_text))
    assertEquals(3, shown.size)
    // The content description names only the warnings shown, each followed by its severity word.
    assertEquals("Warnings: Storm emergency warning Surge danger warning", warnings.contentDescription)

    val fewer = render(HomeWideWidget::class.java,
        Json.encodeToString(HomeWideData.serializer(), HomeWideData(home.copy(warnings = listOf("14", "07")), radar)))
    val container = fewer.requireViewById<ViewGroup>(R.id.warning_container)
    assertEquals("Waves", container.getChildAt(0).text(R.id.warning_text))
    assertEquals("Thunder", container.getChildAt(1).text(R.id.advisory_text))
  }

  @Test
  fun homeRadarAndWeatherWidgetsShowTheirData() {
    val homeView = render(HomeWidget::class.java, Json.encodeToString(HomeData.serializer(), home))
    assertEquals("Tokyo", homeView.text(R.id.location_name))
    assertEquals("23.5℃", homeView.text(R.id.temperature_text))
    assertEquals("Sunny", homeView.text(R.id.weather_text))

    val image = File(app.cacheDir, "radar.png")
    // Writes a real PNG to the cache dir, here a one-bar chart, so the radar widget has an image
    // file to load.
    FileOutputStream(image).use { TrendChartRenderer().renderChart(listOf(1.0), true).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
    val radarView = render(RadarWidget::class.java, Json.encodeToString(RadarData.serializer(), radar.copy(imagePath = image.path)))
    assertEquals("12:05", radarView.text(R.id.updated_time))
    assertNotNull(radarView.requireViewById<ImageView>(R.id.radar_image).drawable)
    // radar_chart is drawn from the fixture's forecast list, since the test supplies no chart
    // image.
    assertNotNull(radarView.requireViewById<ImageView>(R.id.radar_chart).drawable)

    val weather = WeatherData("Tokyo", LocalDateTime(2026, 12, 17, 6, 40), LocalDateTime(2026, 12, 17, 16, 30), true,
        "101", "Sunny, later cloudy", 12, 3, WeatherApi.WeatherRefreshDate(null, LocalDateTime(2026, 12, 17, 11, 5)))
    // The weather fixture uses local clock times for sunrise, sunset and the refresh date.
    val weatherView = render(WeatherWidget::class.java, Json.encodeToString(WeatherData.serializer(), weather))
    assertEquals("Tokyo", weatherView.text(R.id.location_name))
    assertEquals("Sunny, later cloudy", weatherView.text(R.id.weather_text))
    assertEquals("12℃", weatherView.text(R.id.temperature_max))
    assertEquals("3℃", weatherView.text(R.id.temperature_min))
    assertNotNull(weatherView.requireViewById<ImageView>(R.id.weather_icon).drawable)
  }

  @Test
  fun widgetsWithoutDataSaySo() {
    // No data is stored and onUpdate is never called, so this is the view the shadow inflates from
    // the layout alone; the not-configured text must already be visible there.
    val unconfigured = widgets.getViewFor(widgets.createWidget(HomeWideWidget::class.java, R.layout.widget_home))
    assertEquals(app.getString(R.string.widget_not_configured), unconfigured.text(R.id.message_text))
    assertEquals(View.VISIBLE, unconfigured.requireViewById<View>(R.id.message_text).visibility)
    // A data row whose json is null draws the no-data message instead.
    assertEquals(app.getString(R.string.widget_no_data), render(RadarWidget::class.java, null).text(R.id.message_text))
  }

  @Test
  fun deletingAWidgetRemovesItsConfigAndData() {
    // Widget 2 is a location widget with a null area and null json, and it serves as the control.
    WidgetConfigStore().saveAll(listOf(WidgetConfig(1, "HomeWidget", "130010", false, "Tokyo"), WidgetConfig(2, "RadarWidget", null, true, null)))
    WidgetDataStore().saveAll(listOf(WidgetData(1, "{}", false, "130010"), WidgetData(2, null, true, null)))
    // WeatherWidget deletes widget 1 even though its config names HomeWidget, so removal goes by
    // id, whatever the provider class.
    WeatherWidget().onDeleted(app, intArrayOf(1))
    assertEquals(listOf(2), WidgetConfigStore().loadAll().map { (it as WidgetConfig).widgetId })
    assertNull(WidgetDataStore().findById(1))
    assertNotNull(WidgetDataStore().findById(2))
  }

  @Test
  fun chartBarsTakeTheColourOfTheirBand() {
    // Each of 0.05, 3, 25 and 100 is expected to fall in a different colour band.
    val chart = TrendChartRenderer().renderChart(listOf(0.05, 3.0, 25.0, 100.0), true)
    // Samples one pixel per bar at x 186, 208, 230 and 252 on row 66, where this test expects the
    // four bars to be.
    fun barColour(index: Int) = chart.getPixel(178 + 22 * index + 8, 66)
    // The smallest value draws white, and higher values move through light blue, yellow and
    // magenta.
    assertEquals(Color.WHITE, barColour(0))
    assertEquals(Color.rgb(160, 210, 255), barColour(1))
    assertEquals(Color.rgb(250, 245, 0), barColour(2))
    assertEquals(Color.rgb(180, 0, 104), barColour(3))
  }
}
