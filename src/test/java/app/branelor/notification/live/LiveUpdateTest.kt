/*
 * Robolectric tests of Live Update. They cover the options checks in LiveUpdateBridge.show, the
 * gating of push payloads in LiveUpdateReceiver, LiveUpdateService's start and cancel paths, and
 * the alarm and dismiss receivers. LiveUpdateAlarm keeps state across tests, so clearAlarm runs
 * after each one. The notification id 19541 is the one the service posts and the one the tests
 * look up.
 */
package app.branelor.notification.live

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.preference.PreferenceManager
import app.branelor.R
import app.branelor.TestPromise
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.WritableNativeMap
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LiveUpdateTest {
  private val app: Application = RuntimeEnvironment.getApplication()
  private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
  private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
  /**
   * A well-formed "hs" value, passed unchanged to show, the receiver and the service.
   */
  private val hs = "ev1,139.0,35.0,10,6.1,2026-12-01T00:00:00Z"

  @After
  fun clearAlarm() = LiveUpdateAlarm.clear(app)

  /**
   * Starts from three valid options and lets each entry replace or add one key. It returns the
   * reject code, or null when show resolved.
   */
  private fun show(vararg entries: Pair<String, Any?>): String? {
    val bridge = (app as ReactApplication).reactNativeHost.currentReactContext.nativeModules
        .filterIsInstance<LiveUpdateBridge>().single()
    val options = WritableNativeMap().apply { putAll(mapOf("epicenterName" to "茨城県沖", "eventId" to "ev1", "hs" to hs)) }
    entries.forEach { (key, value) -> options[key] = value }
    return TestPromise().also { bridge.show(options, it) }.errorCode
  }

  /**
   * A content whose arrival time is given by the caller and whose received time is now.
   */
  private fun content(eventId: String, arrivalAtMillis: Long) = LiveUpdateContent(
      eventId = eventId, predictedIntensity = "5-", epicenterName = "茨城県沖", magnitude = 6.1,
      depthKm = 10.0, arrivalAtMillis = arrivalAtMillis, receivedAtMillis = System.currentTimeMillis())

  /**
   * Posts a notification under the Live Update id, so the cancel and dismiss paths have one to
   * remove.
   */
  private fun showLiveUpdate() = app.getSystemService(NotificationManager::class.java)!!
      .notify(19541, android.app.Notification.Builder(app, "normal").setSmallIcon(R.drawable.ic_live_update).build())

  @Test
  fun showChecksItsOptionsThenNeedsTheMetricStyle() {
    // A blank name, a malformed hs, a latitude without a longitude and a null eventId are each
    // refused as invalid arguments.
    assertEquals("E_INVALID_ARGUMENT", show("epicenterName" to " "))
    assertEquals("E_INVALID_ARGUMENT", show("hs" to "ev1,not,a,hypocenter"))
    assertEquals("E_INVALID_ARGUMENT", show("latitude" to 35.0))
    assertEquals("E_INVALID_ARGUMENT", show("eventId" to null))
    // Even valid options are answered E_UNSUPPORTED here, and no service is started in any of
    // these cases.
    assertEquals("E_UNSUPPORTED", show("latitude" to 35.0, "longitude" to 139.0))
    assertNull(shadowOf(app).nextStartedService)
  }

  @Test
  fun pushPayloadsStartTheServiceOnlyWithSubscriptionAndEarlyAccess() {
    val payload = JSONObject().put("eventID", "ev1").put("hs", hs).put("epicenterName", "茨城県沖")
    val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    LiveUpdateReceiver().handlePayload(app, payload, false)
    prefs.edit().putInt("subscriptionExpires", 2_000_000_000).commit()
    LiveUpdateReceiver().handlePayload(app, payload, false)
    assertNull(shadowOf(app).nextStartedService)

    prefs.edit().putBoolean("isEarlyAccessEnabled", true).commit()
    LiveUpdateReceiver().handlePayload(app, payload, false)
    val start = shadowOf(app).nextStartedService
    assertEquals("app.branelor.notification.action.START_LIVE_UPDATE", start.action)
    assertEquals(hs, start.getStringExtra("hs"))
    // Passing true here sends the cancel action instead of the start action.
    LiveUpdateReceiver().handlePayload(app, payload, true)
    assertEquals("app.branelor.notification.action.CANCEL_LIVE_UPDATE", shadowOf(app).nextStartedService.action)
  }

  @Test
  fun aCancelledStartPostsTheEndedNotificationAndStops() {
    val start = LiveUpdateService.createStartIntent(app, "茨城県沖", "ev1", hs, isCancel = true)
    // With startId 1, the cancelled start posts the "event ended" text under the Live Update id
    // and the service stops itself.
    val controller = Robolectric.buildService(LiveUpdateService::class.java, start).create().startCommand(0, 1)

    val ended = notifications.getNotification(19541)!!
    assertEquals(app.getString(R.string.live_update_event_ended_body), ended.extras.getString("android.text"))
    assertTrue(shadowOf(controller.get()).isStoppedBySelf)
  }

  @Test
  fun aStartWithoutDeviceCoordinatesStopsWithoutPosting() {
    // No device coordinates are stored in this test, so the service stops itself and posts
    // nothing.
    val start = LiveUpdateService.createStartIntent(app, "茨城県沖", "ev1", hs)
    val controller = Robolectric.buildService(LiveUpdateService::class.java, start).create().startCommand(0, 1)
    assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    assertNull(notifications.getNotification(19541))
  }

  @Test
  fun aCancelForAnotherEventIsIgnored() {
    LiveUpdateAlarm.schedule(app, content("ev1", System.currentTimeMillis() + 60_000), true, null)
    showLiveUpdate()

    // A cancel for ev2 leaves ev1's alarm and notification in place; only ev1's own cancel removes
    // both.
    Robolectric.buildService(LiveUpdateService::class.java, LiveUpdateService.createCancelIntent(app, "ev2")).create().startCommand(0, 1)
    assertTrue(LiveUpdateAlarm.isAlarmFor(app, "ev1"))
    assertNotNull(notifications.getNotification(19541))

    Robolectric.buildService(LiveUpdateService::class.java, LiveUpdateService.createCancelIntent(app, "ev1")).create().startCommand(0, 2)
    assertFalse(LiveUpdateAlarm.isAlarmFor(app, "ev1"))
    assertNull(notifications.getNotification(19541))
  }

  @Test
  fun theAlarmKeepsItsEventAndTheReceiverRefusesAStaleOne() {
    val arrival = System.currentTimeMillis() + 60_000
    LiveUpdateAlarm.schedule(app, content("ev1", arrival), true, null)
    // The alarm keeps both the event id and the arrival time, and matchesAlarm checks both.
    assertTrue(LiveUpdateAlarm.matchesAlarm(app, "ev1", arrival))
    assertEquals(1, alarms.scheduledAlarms.size)

    // a freeze for an older arrival of the event changes nothing
    LiveUpdateAlarmReceiver.createPendingIntent(app, content("ev1", arrival - 5_000), true).send()
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(1, alarms.scheduledAlarms.size)
    assertNull(notifications.getNotification(19541))

    // the matching freeze finds no Live Update showing and drops the alarm
    LiveUpdateAlarmReceiver.createPendingIntent(app, content("ev1", arrival), true).send()
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(0, alarms.scheduledAlarms.size)
    assertNull(notifications.getNotification(19541))
  }

  @Test
  fun dismissingClearsTheStateAndTheNotification() {
    LiveUpdateAlarm.schedule(app, content("ev1", System.currentTimeMillis() + 60_000), true, null)
    showLiveUpdate()

    // Dismissing clears the alarm state, removes the notification and stops LiveUpdateService.
    LiveUpdateDismissReceiver.createDismissIntent(app).send()
    shadowOf(Looper.getMainLooper()).idle()
    assertFalse(LiveUpdateAlarm.isAlarmFor(app, "ev1"))
    assertNull(notifications.getNotification(19541))
    assertEquals(LiveUpdateService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
  }
}
