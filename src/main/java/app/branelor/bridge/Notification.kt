/*
 * Turns Android intents and received pushes into React Native device events. On construction it
 * registers an activity listener and stores the context in ReactContextHolder. That stored context
 * lets the static sendReceivedEvent reach JavaScript without a module instance. New intents with a
 * "notification" extra become "onNewIntent" events, and those with a "url" extra become
 * "onNewIntentUrl". Received pushes become "onReceived".
 */
package app.branelor.bridge

import holder.ReactContextHolder
import android.content.Intent
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

class Notification(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
    var reactContext: ReactApplicationContext

    private val mActivityEventListener =
        object : BaseActivityEventListener() {
            override fun onNewIntent(intent: Intent) {
                // The notification extra wins when both extras are present. An intent with neither
                // emits nothing.
                if (intent.hasExtra("notification")) {
                    val payload = intent.getStringExtra("notification") ?: return
                    val params = Arguments.createMap()
                    params.putString("payload", payload)
                    sendEvent(this@Notification.reactContext, "onNewIntent", params)
                } else if (intent.hasExtra("url")) {
                    val url = intent.getStringExtra("url")
                    val params = Arguments.createMap()
                    params.putString("url", url)
                    sendEvent(this@Notification.reactContext, "onNewIntentUrl", params)
                }
            }
        }

    init {
        this.reactContext = reactContext

        // Listen for new intents
        reactContext.addActivityEventListener(mActivityEventListener)

        // Set context available to event emitter
        ReactContextHolder.setContext(reactContext)
    }

    override fun getName(): String {
        return "Notification"
    }

    /**
     * This method and removeListeners exist so that a JavaScript NativeEventEmitter finds the
     * methods it calls. sendEvent emits whether or not any listener was added.
     */
    @ReactMethod
    fun addListener(eventName: String?) {
        // No-op
    }

    @ReactMethod
    fun removeListeners(count: Int?) {
        // No-op
    }

    private fun sendEvent(
        reactContext: ReactContext,
        eventName: String,
        params: WritableMap
    ) {
        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params)
    }

    companion object {
        fun sendReceivedEvent(payload: String) {
            val params = Arguments.createMap()
            params.putString("payload", payload)

            // Emits only while the held context has an active Catalyst instance. Otherwise the
            // event is dropped silently, for example before any Notification module has been
            // created.
            if (ReactContextHolder.getContext() != null) {
                if (ReactContextHolder.getContext()?.hasActiveCatalystInstance() == true) {
                    ReactContextHolder.getContext()
                        ?.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                        ?.emit("onReceived", params)
                }
            }
        }
    }
}
