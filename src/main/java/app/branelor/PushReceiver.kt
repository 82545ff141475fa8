/*
 * Turns a push broadcast that carries a JSON payload in its "android" extra into a system
 * notification. onReceive drops the payload if it has no title, if DistributionTracker reports its
 * distribution as already notified, or if importance is missing or null; otherwise it hands the
 * payload to showNotification. showNotification maps the importance to a priority and a channel
 * id, builds a notification that reopens MainActivity with the payload, and posts it. On Android O
 * and later the sound goes through playNotificationSound and NotificationSoundService; on older
 * versions it is set on the notification itself, and critical alerts may force the ringer to
 * normal while posting.
 */
package app.branelor

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioManager
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import app.branelor.notification.DistributionTracker
import app.branelor.notification.NotificationSoundService

import alerts.SoundPlayer
import io.sentry.Sentry

import java.text.SimpleDateFormat
import java.util.Timer

import org.json.JSONObject

class PushReceiver : BroadcastReceiver() {
    /**
     * The keys also serve as channel ids for the builder, and they are the only importance values
     * showNotification accepts.
     */
    private val importanceLevels = mapOf(
            "critical" to NotificationCompat.PRIORITY_MAX,
            "normal" to NotificationCompat.PRIORITY_HIGH,
            "silent" to NotificationCompat.PRIORITY_LOW
    )

    /**
     * Returns the whole seconds between the sendAt timestamp and now, and reports to Sentry when
     * that exceeds five seconds.
     */
    fun measureDelay(sendAtString: String): Int {
        val sendAt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").parse(sendAtString)
        val now = System.currentTimeMillis()
        // The pattern parses the literal 'Z' time as local time, and the offset corrects for that;
        // in UTC+2 the offset is -120, so "12:00:00.000Z" parses two hours early and subtracting
        // 7,200,000 ms from now cancels this.
        val utcDelay = now + (sendAt.timezoneOffset * 60L * 1000L) - sendAt.time
        // Integer division truncates, so 5,999 ms becomes 5 and is not reported, since the check
        // below is strictly greater than 5.
        val delaySeconds = utcDelay / 1000L

        Log.v("delay", delaySeconds.toString())

        if (delaySeconds > 5) {
            Sentry.captureMessage("Pushy delay ${delaySeconds}s")
        }

        return delaySeconds.toInt()
    }

    fun showNotification(context: Context, intent: Intent, title: String, notificationData: JSONObject) {
        val needsNotificationChannel = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        val importance = notificationData.getString("importance")
        val message = notificationData.getString("message")
        val soundName = notificationData.optString("sound", "")

        // Unknown importance strings post nothing and return silently.
        if (!importanceLevels.containsKey(importance)) return

        val importanceLevel = importanceLevels[importance] ?: 0

        // optInt yields 0 for a non-numeric id, so both 0 and a missing id fall back to the clock
        // truncated to Int; a repeated nonzero id replaces the earlier notification with that id.
        val notificationId = if (notificationData.has("notificationId")) {
            val notificationId = notificationData.optInt("notificationId")
            if (notificationId != 0) notificationId else System.currentTimeMillis().toInt()
        } else {
            System.currentTimeMillis().toInt()
        }

        val launchActivityIntent = Intent(context, MainActivity::class.java)
        launchActivityIntent.putExtra("notification", notificationData.toString())
        // The notification id is the request code, so each notification keeps its own payload.
        val launchActivityPending = PendingIntent.getActivity(context, notificationId, launchActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // The importance string is passed as the channel id.
        val builder = NotificationCompat.Builder(context, importance)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_stat_bird)
                .setColor(Color.parseColor("#EE1925"))
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(NotificationCompat.BigTextStyle().setBigContentTitle(title).bigText(message))
                .setPriority(importanceLevel)
                .setContentIntent(launchActivityPending)

        // Silent notifications get neither a sound nor a stop intent.
        if (importance != "silent") {
            if (needsNotificationChannel) {
                val stopSoundIntent = Intent(context, NotificationSoundService::class.java)
                stopSoundIntent.putExtra("stop", true)
                // Dismissing the notification sends the service a "stop" extra to end the sound it
                // is playing; request code 0 with FLAG_CANCEL_CURRENT means each new notification
                // replaces the previous stop intent.
                val stopSoundPending = PendingIntent.getService(context, 0, stopSoundIntent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                builder.setDeleteIntent(stopSoundPending)
            } else {
                // Before channels existed, the sound has to be attached to the notification
                // itself.
                builder.setSound(SoundPlayer.getSoundUri(soundName))
            }
        }

        if (needsNotificationChannel) {
            val notificationManager = NotificationManagerCompat.from(context)
            // With notifications disabled, this returns before posting, so no sound is played
            // either.
            if (!notificationManager.areNotificationsEnabled()) return
            notificationManager.notify(notificationId, builder.build())
            if (importance != "silent") {
                playNotificationSound(soundName, importance)
            }
        } else {
            if (importance == "critical") {
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // Only with notification policy access may the code below change the ringer mode.
                val hasDoNotDisturbPermission = notificationManager.isNotificationPolicyAccessGranted

                val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                // The current mode is read before it is forced to normal, so the restore task gets
                // the user's own setting.
                val ringerMode = audioManager.ringerMode

                val notificationManagerCompat = NotificationManagerCompat.from(context)
                if (!notificationManagerCompat.areNotificationsEnabled()) return
                if (hasDoNotDisturbPermission) {
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL)
                }
                notificationManagerCompat.notify(notificationId, builder.build())
                if (hasDoNotDisturbPermission) {
                    // restore the previous ringer mode once the sound has finished
                    Timer().schedule(RingerRestoreTask(hasDoNotDisturbPermission, audioManager, notificationId, builder, soundName, ringerMode), SoundPlayer.getSoundDuration(soundName).toLong())
                }
            } else {
                val notificationManagerCompat = NotificationManagerCompat.from(context)
                if (!notificationManagerCompat.areNotificationsEnabled()) return
                notificationManagerCompat.notify(notificationId, builder.build())
            }
        }
    }

    /**
     * Starts the sound service only if the channel may bypass Do Not Disturb, or if the ringer is
     * normal and no interruption filter is active.
     */
    fun playNotificationSound(soundName: String, channelId: String) {
        val notificationManager = MainApplication.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // INTERRUPTION_FILTER_ALL means no filtering; priority-only, none and alarms-only are
        // larger values and count as active, while unknown (0) does not.
        val dndActive = notificationManager.currentInterruptionFilter > NotificationManager.INTERRUPTION_FILTER_ALL

        val ourChannel = notificationManager.getNotificationChannel(channelId)
        val channelBypassesDnd = ourChannel.canBypassDnd()

        val audioManager = MainApplication.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val normalRingerMode = audioManager.ringerMode == AudioManager.RINGER_MODE_NORMAL

        if (!(channelBypassesDnd || (normalRingerMode && !dndActive))) return

        val playNotificationSoundIntent = Intent(MainApplication.context, NotificationSoundService::class.java)
        playNotificationSoundIntent.putExtra("soundName", soundName)
        // The service is told whether this is a critical alert only by the channel id.
        playNotificationSoundIntent.putExtra("isCritical", channelId == "critical")
        MainApplication.context.startService(playNotificationSoundIntent)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts without a string "android" extra are ignored.
        val payloadString = intent.getStringExtra("android") ?: return
        val notificationData = JSONObject(payloadString)

        if (!notificationData.has("title")) return

        var title = notificationData.getString("title")

        // skip notifications that were already shown for this distribution
        if (notificationData.has("distributionId")) {
            val distributionId = notificationData.getString("distributionId")

            val tracker = DistributionTracker(context)
            val notified = tracker.wasNotified(distributionId)
            Log.v("notified", "${distributionId}: $notified")

            if (notified) return
        }

        if ("true" == "false" && notificationData.has("sendAt")) {
            // append the delivery delay to the title (disabled)
            val delaySeconds = measureDelay(notificationData.getString("sendAt"))

            title += " [${delaySeconds}s]"
        }

        // A missing importance and an explicit JSON null both end without a notification.
        if (notificationData.has("importance")) {
            if (notificationData.isNull("importance")) return
            showNotification(context, intent, title, notificationData)
        }
    }
}
