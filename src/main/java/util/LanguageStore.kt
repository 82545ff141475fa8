package util

import android.content.Context
import android.content.res.Resources
import androidx.preference.PreferenceManager

/** The app language JS chose, kept under "language" in the default preferences. */
class LanguageStore {
  fun setLanguage(context: Context, language: String) {
    PreferenceManager.getDefaultSharedPreferences(context).edit().putString("language", language).apply()
  }

  fun getLanguage(context: Context): String? =
      PreferenceManager.getDefaultSharedPreferences(context).getString("language", null)

  /** The language of the device's first locale. */
  fun getPreferredLanguage(): String = Resources.getSystem().configuration.locales.get(0).language
}
