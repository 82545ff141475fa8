package weather2

import android.appwidget.AppWidgetManager
import android.content.Context
import android.widget.RemoteViews
import app.branelor.R
import app.branelor.display.WeatherIconRenderer2
import app.intent.PendingIntentFactory
import app.widget.WidgetDataStore
import app.widget.storedJsonOrMessage
import kotlinx.serialization.json.Json

/** Draws the weather widget from its stored WeatherData. */
object WeatherWidgetRenderer {
  @JvmStatic
  fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
    val views = RemoteViews(context.packageName, R.layout.widget_weather)
    val data = WidgetDataStore().findById(appWidgetId)
    views.storedJsonOrMessage(context, data)?.let { json ->
      val weather = Json.decodeFromString<WeatherData>(json)
      views.setOnClickPendingIntent(R.id.widget_root, PendingIntentFactory.create("weather", data!!.linkTarget))
      views.setTextViewText(R.id.location_name, weather.area)
      weather.weatherEmojiCode?.let {
        views.setImageViewBitmap(R.id.weather_icon, WeatherIconRenderer2().render(it, weather.daytime, 200f))
      }
      views.setTextViewText(R.id.weather_text, weather.weatherDescription)
      views.setTextViewText(R.id.temperature_max, "${weather.weatherMaximumTemperature}℃")
      views.setTextViewText(R.id.temperature_min, "${weather.weatherMinimumTemperature}℃")
    }
    appWidgetManager.updateAppWidget(appWidgetId, views)
  }
}
