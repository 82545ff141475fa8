/*
 * Receives the broadcast built by createDismissIntent and tears the Live Update down. It clears
 * the alarm, stops LiveUpdateService and cancels the notification under
 * LIVE_UPDATE_NOTIFICATION_ID, the same steps LiveUpdateBridge.cancel runs.
 */
package app.branelor.notification.live

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat

internal class LiveUpdateDismissReceiver : BroadcastReceiver() {
  override fun onReceive(
    context: Context,
    intent: Intent?,
  ) {
    // Any other action, or a null intent, is ignored.
    if (intent?.action != ACTION) {
      return
    }
    LiveUpdateAlarm.clear(context)
    context.stopService(LiveUpdateService.createServiceIntent(context))
    NotificationManagerCompat.from(context).cancel(LIVE_UPDATE_NOTIFICATION_ID)
  }

  companion object {
    private const val ACTION = "app.branelor.notification.action.DISMISS_LIVE_UPDATE"
    private const val REQUEST_CODE = 19541
    /**
     * The one id the Live Update notification is posted, looked up and cancelled under.
     */
    const val LIVE_UPDATE_NOTIFICATION_ID = 19541

    /**
     * The action and request code are fixed, so every call returns the same immutable
     * PendingIntent.
     */
    fun createDismissIntent(context: Context): PendingIntent {
      val intent =
        Intent(context, LiveUpdateDismissReceiver::class.java).apply {
          action = ACTION
        }
      return PendingIntent.getBroadcast(
        context,
        REQUEST_CODE,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
    }
  }
}
