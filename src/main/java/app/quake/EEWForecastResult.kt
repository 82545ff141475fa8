package app.quake

/**
 * hypocenter 1件 + これまでに算出済みの予想状態を束ねたユニット。
 * - 深さ 150km 超や深さ・マグニチュード欠落時は intensity=null
 * - 震源情報から到達時刻を算出できなかった場合 arrivalAt=null
 */
data class EEWForecastResult(
    val eventId: String,
    val info: EEWEarthquakeInfo? = null,
    val intensity: Double? = null,
    val intensityIndex: Int? = null,
    val arrivalAtMillis: Long? = null,
    /** PLUM 法などの現時点観測値による推定値かどうか（時間を追って更新・増加可能） */
    val isPlum: Boolean = false,
    /** PLUM 法による更新時に到達時刻が未算出だった場合 true */
    val isPlumArrival: Boolean = false,
    val seismicIntensity: String? = null,
)
