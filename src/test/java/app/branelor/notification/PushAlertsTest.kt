/*
 * Robolectric tests of incoming alerts. They cover pushes broadcast under the "pushy.me" action
 * with the alert JSON in the "android" extra, Firebase messages, the alert sound service, the test
 * alarm, token registration and local notifications. Posted notifications are read through the
 * NotificationManager shadow and started services through the application shadow, where each
 * nextStartedService call consumes one start. setUp creates the channels and gives every
 * MediaPlayer a short duration, so sounds end during the test.
 */
package app.branelor.notification

import alerts.NotificationChannels
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Looper
import androidx.work.testing.WorkManagerTestInitHelper
import app.branelor.MainActivity
import app.branelor.TestServer
import app.device.DeviceIdentity
import app.branelor.bridge.LocalNotification
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.WritableNativeMap
import com.google.firebase.messaging.RemoteMessage
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class PushAlertsTest {
  private val app: Application = RuntimeEnvironment.getApplication()
  private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
  private val reactContext get() = (app as ReactApplication).reactNativeHost.currentReactContext

  @Before
  fun setUp() {
    NotificationChannels.createChannels()
    // MediaInfo(100, 0) gives each player a 100 ms duration and no preparation delay.
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
  }

  /** Every MediaPlayer created from now on. */
  private fun players() = mutableListOf<MediaPlayer>().also { created ->
    ShadowMediaPlayer.setCreateListener { player, _ -> created.add(player) }
  }

  /**
   * Idling the main looper lets the receiver handle the broadcast before the test asserts.
   */
  private fun push(payload: JSONObject) {
    app.sendBroadcast(Intent("pushy.me").putExtra("android", payload.toString()))
    shadowOf(Looper.getMainLooper()).idle()
  }

  /**
   * In org.json, put with null removes the key, so alert(null) has no importance or distributionId
   * at all.
   */
  private fun alert(importance: String?, distributionId: String? = null) = JSONObject()
      .put("title", "Earthquake").put("message", "Shaking expected").put("sound", "alarm")
      .put("importance", importance).put("distributionId", distributionId)

  @Test
  fun criticalAndSilentAlertsPostOnTheirChannels() {
    // A critical alert posts on the critical channel and also starts the sound service with its
    // sound name and isCritical set to true.
    push(alert("critical"))
    val critical = notifications.allNotifications.single()
    assertEquals("critical", critical.channelId)
    assertEquals("Earthquake", critical.extras.getString("android.title"))
    val sound = shadowOf(app).nextStartedService
    assertEquals("alarm", sound.getStringExtra("soundName"))
    assertTrue(sound.getBooleanExtra("isCritical", false))

    push(alert("silent"))
    assertEquals(setOf("critical", "silent"), notifications.allNotifications.map { it.channelId }.toSet())
    // The critical alert's start was already consumed above, so null means the silent alert
    // started no sound.
    assertNull(shadowOf(app).nextStartedService)
  }

  @Test
  fun aTappedAlertHandsJsItsOwnPayload() {
    // Launching MainActivity needs a test WorkManager, as in AppStartTest.
    WorkManagerTestInitHelper.initializeTestWorkManager(app)
    val alerts = listOf(alert("normal").put("notificationId", 1), alert("critical").put("notificationId", 2))
    alerts.forEach { push(it) }

    // Each tap must open the activity with that alert's own JSON, so the two posted alerts cannot
    // share one payload.
    for (alert in alerts) {
      val posted = notifications.allNotifications.single { it.channelId == alert.getString("importance") }
      val tap = shadowOf(posted.contentIntent).savedIntent
      val options = Robolectric.buildActivity(MainActivity::class.java, tap).setup().get().reactActivityDelegate.appProperties!!
      assertEquals(alert.toString(), options.getString("notification"))
    }
  }

  @Test
  fun aDistributionIsShownOnceAndAnAlertWithoutImportanceNever() {
    push(alert("normal", "dist-1"))
    // A second push with the same distributionId posts nothing new.
    push(alert("normal", "dist-1"))
    assertEquals(1, notifications.allNotifications.size)

    push(alert(null))
    // An importance key holding JSON null is refused just like a missing key.
    push(alert(null).put("importance", JSONObject.NULL))
    assertEquals(1, notifications.allNotifications.size)
  }

  @Test
  fun criticalSoundRestoresRingerAndVolumeWhenItEnds() {
    val audio = app.getSystemService(AudioManager::class.java)!!
    audio.ringerMode = AudioManager.RINGER_MODE_VIBRATE
    audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 1, 0)
    val play = Intent(app, NotificationSoundService::class.java)
        .putExtra("soundName", "alarm").putExtra("isCritical", true)
    val players = players()

    // Starting the service for a critical sound sets the ringer to normal and raises the
    // notification volume from 1 to 3.
    val service = Robolectric.buildService(NotificationSoundService::class.java, play).create().startCommand(0, 1)
    assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.ringerMode)
    assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION))
    // a second alert before the first sound's restore keeps the user's settings and ends the first sound
    service.startCommand(0, 2)
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.first()).state)

    // The restore happens off the test thread, so the test polls every 20 ms for up to 5 seconds.
    val deadline = System.currentTimeMillis() + 5_000
    while (audio.ringerMode != AudioManager.RINGER_MODE_VIBRATE && System.currentTimeMillis() < deadline) {
      Thread.sleep(20)
    }
    assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.ringerMode)
    assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION))
  }

  @Test
  fun theTestAlarmPutsRingerAndDoNotDisturbBack() {
    val audio = app.getSystemService(AudioManager::class.java)!!
    val manager = app.getSystemService(NotificationManager::class.java)!!
    audio.ringerMode = AudioManager.RINGER_MODE_VIBRATE
    manager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)

    val players = players()

    // The test alarm turns Do Not Disturb off, which is seen as INTERRUPTION_FILTER_ALL, and later
    // puts the priority filter and the vibrate ringer back.
    reactContext.nativeModules.filterIsInstance<LocalNotification>().single().test("alarm", 3)
    assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, manager.currentInterruptionFilter)

    val deadline = System.currentTimeMillis() + 5_000
    while (manager.currentInterruptionFilter == NotificationManager.INTERRUPTION_FILTER_ALL && System.currentTimeMillis() < deadline) {
      Thread.sleep(20)
    }
    assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, manager.currentInterruptionFilter)
    assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.ringerMode)
    // the sound and the player that only measured it are both released once the sound has played
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    assertEquals(listOf(ShadowMediaPlayer.State.END, ShadowMediaPlayer.State.END), players.map { shadowOf(it).state })
  }

  @Test
  fun firebaseMessagesWithAPayloadPostAndReachJs() {
    val service = Robolectric.buildService(FCMService::class.java).create().get()
    // Clearing the events first makes single() count only the events of this message.
    reactContext.emittedEvents.clear()
    val payload = JSONObject().put("android", alert("normal")).toString()

    // The "android" object of the pushed payload is the alert that gets posted, while JS receives
    // the whole payload string unchanged.
    service.onMessageReceived(RemoteMessage(Bundle().apply { putString("_pushyPayload", payload) }))
    assertEquals("normal", notifications.allNotifications.single().channelId)
    val (event, data) = reactContext.emittedEvents.single()
    assertEquals("onReceived", event)
    assertEquals(mapOf("payload" to payload), data)

    // A message without _pushyPayload posts nothing and emits nothing.
    service.onMessageReceived(RemoteMessage(Bundle().apply { putString("other", "x") }))
    assertEquals(1, notifications.allNotifications.size)
    assertEquals(1, reactContext.emittedEvents.size)
  }

  @Test
  fun aNewTokenIsKeptAndSentUnderTheDeviceId() {
    TestServer().use { server ->
      Robolectric.buildService(FCMService::class.java).create().get().onNewToken("token-1")
      assertEquals("token-1", DeviceIdentity().getFCMToken())
      // Fuel sends the request asynchronously, so next() waits for up to 10 seconds for it.
      val request = server.next()!!
      assertEquals("POST", request.method)
      assertEquals("/api/v2/devices/${DeviceIdentity().getDeviceId()}/token", request.path)
      assertEquals("token-1", JSONObject(request.body).getString("token"))
    }
  }

  @Test
  fun localNotificationNeedsATitle() {
    val module = reactContext.nativeModules.filterIsInstance<LocalNotification>().single()
    // Without a title nothing is posted.
    module.notify(WritableNativeMap().apply { putString("message", "no title") })
    assertTrue(notifications.allNotifications.isEmpty())

    module.notify(WritableNativeMap().apply { putString("title", "Test alert") })
    val posted = notifications.allNotifications.single()
    assertEquals("normal", posted.channelId)
    assertEquals("Test alert", posted.extras.getString("android.title"))
    // With no message given, the text is the empty string.
    assertEquals("", posted.extras.getString("android.text"))
    // The default is true, so a missing extra would fail here just as a true value would.
    assertFalse(shadowOf(app).nextStartedService.getBooleanExtra("isCritical", true))
  }
}
