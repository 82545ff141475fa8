package app.branelor.notification

import android.content.Intent
import app.branelor.PushReceiver
import org.json.JSONObject
import registration.TokenRegistrar
import app.branelor.MainApplication
import app.branelor.bridge.Notification
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class FCMService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val isHighPriority = remoteMessage.priority == RemoteMessage.PRIORITY_HIGH
        remoteMessage.data.isEmpty()
        // Messages without the "_pushyPayload" data key are ignored: no notification and no JS
        // event.
        val payload = remoteMessage.data["_pushyPayload"] ?: return
        // Posting does not depend on a React context, so the notification shows even when the JS
        // event below is dropped.
        // The payload's keys are the extras PushReceiver reads from a push broadcast.
        val json = JSONObject(payload)
        val intent = Intent().apply { json.keys().forEach { putExtra(it, json.getString(it)) } }
        PushReceiver().onReceive(MainApplication.context, intent)
        Notification.sendReceivedEvent(payload)
    }

    override fun onNewToken(token: String) {
        TokenRegistrar().register(token)
    }

    companion object FcmServiceCompanion
}
