/*
 * Turns an incoming JSON payload into a start or cancel request for LiveUpdateService, launched as
 * a foreground service. It acts only when the default preferences hold subscriptionExpires above 1
 * and isEarlyAccessEnabled set. A cancel needs a non-blank eventID, while a start needs a
 * non-empty hs; payloads lacking hs are ignored.
 */
package app.branelor.notification.live

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import org.json.JSONObject

/**
 * The Live update reciever class
 */
class LiveUpdateReceiver {
    fun handlePayload(context: Context, data: JSONObject, isCancel: Boolean) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        if (prefs.getInt("subscriptionExpires", 0) > 1 && prefs.getBoolean("isEarlyAccessEnabled", false)) {
            val eventId = data.optString("eventID")
            
            // 取り消し（Cancel）の場合はサービスにcancelIntentを送る
            if (isCancel) {
                if (eventId.isBlank()) return
                startService(context, LiveUpdateService.createCancelIntent(context, eventId))
                return
            }

            val hs = data.optString("hs")
            // optString returns an empty string for a missing key, so the emptiness test alone
            // decides whether a start request is sent.
            if (!hs.isNullOrEmpty()) {
                val epicenterName = data.optString("epicenterName")
                val intent = LiveUpdateService.createStartIntent(
                    context,
                    epicenterName,
                    eventId,
                    hs,
                    data.optBoolean("isWarning")
                )
                startService(context, intent)
            }
        }
    }

    private fun startService(context: Context, intent: Intent) {
        try {
            ContextCompat.startForegroundService(context, intent)
        } catch (e: Exception) {
            Log.w("LiveUpdateReciever", "Failed to start EEW Live Update", e)
        }
    }

    companion object
}
