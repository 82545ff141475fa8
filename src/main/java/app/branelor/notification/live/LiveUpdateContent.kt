/*
 * Holds the displayed fields of one Live Update notification. magnitude, depthKm, arrivalAtMillis
 * and serial may be null, while receivedAtMillis is always set.
 */
package app.branelor.notification.live

internal data class LiveUpdateContent(
  val eventId: String,
  val debugIxbetia: String? = null,
  val isWarning: Boolean = false,
  val isCanceled: Boolean = false,
  val predictedIntensity: String,
  val epicenterName: String,
  val magnitude: Double?,
  val depthKm: Double?,
  val arrivalAtMillis: Long?,
  val receivedAtMillis: Long,
  val serial: Int? = null,
  val isPlumArrival: Boolean = false,
  val isAssumedHypocenter: Boolean = false,
)
