package config

import android.content.Context
import android.os.Bundle
import app.branelor.MainApplication

/** The alert settings JS stores through AppConfig.storeConfig, handed back at launch. */
class AppConfigStore {
  fun save(
      isAlarm: Boolean,
      isRegion: Boolean,
      isAreaCode: Boolean,
      onVibrate: Boolean,
      thunderJson: String,
      notificationInterval: Int,
  ) {
    prefs().edit()
        .putBoolean("isAlarm", isAlarm)
        .putBoolean("isRegion", isRegion)
        .putBoolean("isAreaCode", isAreaCode)
        .putBoolean("onVibrate", onVibrate)
        .putString("thunderJson", thunderJson)
        .putInt("notificationInterval", notificationInterval)
        .apply()
  }

  companion object {
    private fun prefs() = MainApplication.context.getSharedPreferences("appConfig", Context.MODE_PRIVATE)

    /** The stored settings under the names save takes; never stored ones read false, "" or 0. */
    val bundle: Bundle
      get() = prefs().let { prefs ->
        Bundle().apply {
          for (key in listOf("isAlarm", "isRegion", "isAreaCode", "onVibrate")) {
            putBoolean(key, prefs.getBoolean(key, false))
          }
          putString("thunderJson", prefs.getString("thunderJson", ""))
          putInt("notificationInterval", prefs.getInt("notificationInterval", 0))
        }
      }
  }
}
