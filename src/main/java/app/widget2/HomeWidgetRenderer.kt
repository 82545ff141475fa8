package app.widget2

import android.appwidget.AppWidgetManager
import android.content.Context
import android.widget.RemoteViews
import app.branelor.R
import app.branelor.display.LocaleHelper
import app.display.WeatherLabelTranslator
import app.intent.PendingIntentFactory
import app.widget.WidgetDataStore
import app.widget.storedJsonOrMessage
import kotlinx.serialization.json.Json

/** Draws the home widget from its stored HomeData. */
object HomeWidgetRenderer {
  @JvmStatic
  fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
    val views = RemoteViews(context.packageName, R.layout.widget_home_small)
    val data = WidgetDataStore().findById(appWidgetId)
    views.storedJsonOrMessage(context, data)?.let { json ->
      val home = Json.decodeFromString<HomeData>(json)
      views.setOnClickPendingIntent(R.id.widget_root, PendingIntentFactory.create("home", data!!.linkTarget))
      views.setTextViewText(R.id.location_name, home.name)
      views.setTextViewText(R.id.updated_time, home.reportTime)
      views.setTextViewText(R.id.weather_text, WeatherLabelTranslator().translate(home.weather, LocaleHelper().language))
      views.setTextViewText(R.id.temperature_text, home.temperature?.let { "$it℃" } ?: "-")
      views.setTextViewText(R.id.precipitation_text, home.rain?.let { "${it}mm" } ?: "-")
    }
    appWidgetManager.updateAppWidget(appWidgetId, views)
  }
}
