/*
 * Plays notification sounds from raw resources, falling back to the system default notification
 * sound when no raw resource has the given name. playAlarm makes an alarm audible by lifting Do
 * Not Disturb, switching to normal ringer mode and setting the notification stream volume. It
 * first saves the prior filter, ringer mode, volume and mute state, then plays the sound. A Timer
 * then runs RestoreRingerTask to put those settings back after the sound's duration. playCritical
 * uses a volume stored in default shared preferences under "criticalVolume".
 */
package alerts

import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import app.branelor.MainApplication
import androidx.preference.PreferenceManager
import java.util.Timer
import java.util.TimerTask

object SoundPlayer {
    
    fun getMaxVolume(): Int {
        val audioManager = MainApplication.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION)
    }
    
    fun getCriticalVolume(): Int {
        val prefs = PreferenceManager.getDefaultSharedPreferences(MainApplication.context)
        // The default of 3 applies until setCriticalVolume stores a value.
        return prefs.getInt("criticalVolume", 3)
    }
    
    fun getSoundDuration(soundName: String): Int {
        val uri = getSoundUri(soundName)
        // The duration is in milliseconds and is used as the restore delay in playAlarm. A sound
        // that can't be opened counts as 0, so the restore runs at once.
        val player = MediaPlayer.create(MainApplication.context, uri) ?: return 0
        // This player is created only to read the duration and is released at once; playback uses
        // a separate instance in playSound.
        val duration = player.duration
        player.release()
        return duration
    }
    
    fun getSoundUri(soundName: String): Uri {
        val ctx = MainApplication.context
        // getIdentifier returns 0 when no raw resource has that name, and that case selects the
        // default notification sound below.
        val resId = ctx.resources.getIdentifier(soundName, "raw", ctx.packageName)
        return if (resId != 0) {
            // An android.resource URI with a numeric id addresses the raw resource by that id.
            Uri.parse("android.resource://app.branelor/$resId")
        } else {
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        }
    }
    
    fun playSound(soundName: String) {
        val uri = getSoundUri(soundName)
        val player = MediaPlayer().apply {
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build()
            )
            setDataSource(MainApplication.context, uri)
            // Each call makes a new MediaPlayer and keeps no reference to it, so this listener is
            // what releases it when playback ends.
            setOnCompletionListener { it.release() }
            // prepare() is synchronous and blocks the caller until the data source is ready.
            prepare()
            start()
        }
    }
    
    fun playAlarm(soundName: String, volume: Int) {
        val ctx = MainApplication.context
        val notificationManager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        
        // Bypass Do Not Disturb if needed
        val previousInterruptionFilter = notificationManager.currentInterruptionFilter
        // Filters above INTERRUPTION_FILTER_ALL are priority, none and alarms; UNKNOWN (0) and ALL
        // itself are left as they are. Changing the filter requires Do Not Disturb access to have
        // been granted to the app.
        if (previousInterruptionFilter > NotificationManager.INTERRUPTION_FILTER_ALL) {
            notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
        }
        
        val audioManager = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // These values are read before anything is changed, because the restore task writes
        // exactly these back.
        val previousRingerMode = audioManager.ringerMode
        val previousVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION)
        val wasMuted = audioManager.isStreamMute(AudioManager.STREAM_NOTIFICATION)
        
        // Set to normal mode and the requested volume for the notification stream
        audioManager.ringerMode = AudioManager.RINGER_MODE_NORMAL
        audioManager.setStreamVolume(
            AudioManager.STREAM_NOTIFICATION,
            volume,
            AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE
        )
        
        playSound(soundName)
        
        // Restore settings after sound duration
        val duration = getSoundDuration(soundName)
        // Each call creates its own Timer, and the task runs on that Timer's background thread.
        Timer().schedule(
            RestoreRingerTask(
                audioManager,
                previousRingerMode,
                wasMuted,
                previousVolume,
                notificationManager,
                previousInterruptionFilter
            ),
            duration.toLong()
        )
    }
    
    fun playPreview(soundName: String) {
        // A preview plays at the stream's current volume and leaves ringer mode and Do Not Disturb
        // untouched.
        playSound(soundName)
    }
    
    fun playCritical(soundName: String) {
        playAlarm(soundName, getCriticalVolume())
    }
    
    fun setCriticalVolume(volume: Int) {
        // apply() writes to disk asynchronously, but getCriticalVolume sees the new value at once
        // through the in-memory preferences.
        PreferenceManager.getDefaultSharedPreferences(MainApplication.context).edit().putInt("criticalVolume", volume).apply()
    }
    
    /**
     * Holds the settings captured in playAlarm and writes them back when its Timer fires.
     */
    private class RestoreRingerTask(
        private val audioManager: AudioManager,
        private val ringerMode: Int,
        private val streamMute: Boolean,
        private val streamVolume: Int,
        private val notificationManager: NotificationManager,
        private val interruptionFilter: Int
    ) : TimerTask() {
        override fun run() {
            audioManager.ringerMode = ringerMode
            // In silent mode a stream that was muted is muted again. Otherwise the saved volume is
            // set back, which is also what the non-silent branch does.
            if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
                if (streamMute) {
                    audioManager.adjustStreamVolume(
                        AudioManager.STREAM_NOTIFICATION,
                        AudioManager.ADJUST_MUTE,
                        0
                    )
                } else {
                    audioManager.setStreamVolume(
                        AudioManager.STREAM_NOTIFICATION,
                        streamVolume,
                        AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE
                    )
                }
            } else {
                audioManager.setStreamVolume(
                    AudioManager.STREAM_NOTIFICATION,
                    streamVolume,
                    AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE
                )
            }
            // The saved filter is written back even when playAlarm did not change it.
            notificationManager.setInterruptionFilter(interruptionFilter)
        }
    }
}
