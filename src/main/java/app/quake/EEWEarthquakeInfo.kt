/*
 * Holds one early-warning report: its hypocenter fields, the epicenter name in two languages,
 * warning area codes, forecasts and observation points.
 */
package app.quake

import java.time.Instant

data class EEWEarthquakeInfo(
    val eventId: String,
    val epicenter: EEWLocation,
    val depthKm: Double?,
    val magnitude: Double?,
    val originAt: Instant,
    val reportAt: Instant? = null,
    val epicenterName: String = "",
    val epicenterNameEn: String = "",
    val warningAreaCodes: List<String> = emptyList(),
    val forecasts: List<EEWForecastResult> = emptyList(),
    /**
     * 震度推定（ForecastProcessor.updateForecasts）に用いる観測点。
     */
    val observations: List<EewObservation> = emptyList(),
) {
    /**
     * The hypocenter keeps this whole report as info, which buildForecasts copies into each result
     * so updateForecasts can later find its observations.
     */
    fun toHypocenter() = EEWHypocenter(
        eventId = eventId,
        epicenter = epicenter,
        depthKm = depthKm,
        magnitude = magnitude,
        originAt = originAt,
        info = this,
    )
}
