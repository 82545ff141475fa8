package app.intent

import android.app.PendingIntent
import android.content.Intent
import app.branelor.MainActivity
import app.branelor.MainApplication

/** Taps on widgets: open the app at the screen of [kind] for [target] (an area code). */
object PendingIntentFactory {
  @JvmStatic
  fun create(kind: String, target: String?): PendingIntent {
    val context = MainApplication.context
    val url = "app-nerv://$kind" + (target?.let { "/$it" } ?: "")
    val intent = Intent(context, MainActivity::class.java)
        .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        .putExtra("url", url)
    // One request code per url, so each widget keeps its own target.
    return PendingIntent.getActivity(context, url.hashCode(), intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
  }
}
