package app.branelor

import android.media.AudioManager
import androidx.core.app.NotificationCompat
import java.util.TimerTask

/** Puts the ringer mode saved before a critical alert back once its sound has played. */
class RingerRestoreTask(
    private val hasDoNotDisturbPermission: Boolean,
    private val audioManager: AudioManager,
    private val notificationId: Int,
    private val builder: NotificationCompat.Builder,
    private val soundName: String,
    private val ringerMode: Int,
) : TimerTask() {
  override fun run() {
    if (hasDoNotDisturbPermission) {
      audioManager.ringerMode = ringerMode
    }
  }
}
