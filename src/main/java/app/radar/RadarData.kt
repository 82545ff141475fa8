package app.radar

import kotlinx.serialization.Serializable

/** A radar image for a widget: its time, the saved PNG, its [lon, lat] bounds and the forecast. */
@Serializable
data class RadarData(
    val time: String?,
    val imagePath: String?,
    val bbox: List<Double>,
    val precipitation: List<Double>,
)
