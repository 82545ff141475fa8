package ixbetia

import app.ixbetia.IntensityGroup
import app.quake.EEWLocation
import app.quake.EewObservation

/** One earthquake of the realtime feed, as IxbetiaModule.fetchEarthquakes reads it. */
data class IxbetiaObservation(
    val eventId: String,
    /** Report number, 0 to 255. */
    val serial: Int,
    /** Epoch seconds of the report. */
    val reportTimeSeconds: Long,
    /** Epoch seconds of the origin. */
    val originTimeSeconds: Long,
    val isWarning: Boolean,
    /** True for the final report. */
    val isAlarmDue: Boolean,
    val isCanceled: Boolean,
    /** True when the hypocenter is assumed (PLUM method). */
    val isAssumedHypocenter: Boolean,
    val hypocenter: EEWLocation?,
    val name: String,
    val nameEn: String,
    val magnitude: Double,
    val depthKm: Double,
    val intensityMax: Int?,
    val region: List<IntensityGroup>,
    /** The observed seismic intensity at the observation sites. */
    val points: List<EewObservation>,
)
