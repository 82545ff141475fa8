/*
 * Carries one warning event's epicenter, depth, magnitude, origin time and optional details.
 */
package app.quake

import java.time.Instant

data class EEWHypocenter(
    val eventId: String,
    val epicenter: EEWLocation,
    val depthKm: Double?,
    val magnitude: Double?,
    val originAt: Instant?,
    val info: EEWEarthquakeInfo? = null,
)
