/*
 * Registers the app's notification channels on Android O and later, building each one through
 * createChannel. Each channel's name and description come from string resources found by the
 * channel id, so "critical" reads channel_name_critical and channel_description_critical. Every
 * channel has its sound turned off, and its vibration depends on its importance.
 */
package alerts

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import app.branelor.MainApplication

object NotificationChannels {
    private fun getLocalizedString(context: Context, name: String): String {
        val resId = context.resources.getIdentifier(name, "string", context.packageName)
        return context.getString(resId)
    }

    private fun createChannel(id: String, importance: Int) {
        val context = MainApplication.context
        
        val name = getLocalizedString(context, "channel_name_$id")
        val description = getLocalizedString(context, "channel_description_$id")
        
        val channel = NotificationChannel(id, name, importance)
        channel.description = description
        
        // Enable vibration for high importance channels
        if (importance >= NotificationManager.IMPORTANCE_HIGH) {
            channel.enableVibration(true)
        }
        
        // No channel sound
        channel.setSound(null, null)
        
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)
    }

    @JvmStatic
    fun createChannels() {
        // Notification channels only exist from API 26 (O), so below that the method returns
        // without doing anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        
        // Both "critical" and "normal" get IMPORTANCE_HIGH and so both vibrate; "silent" stays
        // below the vibration threshold.
        createChannel("critical", NotificationManager.IMPORTANCE_HIGH)
        createChannel("normal", NotificationManager.IMPORTANCE_HIGH)
        createChannel("silent", NotificationManager.IMPORTANCE_LOW)
    }
}
