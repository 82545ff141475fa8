package app.radar

import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.BitmapFactory
import android.widget.RemoteViews
import app.branelor.R
import app.branelor.display.TrendChartRenderer
import app.intent.PendingIntentFactory
import app.widget.ThemeChecker
import app.widget.WidgetDataStore
import app.widget.storedJsonOrMessage
import java.io.File
import kotlinx.serialization.json.Json

/** Draws the radar widget from its stored RadarData: the image, its time and the forecast chart. */
object RadarWidgetRenderer {
  @JvmStatic
  fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
    val views = RemoteViews(context.packageName, R.layout.widget_radar)
    val data = WidgetDataStore().findById(appWidgetId)
    views.storedJsonOrMessage(context, data)?.let { json ->
      val radar = Json.decodeFromString<RadarData>(json)
      views.setOnClickPendingIntent(R.id.widget_root, PendingIntentFactory.create("radar", data!!.linkTarget))
      radar.imagePath?.let { path ->
        views.setImageViewBitmap(R.id.radar_image, File(path).inputStream().use(BitmapFactory::decodeStream))
      }
      views.setTextViewText(R.id.updated_time, radar.time)
      // ThemeChecker answers true for the light scheme
      views.setImageViewBitmap(R.id.radar_chart,
          TrendChartRenderer().renderChart(radar.precipitation, ThemeChecker().isDarkTheme()))
    }
    appWidgetManager.updateAppWidget(appWidgetId, views)
  }
}
