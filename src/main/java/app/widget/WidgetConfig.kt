package app.widget

import kotlinx.serialization.Serializable

/** What a placed widget shows: its provider's class name and its area, or the current location. */
@Serializable
data class WidgetConfig(
    val widgetId: Int,
    val className: String,
    val areaCode: String?,
    val isLocationWidget: Boolean,
    val areaName: String?,
)
