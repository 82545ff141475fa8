/*
 * Fills the small home widget through drawStoredWidget, which decodes the widget's stored JSON as
 * HomeData, points taps at the "home" screen and shows a message instead when no data is stored.
 * The lambda sets each text view from the decoded fields.
 */
package app.widget2

import android.appwidget.AppWidgetManager
import android.content.Context
import app.branelor.R
import app.branelor.display.LocaleHelper
import app.display.WeatherLabelTranslator
import app.widget.drawStoredWidget

/** Draws the home widget from its stored HomeData. */
object HomeWidgetRenderer {
  @JvmStatic
  fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) =
      drawStoredWidget<HomeData>(context, appWidgetManager, appWidgetId, R.layout.widget_home_small, "home") { home ->
        setTextViewText(R.id.location_name, home.name)
        setTextViewText(R.id.updated_time, home.reportTime)
        setTextViewText(R.id.weather_text, WeatherLabelTranslator().translate(home.weather, LocaleHelper().language))
        // A null value shows "-", while 12 shows "12℃"; rain below follows the same rule with
        // "mm".
        setTextViewText(R.id.temperature_text, home.temperature?.let { "$it℃" } ?: "-")
        setTextViewText(R.id.precipitation_text, home.rain?.let { "${it}mm" } ?: "-")
      }
}
