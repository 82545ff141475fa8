/*
 * Plays a named notification sound in a started service. For critical sounds it temporarily forces
 * the ringer to normal and the notification stream to SoundPlayer's critical volume.
 * onStartCommand sends a "stop" extra to stopSound and otherwise plays the "soundName" extra.
 * Before forcing, playSound saves the ringer mode, stream volume, mute state and interruption
 * filter. restoreAudioState puts them back either after the sound's duration through a Timer or
 * when the sound is stopped. A non-null audioManager marks a restore as pending, and
 * restoreAudioState clears it.
 */
package app.branelor.notification

import alerts.SoundPlayer
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.IBinder
import java.util.Timer
import java.util.TimerTask

class NotificationSoundService : Service() {
    /**
     * Only one player is kept, and a new sound releases the previous one before starting.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var audioManager: AudioManager? = null
    private var notificationManager: NotificationManager? = null
    private var savedRingerMode: Int? = null
    private var savedInterruptionFilter: Int? = null
    private var savedVolume: Int? = null
    private var savedMuteState: Boolean? = null
    private val streamType = AudioManager.STREAM_NOTIFICATION

    fun restoreAudioState() {
        // With no saved ringer mode, meaning no critical sound has played, only the audioManager
        // reset below takes effect.
        savedRingerMode?.let { mode ->
            audioManager?.ringerMode = mode
            when (mode) {
                // From silent mode the saved mute flag decides the outcome: a muted stream is
                // muted again, and an unmuted one gets its saved volume back. The interruption
                // filter is restored only in this branch.
                AudioManager.RINGER_MODE_SILENT -> {
                    // Restore all notification state
                    when (savedMuteState) {
                        true -> audioManager?.adjustStreamVolume(streamType, AudioManager.ADJUST_MUTE, 0)
                        false -> {
                            savedVolume?.let {
                                audioManager?.setStreamVolume(streamType, it, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE)
                            }
                        }
                        null -> {} // Do nothing
                    }
                    // Restore DND interruption filter
                    savedInterruptionFilter?.let { notificationManager?.setInterruptionFilter(it) }
                }

                else -> {
                    // For normal or vibrate, only the stream volume is restored. The saved filter
                    // and mute state go unused.
                    savedVolume?.let {
                        audioManager?.setStreamVolume(streamType, it, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE)
                    }
                }
            }
        }
        // Clearing this lets the next critical sound save fresh state. It also lets stopSound skip
        // a second restore once the timer has run.
        audioManager = null
    }

    fun playSound(soundName: String, isCritical: Boolean) {
        val soundUri = SoundPlayer.getSoundUri(soundName)

        // State must be saved before forcing normal mode and the critical volume. Saving
        // afterwards would capture the forced values and restore nothing. While an earlier
        // critical sound's restore is still pending (audioManager set), its saved state is kept.
        if (isCritical) {
            // Save the current audio state, then force audible playback
            if (audioManager == null) {
                notificationManager =
                    (getApplicationContext().getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
                savedInterruptionFilter = notificationManager?.currentInterruptionFilter

                audioManager = getApplicationContext().getSystemService(AUDIO_SERVICE) as AudioManager
                savedRingerMode = audioManager?.ringerMode
                savedVolume = audioManager?.getStreamVolume(streamType)
                savedMuteState = audioManager?.isStreamMute(streamType)
            }
            audioManager?.ringerMode = AudioManager.RINGER_MODE_NORMAL
            audioManager?.setStreamVolume(
                streamType,
                SoundPlayer.getCriticalVolume(),
                AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE
            )
        }

        mediaPlayer?.release()
        // prepare() blocks until the URI is loaded, so start() always works on a prepared player.
        mediaPlayer = MediaPlayer().apply {
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build()
            )
            setDataSource(applicationContext, soundUri)
            prepare()
            start()
        }

        if (isCritical) {
            // The restore runs on the Timer's thread after getSoundDuration milliseconds. If
            // stopSound restores first, this later call finds audioManager null and changes
            // nothing.
            Timer().schedule(object : TimerTask() {
                override fun run() {
                    restoreAudioState()
                }
            }, SoundPlayer.getSoundDuration(soundName).toLong())
        }
    }

    fun stopSound() {
        mediaPlayer?.stop()
        if (audioManager != null) {
            restoreAudioState()
        }
        // The service stops itself only on a stop request. After any play, critical or not, it
        // keeps running.
        stopSelf()
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
        mediaPlayer?.release()
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        if (intent.hasExtra("stop")) {
            stopSound()
        } else {
            // A start intent with neither "stop" nor "soundName" plays nothing.
            val soundName = intent.getStringExtra("soundName") ?: return START_NOT_STICKY
            val isCritical = intent.getBooleanExtra("isCritical", false)
            playSound(soundName, isCritical)
        }

        // With START_NOT_STICKY, a killed process does not restart the service with a null intent.
        return START_NOT_STICKY
    }
}
