/*
 * Schedules and handles the one-shot broadcast that freezes the Live Update notification.
 * createPendingIntent flattens a LiveUpdateContent, the ongoing flag and an optional deletion time
 * into intent extras. When the broadcast fires, onReceive rebuilds the content with readContent
 * and checks it against LiveUpdateAlarm and LiveUpdateNotifier. If it still matches and is active,
 * the content is posted once more with the third argument set to true. Every intent uses the same
 * component, action and request code together with FLAG_UPDATE_CURRENT, so a later
 * createPendingIntent call replaces the extras of the earlier one.
 */
package app.branelor.notification.live

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

internal class LiveUpdateAlarmReceiver : BroadcastReceiver() {
  override fun onReceive(
    context: Context,
    intent: Intent?,
  ) {
    when (intent?.action) {
      FREEZE_ACTION -> freezeLiveUpdate(context, intent)
    }
  }

  private fun freezeLiveUpdate(
    context: Context,
    intent: Intent,
  ) {
    val content = readContent(intent) ?: return
    val arrivalAtMillis = content.arrivalAtMillis ?: return
    // A stale broadcast, whose eventId or arrival time no longer matches the alarm LiveUpdateAlarm
    // holds, returns here without touching the notification or the pending alarm.
    if (!LiveUpdateAlarm.matchesAlarm(context, content.eventId, arrivalAtMillis)) {
      return
    }
    // If the notifier no longer considers this content active, nothing is posted; only the pending
    // alarm is cleared.
    if (!LiveUpdateNotifier.INSTANCE.isActive(context, content)) {
      LiveUpdateAlarm.cancelPending(context)
      return
    }
    // This is the time left until deleteAtMillis, not an absolute time. For example,
    // deleteAtMillis 5_000 ms in the future gives 5_000, and a missing extra gives null.
    val deleteAfterMillis =
      if (intent.hasExtra("deleteAtMillis")) {
        intent.getLongExtra("deleteAtMillis", 0L) - System.currentTimeMillis()
      } else {
        null
      }
    // The deletion time has already passed, so posting would show a notification that should
    // already be gone.
    if (deleteAfterMillis != null && deleteAfterMillis <= 0L) {
      LiveUpdateAlarm.cancelPending(context)
      return
    }

    LiveUpdateNotifier.INSTANCE.post(
      context,
      content,
      true,
      intent.getBooleanExtra("ongoing", false),
      deleteAfterMillis,
    )
    LiveUpdateAlarm.cancelPending(context)
  }

  companion object {
    private const val FREEZE_ACTION = "app.branelor.notification.action.FREEZE_LIVE_UPDATE"
    /**
     * Shared by every alarm intent, so at most one freeze PendingIntent exists at a time.
     */
    private const val ALARM_REQUEST_CODE = 19542

    private val PENDING_INTENT_FLAGS =
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

    /**
     * When content is null, no event extras are written. If such an intent fires, readContent
     * returns null and onReceive does nothing.
     */
    internal fun createPendingIntent(
      context: Context,
      content: LiveUpdateContent? = null,
      ongoing: Boolean = false,
      deleteAtMillis: Long? = null,
    ): PendingIntent {
      val intent = Intent(context, LiveUpdateAlarmReceiver::class.java).apply {
        action = FREEZE_ACTION
        if (content != null) {
          putContentExtras(content)
        }
        putExtra("ongoing", ongoing)
        if (deleteAtMillis != null) {
          putExtra("deleteAtMillis", deleteAtMillis)
        }
      }
      return PendingIntent.getBroadcast(context, ALARM_REQUEST_CODE, intent, PENDING_INTENT_FLAGS)
    }

    /**
     * Nullable fields are written only when they are non-null, so readContent can use hasExtra to
     * restore null. isCanceled and isPlumArrival are not carried and come back as false.
     */
    private fun Intent.putContentExtras(content: LiveUpdateContent) {
      putExtra("eventId", content.eventId)
      content.debugIxbetia?.let { putExtra("debugIxbetia", it) }
      putExtra("isWarning", content.isWarning)
      putExtra("predictedIntensity", content.predictedIntensity)
      putExtra("epicenterName", content.epicenterName)
      content.magnitude?.let { putExtra("magnitude", it) }
      content.depthKm?.let { putExtra("depthKm", it) }
      content.arrivalAtMillis?.let { putExtra("arrivalAtMillis", it) }
      putExtra("receivedAtMillis", content.receivedAtMillis)
      content.serial?.let { putExtra("serial", it) }
      putExtra("isAssumedHypocenter", content.isAssumedHypocenter)
    }

    /**
     * Returns null unless eventId, predictedIntensity, epicenterName and arrivalAtMillis are all
     * present. receivedAtMillis falls back to the current time, and serial is null when absent.
     */
    private fun readContent(intent: Intent): LiveUpdateContent? {
      val eventId = intent.getStringExtra("eventId") ?: return null
      val predictedIntensity = intent.getStringExtra("predictedIntensity") ?: return null
      val epicenterName = intent.getStringExtra("epicenterName") ?: return null
      if (!intent.hasExtra("arrivalAtMillis")) {
        return null
      }

      return LiveUpdateContent(
        eventId = eventId,
        debugIxbetia = intent.getStringExtra("debugIxbetia"),
        isWarning = intent.getBooleanExtra("isWarning", false),
        predictedIntensity = predictedIntensity,
        epicenterName = epicenterName,
        magnitude = intent.readDouble("magnitude"),
        depthKm = intent.readDouble("depthKm"),
        arrivalAtMillis = intent.getLongExtra("arrivalAtMillis", 0L),
        receivedAtMillis = intent.getLongExtra("receivedAtMillis", System.currentTimeMillis()),
        serial = if (intent.hasExtra("serial")) intent.getIntExtra("serial", 0) else null,
        isAssumedHypocenter = intent.getBooleanExtra("isAssumedHypocenter", false),
      )
    }

    /**
     * hasExtra is checked first so that an absent value stays null instead of becoming 0.0.
     */
    private fun Intent.readDouble(key: String): Double? =
      if (hasExtra(key)) getDoubleExtra(key, 0.0) else null
  }
}
