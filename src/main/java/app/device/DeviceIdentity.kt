package app.device

import androidx.preference.PreferenceManager
import app.branelor.MainApplication
import java.util.UUID

/** This installation's id for the notification server, and its Firebase messaging token. */
class DeviceIdentity {
  private val prefs = PreferenceManager.getDefaultSharedPreferences(MainApplication.context)

  /** Made once, then kept in preferences. */
  fun getDeviceId(): String =
      prefs.getString(DEVICE_ID_KEY, null)
          ?: UUID.randomUUID().toString().also { prefs.edit().putString(DEVICE_ID_KEY, it).commit() }

  /** The token TokenRegistrar stored, or null before Firebase handed one out. */
  fun getFCMToken(): String? = prefs.getString(FCM_TOKEN_KEY, null)

  companion object {
    private const val DEVICE_ID_KEY = "deviceId"
    internal const val FCM_TOKEN_KEY = "fcmToken"
  }
}
