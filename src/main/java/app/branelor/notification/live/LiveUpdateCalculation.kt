package app.branelor.notification.live

/** The headline forecast LiveUpdateService computed for the device. */
internal data class LiveUpdateCalculation(
  val eventId: String,
  val predictedIntensity: String,
  val arrivalAtMillis: Long?,
  val magnitude: Double?,
  val depthKm: Double?,
  val isPlumArrival: Boolean,
)
