package app.radar

import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.BitmapFactory
import app.branelor.R
import app.branelor.display.TrendChartRenderer
import app.widget.ThemeChecker
import app.widget.drawStoredWidget
import java.io.File

/** Draws the radar widget from its stored RadarData: the image, its time and the forecast chart. */
object RadarWidgetRenderer {
  @JvmStatic
  fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) =
      drawStoredWidget<RadarData>(context, appWidgetManager, appWidgetId, R.layout.widget_radar, "radar") { radar ->
        radar.imagePath?.let { path ->
          setImageViewBitmap(R.id.radar_image, File(path).inputStream().use(BitmapFactory::decodeStream))
        }
        setTextViewText(R.id.updated_time, radar.time)
        // ThemeChecker answers true for the light scheme
        setImageViewBitmap(R.id.radar_chart, TrendChartRenderer().renderChart(radar.precipitation, ThemeChecker().isLightTheme()))
      }
}
