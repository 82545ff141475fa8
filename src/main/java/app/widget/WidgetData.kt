package app.widget

import kotlinx.serialization.Serializable

/** The data last fetched for a widget, as JSON (null when nothing could be fetched). */
@Serializable
data class WidgetData(
    val widgetId: Int,
    val json: String?,
    val isCurrentLocation: Boolean,
    val linkTarget: String?,
)
