package app.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.view.View
import android.widget.RemoteViews
import app.branelor.R
import app.intent.PendingIntentFactory
import kotlinx.serialization.json.Json

/**
 * Draws widget [appWidgetId] with [layout] from its stored data: [draw] gets the decoded data and a
 * tap opens the app at [kind]; without data the message view says why (not configured, or no data
 * yet).
 */
internal inline fun <reified T> drawStoredWidget(
    context: Context,
    appWidgetManager: AppWidgetManager,
    appWidgetId: Int,
    layout: Int,
    kind: String,
    draw: RemoteViews.(T) -> Unit,
) {
  val views = RemoteViews(context.packageName, layout)
  val stored = WidgetDataStore().findById(appWidgetId)
  val json = stored?.json
  if (json == null) {
    val message = if (stored == null) R.string.widget_not_configured else R.string.widget_no_data
    views.setTextViewText(R.id.message_text, context.getText(message))
  } else {
    views.setOnClickPendingIntent(R.id.widget_root, PendingIntentFactory.create(kind, stored.linkTarget))
    views.draw(Json.decodeFromString<T>(json))
  }
  views.setViewVisibility(R.id.message_text, if (json == null) View.VISIBLE else View.GONE)
  appWidgetManager.updateAppWidget(appWidgetId, views)
}
