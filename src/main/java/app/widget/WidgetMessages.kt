package app.widget

import android.content.Context
import android.view.View
import android.widget.RemoteViews
import app.branelor.R

/**
 * The stored JSON of a widget; without one, the message view says why (not configured, or no data
 * yet) and null comes back.
 */
internal fun RemoteViews.storedJsonOrMessage(context: Context, data: WidgetData?): String? {
  val json = data?.json
  if (json == null) {
    val message = if (data == null) R.string.widget_not_configured else R.string.widget_no_data
    setTextViewText(R.id.message_text, context.getText(message))
  }
  setViewVisibility(R.id.message_text, if (json == null) View.VISIBLE else View.GONE)
  return json
}
