/*
 * Produces per-event forecasts for one location from hypocenters, can raise them with
 * observation-based estimates, and picks one headline. buildForecasts estimates intensity and
 * S-wave arrival for each hypocenter; updateForecasts overlays magnitude-estimator results and
 * flags them isPlum; selectHeadline filters, ranks and relabels the list. intensityIndex is the
 * bucketing all three share, and parseHypocenters reads the delimited string form of hypocenters.
 */
package app.quake

import android.content.Context
import java.time.Instant

/**
 * EEW 画面向けの forecast 群 / arrivalAt 計算を担当する。
 */
class ForecastProcessor(context: Context) {
    private val calculator = TravelTimeInterpolator(context.applicationContext)

    fun estimateArrival(
        epicenter: EEWLocation,
        observation: EEWLocation,
        depthKm: Double,
        originAt: Instant,
    ): Long? {
        // A null travel time from the interpolator gives no arrival; seconds are truncated to
        // whole milliseconds, so 12.3456 s adds 12345 ms to originAt.
        val travelTimeSeconds = calculator.sWaveTravelTime(epicenter, observation, depthKm) ?: return null
        val travelMs = (travelTimeSeconds * 1_000).toLong()
        return originAt.toEpochMilli() + travelMs
    }

    fun buildForecasts(
        hypocenters: List<EEWHypocenter>,
        location: EEWLocation,
        totalDistanceKm: Double,
        nowDeltaMillis: Long?,
    ): List<EEWForecastResult> = hypocenters.map { hypocenter ->
        val depthUsable = hypocenter.depthKm?.let { it <= 150.0 } == true
        // Depth above 150 km, or a missing depth or magnitude, leaves intensity null; the null
        // checks here are what the !! arguments below rely on.
        val intensity = hypocenter.takeIf {
            depthUsable && it.depthKm != null && it.magnitude != null
        }?.let {
            IntensityEstimator.instance.estimateIntensity(
                it.epicenter, it.depthKm!!, it.magnitude!!, location, totalDistanceKm,
            )
        }
        // Arrival only needs depthKm and originAt, so deep events still get one; originAt is first
        // shifted by nowDeltaMillis (0 when null), e.g. a delta of 2000 ms plus 12 s of travel
        // lands 14000 ms after origin.
        EEWForecastResult(
            eventId = hypocenter.eventId,
            info = hypocenter.info,
            intensity = intensity,
            intensityIndex = intensity?.let { intensityIndex(it) },
            arrivalAtMillis = hypocenter.depthKm?.let { depthKm ->
                hypocenter.originAt
                    ?.plusMillis(nowDeltaMillis ?: 0L)
                    ?.let { estimateArrival(hypocenter.epicenter, location, depthKm, it) }
            },
        )
    }

    /** 各 forecast について観測点から震度を推定し、現在の予想より大きい場合または未算出（null/0.0）の場合に推定値で置き換える */
    fun updateForecasts(
        forecasts: List<EEWForecastResult>,
        location: EEWLocation,
        totalDistanceKm: Double,
        observationsByEventId: Map<String, List<EewObservation>> = emptyMap(),
        legacyHypocenters: List<EEWHypocenter>? = null,
    ): List<EEWForecastResult> = forecasts.map { forecast ->
        val eventId = forecast.eventId
        // Observations come from the explicit map first, then the forecast's own info, then the
        // matching legacy hypocenter's info, else an empty list.
        val observations = observationsByEventId[eventId]
            ?: forecast.info?.observations
            ?: legacyHypocenters?.firstOrNull { it.eventId == eventId }?.info?.observations
            ?: emptyList()
        val estimated = MagnitudeEstimator.instance.estimateMagnitude(
            location, totalDistanceKm, observations,
        ) ?: return@map forecast
        val current = forecast.intensity
        // With a current value of 3.2, an estimate of 4.0 replaces it but 3.0 does not; a null or
        // 0.0 current value is replaced by any estimate, even a lower one.
        val shouldIncrease = current != null && current != 0.0 && estimated > current
        val shouldSetPlum = current == null || current == 0.0
        if (!shouldIncrease && !shouldSetPlum) return@map forecast
        val plumIndex = intensityIndex(estimated)
        // A missing arrival becomes -1 with isPlumArrival set, and selectHeadline ranks such
        // entries as Long.MAX_VALUE, after entries with a known arrival at the same index.
        forecast.copy(
            intensity = estimated,
            intensityIndex = plumIndex,
            arrivalAtMillis = forecast.arrivalAtMillis ?: -1L,
            isPlum = true,
            isPlumArrival = forecast.arrivalAtMillis == null,
        )
    }

    /**
     * 画面の大見出しに使う 1 件を選ぶ。
     * - 震度 -0.5 以下は hsEventIds に含まれる eventId の場合のみ対象とする
     * - 主優先は震度 index の大きい順、副優先は推定到達時刻の早い順
     * - 英語表示では epicenterNameEn が空白でなければ震央名として使う
     */
    fun selectHeadline(
        forecasts: List<EEWForecastResult>,
        hsEventIds: Collection<String>,
        language: Language,
    ): EEWForecastResult? = forecasts
        .filter { forecast ->
            forecast.intensityIndex != null &&
                forecast.intensity != null &&
                (forecast.intensity > -0.5 || forecast.eventId in hsEventIds)
        }
        .sortedWith(
            compareByDescending<EEWForecastResult> { it.intensityIndex }
                .thenComparing(
                    compareBy<EEWForecastResult> { forecast -> forecast.arrivalAtMillis?.takeUnless { forecast.isPlumArrival } ?: Long.MAX_VALUE },
                ),
        )
        .firstOrNull()
        ?.let { forecast ->
            forecast.copy(
                info = forecast.info?.let { info ->
                    val preferredEpicenterName = if (language == Language.EN) {
                        info.epicenterNameEn.takeIf { it.isNotBlank() } ?: info.epicenterName
                    } else {
                        info.epicenterName
                    }
                    // A blank English name falls back to epicenterName, and the chosen name is
                    // written back into epicenterName so callers read one field for either
                    // language; seismicIntensity is the label at intensityIndex, e.g. 6 gives 5+.
                    info.copy(epicenterName = preferredEpicenterName)
                },
                seismicIntensity = forecast.intensityIndex?.let { intensityLabels[it] },
            )
        }

    companion object {
        /**
         * 震度予想値を整数インデックスに変換する（0〜9）。
         * index: 0=震度0, 1=震度1, 2=震度2, 3=震度3, 4=震度4, 5=震度5弱, 6=震度5強, 7=震度6弱, 8=震度6強, 9=震度7
         */
        fun intensityIndex(intensity: Double): Int? = when {
            // NaN gives null and negative values give 0; below 4.5 each bucket is one unit wide
            // around an integer, then buckets narrow to half a unit, so 4.7 gives 5, 5.2 gives 6
            // and 6.5 or more gives 9.
            intensity.isNaN() -> null
            intensity < 0.5 -> 0
            intensity < 1.5 -> 1
            intensity < 2.5 -> 2
            intensity < 3.5 -> 3
            intensity < 4.5 -> 4
            intensity < 5.0 -> 5
            intensity < 5.5 -> 6
            intensity < 6.0 -> 7
            intensity < 6.5 -> 8
            else -> 9
        }

        fun parseHypocenters(value: String?): List<EEWHypocenter>? {
            if (value == null) return null
            // Items are separated by a pipe, and each is comma-separated as eventId, longitude,
            // latitude, depth, magnitude, origin instant; an empty string yields an empty list.
            return value.split("|").mapNotNull { item ->
                val fields = item.split(",")
                if (fields.size < 6) return@mapNotNull null
                val longitude = fields[1].toDoubleOrNull() ?: return@mapNotNull null
                val latitude = fields[2].toDoubleOrNull() ?: return@mapNotNull null
                // depth/mag は空文字 = 欠落の正当値なので、値がある場合だけ toDoubleOrNull→null とする
                val isEmptyItem = fields[3].isEmpty() && fields[4].isEmpty()
                val eventAt = runCatching { Instant.parse(fields[5]) }.getOrNull()
                // An unparsable origin time drops the item unless depth and magnitude are both
                // empty: "E1,135.5,34.7,,," is kept with a null originAt.
                if (eventAt == null && !isEmptyItem) return@mapNotNull null
                // A depth or magnitude that is present but not numeric becomes null instead of
                // dropping the item.
                EEWHypocenter(
                    eventId = fields[0],
                    epicenter = EEWLocation(latitude = latitude, longitude = longitude),
                    depthKm = fields[3].takeIf { it.isNotEmpty() }?.toDoubleOrNull(),
                    magnitude = fields[4].takeIf { it.isNotEmpty() }?.toDoubleOrNull(),
                    originAt = eventAt,
                )
            }
        }

        private val intensityLabels = listOf("0", "1", "2", "3", "4", "5-", "5+", "6-", "6+", "7")
    }
}
