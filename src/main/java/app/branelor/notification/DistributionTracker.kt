package app.branelor.notification

import android.content.Context

/** Remembers which push distributions were already shown, so a repeated delivery is skipped. */
class DistributionTracker(context: Context) {
  private val prefs = context.getSharedPreferences("distribution", Context.MODE_PRIVATE)

  /** True when [distributionId] was seen before; the first call for an id records it. */
  fun wasNotified(distributionId: String): Boolean {
    if (prefs.contains(distributionId)) return true
    prefs.edit().putLong(distributionId, System.currentTimeMillis()).commit()
    return false
  }
}
