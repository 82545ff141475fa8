package app.branelor.notification

import notifier.NotificationPoster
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
        NotificationPoster().handlePayload(MainApplication.context, payload, isHighPriority)
        Notification.sendReceivedEvent(payload)
    }

    override fun onNewToken(token: String) {
        TokenRegistrar().register(token)
    }

    companion object FcmServiceCompanion
}
