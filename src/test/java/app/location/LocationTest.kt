/*
 * Tests the location path. LocationWorker reads the last known GPS fix, resolves an area code
 * through the geocode endpoint, uploads the code, the mesh code and the notification settings to
 * the device's regions endpoint, and keeps the result in RegionRepository. placeDevice grants
 * permissions and plants the fix in the shadow LocationManager. runWorker keeps the main looper
 * turning while the worker blocks on another thread. Other tests cover the movement threshold,
 * scheduling by background permission, and mesh codes of known points.
 */
package app.location

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.preference.PreferenceManager
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import app.branelor.TestServer
import app.branelor.background.location.LocationWorker
import app.device.DeviceIdentity
import app.geocode.AreaGeocoder
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationTest {
  private val app: Application = RuntimeEnvironment.getApplication()
  private lateinit var server: TestServer
  /**
   * A getter, so the device id is read when the path is used rather than when the test is built.
   */
  private val regionsPath get() = "/api/v2/devices/${DeviceIdentity().getDeviceId()}/regions/locational"
  private val workManager get() = WorkManager.getInstance(app)

  @Before
  fun setUp() {
    WorkManagerTestInitHelper.initializeTestWorkManager(app)
    server = TestServer()
  }

  @After
  fun tearDown() = server.close()

  private fun placeDevice(latitude: Double, longitude: Double) {
    // Both fine and background location are granted so that the worker may read the fix.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    val locations = shadowOf(app.getSystemService(LocationManager::class.java))
    locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).also {
      it.latitude = latitude
      it.longitude = longitude
      // The fix is stamped with the current time, so it is fresh when the worker reads it.
      it.time = System.currentTimeMillis()
    })
  }

  /** Runs the worker off the main thread, which the test keeps turning for the app's callbacks. */
  private fun runWorker(): ListenableWorker.Result {
    val worker = TestWorkerBuilder.from(app, LocationWorker::class.java, Executors.newSingleThreadExecutor()).build()
    // doWork runs on its own thread because it waits on callbacks delivered to the main looper;
    // calling it on this thread would block the very looper it needs.
    val result = Executors.newSingleThreadExecutor().submit(Callable { worker.doWork() })
    while (!result.isDone) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(10)
    }
    return result.get()
  }

  @Test
  fun theWorkerResolvesAndUploadsTheRegionThenReusesIt() {
    // commit writes synchronously, so the setting is in place before the worker runs. It is
    // expected back verbatim as extra.
    PreferenceManager.getDefaultSharedPreferences(app).edit().putString("notification_default", "{\"eew\":true}").commit()
    server.answer("/v1/geocode", "{\"code\":\"130010\"}")
    placeDevice(35.681236, 139.767125)

    assertEquals(ListenableWorker.Result.success(), runWorker())
    // server.next returns recorded requests in arrival order: the geocode first, then the upload.
    val geocode = server.next()!!
    assertEquals("/v1/geocode", geocode.path)
    // startsWith allows further query parameters after lat and lon.
    assertTrue(geocode.query!!.startsWith("lat=35.681236&lon=139.767125"))
    val upload = server.next()!!
    assertEquals("POST" to regionsPath, upload.method to upload.path)
    val body = JSONObject(upload.body)
    assertEquals("130010", body.getString("code"))
    // 35.681236 × 1.5 = 53.52 gives 53, 139 − 100 gives 39, then 0.52 × 8 = 4.2 gives 4 and 0.767
    // × 8 = 6.1 gives 6, so the mesh code is 533946.
    assertEquals(533946, body.getInt("meshCode"))
    assertEquals("{\"eew\":true}", body.getString("extra"))
    assertEquals("130010" to 533946, RegionRepository(app).savedRegion)

    // same place again: the stored code is used, nothing is asked or sent
    assertEquals(ListenableWorker.Result.success(), runWorker())
    // next with an argument returns null here, showing that the second run made no request.
    assertNull(server.next(1))
  }

  @Test
  fun onlyAMoveOfAThousandthOfADegreeCounts() {
    val repository = RegionRepository(app)
    // A move counts only at 0.001 degrees or more from the saved point. 0.0005 is ignored and 35.0
    // stays saved, so 35.0013 is 0.0013 away and is recorded.
    assertTrue(repository.recordLocation(35.0, 139.0))
    assertFalse(repository.recordLocation(35.0005, 139.0005))
    assertTrue(repository.recordLocation(35.0013, 139.0013))
    // The location is saved as Floats, so the expected values are Float literals.
    assertEquals(35.0013f to 139.0013f, repository.savedLocation)
  }

  @Test
  fun schedulingFollowsTheBackgroundPermission() {
    fun locationWork() = workManager.getWorkInfosForUniqueWork("LocationWorker").get().singleOrNull()?.state

    // Without background permission no unique LocationWorker work exists, and a GET goes to the
    // regions path instead.
    LocationScheduler.refreshSchedule()
    assertNull(locationWork())
    // the id is read once the reset has stored it, not beside it on this thread
    val reset = server.next()!!
    assertEquals("GET" to regionsPath, reset.method to reset.path)

    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    LocationScheduler.refreshSchedule()
    assertEquals(WorkInfo.State.ENQUEUED, locationWork())
    assertTrue(workManager.getWorkInfosByTag("Location").get().isNotEmpty())

    // stop cancels the unique work.
    LocationScheduler.instance.stop()
    assertEquals(WorkInfo.State.CANCELLED, locationWork())
  }

  @Test
  fun meshCodesOfKnownPoints() {
    assertEquals(533946, AreaGeocoder().meshCode(35.681236, 139.767125))
    // 43.068661 × 1.5 = 64.6 gives 64, 141 − 100 gives 41, then 0.603 × 8 = 4.8 gives 4 and 0.351
    // × 8 = 2.8 gives 2.
    assertEquals(644142, AreaGeocoder().meshCode(43.068661, 141.350755))
  }
}
