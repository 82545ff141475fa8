/*
 * Exposes three calls to JavaScript: a check for whether the ringer is in any mode other than
 * normal, a way to post a local notification through PushReceiver, and direct alarm playback
 * through SoundPlayer.
 */
package app.branelor.bridge

import android.content.Intent
import app.branelor.PushReceiver
import alerts.SoundPlayer
import android.content.Context
import android.media.AudioManager
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import org.json.JSONObject

class LocalNotification(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    var reactContext: ReactApplicationContext

    init {
        this.reactContext = reactContext
    }

    override fun getName(): String {
        return "LocalNotification"
    }

    @ReactMethod
    fun isMannerMode(promise: Promise) {
        val audioManager = reactContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val isNormalMode = audioManager.ringerMode == AudioManager.RINGER_MODE_NORMAL
        // Resolves true for both silent and vibrate, since any mode other than RINGER_MODE_NORMAL
        // counts as manner mode.
        promise.resolve(!isNormalMode)
    }

    @ReactMethod
    fun notify(data: ReadableMap) {
        // Without a title nothing is posted. The other fields fall back to "normal" importance and
        // an empty message, and a missing sound leaves no "sound" key because JSONObject.put with
        // null removes the name.
        val title = data.getString("title") ?: return
        val message = JSONObject()
        message.put("importance", data.getString("importance") ?: "normal")
        message.put("message", data.getString("message") ?: "")
        message.put("sound", data.getString("sound"))
        // An empty Intent is passed, so the title and the JSON built above carry all the data.
        PushReceiver().showNotification(reactContext, Intent(), title, message)
    }

    @ReactMethod
    fun test(soundName: String, volume: Int) {
        SoundPlayer.playAlarm(soundName, volume)
    }
}
