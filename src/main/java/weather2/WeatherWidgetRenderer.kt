/*
 * Hands drawStoredWidget the weather layout, the "weather" key and a block that fills the views
 * from a WeatherData.
 */
package weather2

import android.appwidget.AppWidgetManager
import android.content.Context
import app.branelor.R
import app.branelor.display.WeatherCodeIconRenderer
import app.widget.drawStoredWidget

/** Draws the weather widget from its stored WeatherData. */
object WeatherWidgetRenderer {
  @JvmStatic
  fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) =
      drawStoredWidget<WeatherData>(context, appWidgetManager, appWidgetId, R.layout.widget_weather, "weather") { weather ->
        setTextViewText(R.id.location_name, weather.area)
        // With no emoji code, the icon view keeps whatever the layout gives it.
        weather.weatherEmojiCode?.let {
          setImageViewBitmap(R.id.weather_icon, WeatherCodeIconRenderer().render(it, weather.daytime, 200f))
        }
        setTextViewText(R.id.weather_text, weather.weatherDescription)
        // A value of 12 is shown as "12℃", and the minimum is shown the same way.
        setTextViewText(R.id.temperature_max, "${weather.weatherMaximumTemperature}℃")
        setTextViewText(R.id.temperature_min, "${weather.weatherMinimumTemperature}℃")
      }
}
