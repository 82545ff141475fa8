/*
 * Tests the widget refresh path from network to drawn view under Robolectric. JSON answers are
 * queued on a local TestServer and widget configs are saved through WidgetConfigStore or the JS
 * bridge. WidgetWorker then runs once on the test thread, and the tests read back the views pushed
 * to the shadow AppWidgetManager and the rows in WidgetDataStore. Each test gets a fresh test
 * WorkManager and server in setUp, and the server is closed afterwards, so routes answered in one
 * test do not carry into the next. Further tests cover Tokyo-time weather refresh dates,
 * cancelling work when no configs exist, and the configure activity's props and result.
 */
package app.branelor.widget

import android.app.Activity
import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import app.branelor.R
import app.branelor.TestPromise
import app.branelor.TestServer
import app.branelor.background.widget.WidgetWorker
import app.branelor.bridge.AppConfig
import app.branelor.widget.bridge.WidgetBridge
import app.branelor.widget.home.HomeWideWidget
import app.branelor.widget.home.HomeWidget
import app.branelor.widget.radar.RadarWidget
import app.branelor.widget.weather.WeatherWidget
import app.widget.WidgetConfig
import app.widget.WidgetConfigStore
import app.widget.WidgetDataStore
import com.facebook.react.ReactApplication
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import weather2.WeatherApi

@RunWith(RobolectricTestRunner::class)
class WidgetRefreshTest {
  /**
   * The tests cast this to ReactApplication to reach the native modules, so the cast fails unless
   * the app's own Application class is in use.
   */
  private val app: Application = RuntimeEnvironment.getApplication()
  /**
   * Shadow of the widget manager. createWidget places a widget for a provider class and returns
   * its id, and getViewFor inflates the views last pushed for that id.
   */
  private val widgets = shadowOf(AppWidgetManager.getInstance(app))
  private lateinit var server: TestServer
  /**
   * This is a getter rather than a stored value, so each access reads whichever React context is
   * current at that moment.
   */
  private val modules get() = (app as ReactApplication).reactNativeHost.currentReactContext.nativeModules

  @Before
  fun setUp() {
    // This has to run before anything asks WorkManager for its instance, so that scheduling by the
    // worker and by WidgetWorkScheduler goes to the synchronous test implementation.
    WorkManagerTestInitHelper.initializeTestWorkManager(app)
    server = TestServer()
  }

  @After
  fun tearDown() = server.close()

  /**
   * Calls doWork directly on the test thread, skipping constraints and scheduling, so every fetch,
   * store and redraw has finished by the time it returns.
   */
  private fun runWorker() = TestWorkerBuilder.from(app, WidgetWorker::class.java, Executors.newSingleThreadExecutor()).build().doWork()

  /**
   * The home answer for area 130010 gives temperature 23.5, rainfall 1.5, daytime, and one warning
   * entry of code 03; the wide widget is expected to show it as the text Rain.
   */
  private fun serveHome() = server.answer("/v2/home/130010.json", JSONObject()
      .put("name", "Tokyo").put("weather", "晴れ")
      .put("amedas", JSONObject().put("reportDateTime", "2026-12-17T03:10:00.000Z").put("temperature", 23.5)
          .put("precipitation", JSONObject().put("1hour", JSONObject().put("v", 1.5))))
      .put("suncalc", JSONObject().put("isDaytime", true))
      .put("informations", JSONArray().put(JSONObject().put("type", "weatherWarning")
          .put("kind", JSONArray().put(JSONObject().put("code", "03"))))).toString())

  private fun serveRadar() {
    // A blank 318×318 PNG served as the radar image. Its pixels are never checked; only the saved
    // file behind imagePath is.
    val png = ByteArrayOutputStream().also { Bitmap.createBitmap(318, 318, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    server.answer("/hires/radar.png", png.toByteArray())
    // The feed time ends in 0305, and the widget is expected to show 12:05, nine hours later on
    // the Tokyo clock. One precipitation forecast is included for the chart.
    server.answer("/hires/static.json", JSONObject().put("url", "https://meshmap.unnerv.app/hires/radar.png")
        .put("time", "202612170305").put("bbox", JSONArray(listOf(138.0, 34.0, 141.0, 37.0)))
        .put("forecasts", JSONArray().put(JSONObject().put("precipitation", 2.5))).toString())
  }

  /**
   * Weather answer with code 101, a high of 12 and a low of 3. Only the high is asserted, as 12℃
   * on the weather widget.
   */
  private fun serveWeather() = server.answer("/v1/weather/130010.json", JSONObject().put("name", "Tokyo")
      .put("suncalc", JSONObject().put("sunrise", "2026-12-16T21:40:00Z").put("sunset", "2026-12-17T07:30:00Z").put("isDaytime", true))
      .put("weatherForecastPref", JSONObject().put("Weather", JSONArray().put(JSONObject()
          .put("WeatherCode", JSONObject().put("valueOf_", "101")).put("Weather", JSONObject().put("valueOf_", "Sunny, later cloudy")))))
      .put("weatherForecastTemperature", JSONObject().put("todayHigh", 12).put("todayLow", 3)).toString())

  @Test
  fun jsStoresAndReadsWidgetConfigs() {
    // single() fails the test if the bridge is registered zero times or more than once.
    val bridge = modules.filterIsInstance<WidgetBridge>().single()
    // setWidgetConfig resolves with true. TestPromise keeps the resolved value, so the call must
    // have completed by the time also returns.
    assertEquals(true, TestPromise().also { bridge.setWidgetConfig(5, "HomeWidget", "130010", "Tokyo", it) }.value)
    // With a null area code and a null area name, the stored entry is expected to be flagged as a
    // location widget.
    bridge.setWidgetConfig(6, "RadarWidget", null, null, TestPromise())
    // loadWidgetConfig resolves with a JSON array string in the order saved: widget 5 first,
    // widget 6 second.
    val stored = JSONArray(TestPromise().also { bridge.loadWidgetConfig(it) }.value as String)
    assertEquals("130010", stored.getJSONObject(0).getString("areaCode"))
    assertEquals(false, stored.getJSONObject(0).getBoolean("isLocationWidget"))
    assertEquals(true, stored.getJSONObject(1).getBoolean("isLocationWidget"))
    // A new WidgetConfigStore instance sees what the bridge wrote, so the configs are read from
    // persisted data rather than held per instance.
    assertTrue(WidgetConfigStore().hasLocationWidget())
  }

  @Test
  fun theWorkerFetchesStoresAndRedrawsEveryWidget() {
    // All three endpoints are answered before the worker runs, because the widget types read
    // different ones.
    serveHome(); serveRadar(); serveWeather()
    // Pairs each provider class with its new widget id so configs and views can later be matched
    // by index: 0 home, 1 wide, 2 radar, 3 weather.
    val ids = listOf(HomeWidget::class.java, HomeWideWidget::class.java, RadarWidget::class.java, WeatherWidget::class.java)
        .map { it to widgets.createWidget(it, R.layout.widget_home) }
    // The config's class name is the provider's simple name. Widget 99 is a location widget with
    // no area and no placed widget.
    WidgetConfigStore().saveAll(ids.map { (provider, id) -> WidgetConfig(id, provider.simpleName, "130010", false, "Tokyo") } +
        WidgetConfig(99, "HomeWidget", null, true, null))

    runWorker()

    // Destructuring follows the order of ids.
    val (home, wide, radar, weather) = ids.map { (_, id) -> widgets.getViewFor(id) }
    assertEquals("23.5℃", home.requireViewById<TextView>(R.id.temperature_text).text.toString())
    // The message text is hidden once the widget has data to draw.
    assertEquals(View.GONE, home.requireViewById<View>(R.id.message_text).visibility)
    assertEquals("Rain", wide.requireViewById<TextView>(R.id.warning_text).text.toString())
    assertEquals("12:05", radar.requireViewById<TextView>(R.id.updated_time).text.toString())
    assertEquals("12℃", weather.requireViewById<TextView>(R.id.temperature_max).text.toString())
    // ids[2] is the radar widget. Its stored JSON must carry the path of the saved PNG, and that
    // file must exist on disk.
    val radarData = JSONObject(WidgetDataStore().findById(ids[2].second)!!.json!!)
    assertTrue(java.io.File(radarData.getString("imagePath")).exists())
    // the location widget waits for a location: nothing fetched or stored for it
    assertNull(WidgetDataStore().findById(99))
  }

  @Test
  fun aFailedFetchShowsNoDataWhileTheOtherWidgetsRefresh() {
    serveHome()
    // Weather answers 500 with an empty body. The static.json below has no url and no forecasts,
    // and the home route for 270000 is never answered.
    server.answer("/v1/weather/130010.json", "", 500)
    server.answer("/hires/static.json", JSONObject().put("time", "202612170305").put("bbox", JSONArray(listOf(138.0, 34.0, 141.0, 37.0))).toString())
    // Two HomeWidgets share a provider but differ in area: 270000 must fail and 130010 must draw.
    // The area code is also used as the area name.
    val configs = listOf(WeatherWidget::class.java to "130010", HomeWidget::class.java to "270000",
        RadarWidget::class.java to "130010", HomeWidget::class.java to "130010")
        .map { (provider, area) -> WidgetConfig(widgets.createWidget(provider, R.layout.widget_home), provider.simpleName, area, false, area) }
    WidgetConfigStore().saveAll(configs)

    runWorker()

    // The order follows configs: weather, home 270000, radar, home 130010.
    val (weather, unknownArea, radar, home) = configs.map { widgets.getViewFor(it.widgetId) }
    // Both failures show the same widget_no_data string, while the remaining widgets still draw,
    // so one failed fetch does not stop the worker.
    for (failed in listOf(weather, unknownArea)) {
      assertEquals(app.getString(R.string.widget_no_data), failed.requireViewById<TextView>(R.id.message_text).text.toString())
    }
    // a radar answer without forecasts still draws
    assertEquals("12:05", radar.requireViewById<TextView>(R.id.updated_time).text.toString())
    assertEquals("23.5℃", home.requireViewById<TextView>(R.id.temperature_text).text.toString())
  }

  @Test
  fun weatherRefreshTimesFollowTokyoWhateverTheDeviceZone() {
    val now = Clock.System.now()
    // Sunrise is set one minute ahead and sunset two minutes ahead of the real clock, so the
    // assertions hold whenever the test runs.
    val sunrise = now + 1.minutes
    server.answer("/v1/weather/130010.json", JSONObject().put("name", "Tokyo")
        .put("suncalc", JSONObject().put("sunrise", sunrise.toString()).put("sunset", (now + 2.minutes).toString()))
        .put("weatherForecastPref", JSONObject()).put("weatherForecastTemperature", JSONObject()).toString())
    val deviceZone = java.util.TimeZone.getDefault()
    // Etc/GMT+12 is UTC−12 because the Etc sign is inverted. That is 21 hours behind Tokyo, so any
    // conversion done in the device zone would move the times by 21 hours.
    java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Etc/GMT+12"))
    val refresh = try {
      WeatherApi().loadWeather("130010")!!.weatherRefreshDate
    } finally {
      // The default zone is JVM-wide, so it is restored even if loadWeather throws or returns
      // null; otherwise it would leak into later tests.
      java.util.TimeZone.setDefault(deviceZone)
    }

    val tokyo = TimeZone.of("Asia/Tokyo")
    // reloadval is a LocalDateTime read as Tokyo time, and it must fall after now and within 12
    // hours 15 minutes of it.
    val reload = refresh.reloadval.toInstant(tokyo)
    assertTrue(reload > now && reload < now + 12.hours + 15.minutes)
    // the sunrise gets its own redraw unless the reload comes within 5 minutes of it
    assertEquals(if (reload > sunrise + 5.minutes) sunrise.toLocalDateTime(tokyo) else null, refresh.renderval)
  }

  @Test
  fun withNoConfigsTheWorkIsCancelled() {
    // Enqueues the work tagged Widget while no widget configs are stored.
    widgetupdate.WidgetWorkScheduler.INSTANCE.enqueue()
    val workManager = WorkManager.getInstance(app)
    assertEquals(WorkInfo.State.ENQUEUED, workManager.getWorkInfosByTag("Widget").get().single().state)
    // With no configs stored, the worker cancels its own tagged work, and the test WorkManager
    // shows the state change at once.
    runWorker()
    assertEquals(WorkInfo.State.CANCELLED, workManager.getWorkInfosByTag("Widget").get().single().state)
  }

  @Test
  fun theConfigureScreenGetsItsPropsAndConfirmsWithTheWidgetId() {
    val id = widgets.createWidget(RadarWidget::class.java, R.layout.widget_radar)
    val provider = ComponentName(app, RadarWidget::class.java)
    // Installs provider info and binds the id to it, so the manager reports RadarWidget as the
    // owner of this widget id.
    widgets.addInstalledProvider(AppWidgetProviderInfo().also { it.provider = provider })
    AppWidgetManager.getInstance(app).bindAppWidgetIdIfAllowed(id, provider)
    WidgetConfigStore().saveAll(listOf(WidgetConfig(id, "RadarWidget", "130010", false, "Tokyo")))
    // Terms are agreed before the activity starts, and isAgreedTerms in the props is expected to
    // be true.
    modules.filterIsInstance<AppConfig>().single().agreedTerms()
    // setup takes the activity through create, start and resume, with the widget id in the
    // launching intent.
    val activity = Robolectric.buildActivity(WidgetConfigureActivity::class.java,
        Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get()

    // appProperties are the initial props handed to the React root.
    val props = activity.reactActivityDelegate.appProperties!!
    assertEquals(id, props.getInt("widgetId"))
    assertEquals("RadarWidget", props.getString("widgetClassName"))
    assertEquals("Tokyo", props.getString("widgetAreaName"))
    assertTrue(props.getBoolean("isAgreedTerms"))
    assertNotNull(props.getBundle("themeConfig"))
    // The result stays RESULT_CANCELED until JS confirms, so the host receives a cancel if the
    // screen is left early.
    assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)

    // doneActivity sets RESULT_OK with the widget id in the result intent and finishes the
    // activity.
    modules.filterIsInstance<WidgetBridge>().single().doneActivity(id)
    assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    assertEquals(id, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
    assertTrue(activity.isFinishing)

    // Without EXTRA_APPWIDGET_ID the activity is already finishing once setup returns.
    val withoutId = Robolectric.buildActivity(WidgetConfigureActivity::class.java, Intent()).setup().get()
    assertTrue(withoutId.isFinishing)
  }
}
