package util

import alerts.NotificationChannels
import androidx.preference.PreferenceManager
import app.branelor.MainApplication

/** Work done at every app start. */
class StartupTasks {
  fun start() {
    // Channels exist whenever the terms were agreed (AppConfig.agreedTerms creates them too).
    if (PreferenceManager.getDefaultSharedPreferences(MainApplication.context).getBoolean("isAgreedTerms", false)) {
      NotificationChannels.createChannels()
    }
  }
}
