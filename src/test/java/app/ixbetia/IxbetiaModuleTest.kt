/*
 * Tests IxbetiaModule, which downloads a FlatBuffers feed and decodes it into earthquake objects
 * for Kotlin callers and into native maps for JS callbacks. feed builds a two-quake buffer by
 * hand, with values that decode correctly only if bytes, shorts and ints are read as unsigned and
 * grid fractions are scaled by ten thousand. The callback methods deliver results through the main
 * looper, so awaitCallback keeps idling that looper until a value arrives. The failure tests check
 * that the HTTP status, or offline when there is no network, reaches the caller.
 */
package app.ixbetia

import android.net.ConnectivityManager
import android.os.Looper
import app.branelor.TestServer
import app.quake.EEWLocation
import app.quake.EewObservation
import com.facebook.react.bridge.WritableNativeMap
import com.google.flatbuffers.FlatBufferBuilder
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IxbetiaModuleTest {
  private lateinit var server: TestServer
  private val url = "https://realtime.example/v1/realtime"

  @Before
  fun startServer() {
    server = TestServer()
  }

  @After
  fun stopServer() = server.close()

  /** Two quakes; the first with an epicenter, an observation grid and intensity regions. */
  private fun feed(): ByteArray {
    // FlatBuffers builds back to front, so child vectors, strings and tables are created before
    // the tables that reference them.
    val b = FlatBufferBuilder()
    // The vector helpers add elements in reverse because each add prepends, which keeps the given
    // order when the vector is read.
    fun bytes(vararg v: Int) = b.createByteVector(ByteArray(v.size) { v[it].toByte() })
    fun shorts(vararg v: Int): Int {
      b.startVector(2, v.size, 2); v.reversed().forEach { b.addShort(it.toShort()) }; return b.endVector()
    }
    fun ints(vararg v: Int): Int {
      b.startVector(4, v.size, 4); v.reversed().forEach { b.addInt(it) }; return b.endVector()
    }
    val grid = run {
      // The second grid point reads as 35 + 0 and 139 + 65535/10000 = 145.5535, which only holds
      // if 65535 is read unsigned.
      val latDeg = bytes(36, 35); val latFrac = shorts(1234, 0)
      val lonDeg = bytes(140, 139); val lonFrac = shorts(5000, 65535)
      // Intensity is divided by ten: 45 gives 4.5, and the signed byte −5 gives −0.5.
      val intensity = bytes(45, -5)
      // Slots 0 to 4 hold latitude degrees, latitude fraction, longitude degrees, longitude
      // fraction and intensity.
      b.startTable(5)
      b.addOffset(0, latDeg, 0); b.addOffset(1, latFrac, 0); b.addOffset(2, lonDeg, 0)
      b.addOffset(3, lonFrac, 0); b.addOffset(4, intensity, 0)
      b.endTable()
    }
    val region = run {
      val areas = ints(301, 302)
      // Byte 200 is stored as −56 in a signed byte and is expected back as 200.
      b.startTable(2); b.addByte(0, 200.toByte(), 0); b.addOffset(1, areas, 0); b.endTable()
    }
    val regions = b.createVectorOfTables(intArrayOf(region))
    val warningAreas = ints(301)
    val first = run {
      val id = b.createString("ev1"); val name = b.createString("茨城県沖"); val nameEn = b.createString("Off Ibaraki")
      // The table has 17 slots, and any slot left unset reads as its default; the second quake
      // depends on this.
      b.startTable(17)
      b.addOffset(0, id, 0); b.addByte(1, 200.toByte(), 0)
      // 2 200 000 000 is above Int.MAX_VALUE, so it is stored as a negative int and must come back
      // as an unsigned Long. The origin is ten seconds earlier.
      b.addInt(2, 2_200_000_000L.toInt(), 0); b.addInt(3, 2_199_999_990L.toInt(), 0)
      // Slots 4 and 7 are expected to give isWarning and isAlarmDue. On the second quake, slots 5
      // and 6 give isCanceled and isAssumedHypocenter.
      b.addBoolean(4, true, false); b.addBoolean(7, true, false)
      // An inline struct of two doubles. It comes back as EEWLocation(36.2, 140.1) for Kotlin and
      // as epicenter [140.1, 36.2] for JS.
      b.prep(8, 16); b.putDouble(140.1); b.putDouble(36.2); b.addStruct(8, b.offset(), 0)
      b.addOffset(9, name, 0); b.addOffset(10, nameEn, 0); b.addDouble(11, 6.4, 0.0); b.addInt(12, 40, 0)
      // A two-byte struct that is expected as maxIntensity from 4 to 6, with intensityMax 6.
      b.prep(1, 2); b.putByte(6); b.putByte(4); b.addStruct(13, b.offset(), 0)
      b.addOffset(14, warningAreas, 0); b.addOffset(15, regions, 0); b.addOffset(16, grid, 0)
      b.endTable()
    }
    val second = run {
      val id = b.createString("ev2")
      // Only an id and two flags, with no location struct and no grid, so hypocenter is null,
      // points is empty and obs is absent for JS.
      b.startTable(17); b.addOffset(0, id, 0); b.addBoolean(5, true, false); b.addBoolean(6, true, false); b.endTable()
    }
    val quakes = b.createVectorOfTables(intArrayOf(first, second))
    val realtime = run {
      val site = b.createString("sites-v2"); val values = ints(7, 9)
      // The realtime table holds datetime, the siteConfig id and the realtimeInt list.
      b.startTable(3); b.addInt(0, 1_780_000_000, 0); b.addOffset(1, site, 0); b.addOffset(2, values, 0); b.endTable()
    }
    b.startTable(2); b.addOffset(0, realtime, 0); b.addOffset(1, quakes, 0)
    b.finish(b.endTable())
    // sizedByteArray copies just the finished bytes out of the builder's back-filled buffer.
    return b.sizedByteArray()
  }

  /**
   * Calls start, then idles the main looper every 10 ms until the callback sets result or 10
   * seconds pass. If nothing arrives, the !! fails. A callback that passes null looks the same as
   * no call at all.
   */
  private fun <T> awaitCallback(start: ((T) -> Unit) -> Unit): T {
    var result: T? = null
    start { result = it }
    val deadline = System.currentTimeMillis() + 10_000
    while (result == null && System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(10)
    }
    return result!!
  }

  @Test
  fun fetchEarthquakesDecodesUnsignedValuesAndFractions() {
    server.answer("/v1/realtime", feed())
    // The suspend call runs on the test thread, and destructuring needs at least two quakes in the
    // list.
    val (first, second) = runBlocking { IxbetiaModule().fetchEarthquakes(url) }

    assertEquals("ev1", first.eventId)
    assertEquals(200, first.serial)
    assertEquals(2_200_000_000L, first.reportTimeSeconds)
    assertEquals(2_199_999_990L, first.originTimeSeconds)
    assertTrue(first.isWarning && first.isAlarmDue && !first.isCanceled && !first.isAssumedHypocenter)
    assertEquals(EEWLocation(36.2, 140.1), first.hypocenter)
    assertEquals("Off Ibaraki", first.nameEn)
    assertEquals(40.0, first.depthKm, 0.0)
    assertEquals(6, first.intensityMax)
    assertEquals(listOf(IntensityGroup(200, listOf("301", "302"))), first.region)
    // The first grid point is 36 + 1234/10000 = 36.1234 and 140 + 5000/10000 = 140.5, with
    // intensity 45/10 = 4.5.
    assertEquals(listOf(EewObservation(36.1234, 140.5, 4.5), EewObservation(35.0, 139.0 + 6.5535, -0.5)), first.points)

    assertEquals("ev2", second.eventId)
    assertTrue(second.isCanceled && second.isAssumedHypocenter)
    assertNull(second.hypocenter)
    assertEquals(emptyList<EewObservation>(), second.points)
  }

  @Test
  fun fetchEarthquakesNamesTheHttpStatusOfAFailure() {
    server.answer("/v1/realtime", "", 500)
    val error = assertThrows(IOException::class.java) { runBlocking { IxbetiaModule().fetchEarthquakes(url) } }
    // The message is passed to assertTrue so that a failing run prints it.
    assertTrue(error.message!!, error.message!!.contains("500"))
  }

  @Test
  fun fetchIxbetiaDataHandsJsTheFeedOrTheStatusCode() {
    server.answer("/v1/realtime", feed())
    // The callback gets the map or an error string; in each case here the other one is null.
    val (map, error) = awaitCallback<Pair<WritableNativeMap?, String?>> { IxbetiaModule().fetchIxbetiaData(url, it) }
    assertNull(error)
    val ixbetia = map!!["ixbetia"] as Map<*, *>
    assertEquals(1_780_000_000, ixbetia["datetime"])
    assertEquals("sites-v2", ixbetia["siteConfig"])
    assertEquals(listOf(7, 9), ixbetia["realtimeInt"])
    val (first, second) = map["earthquake"] as List<*>
    first as Map<*, *>
    assertEquals(200, first["serial"])
    assertEquals(listOf(140.1, 36.2), first["epicenter"])
    assertEquals(mapOf("from" to 4, "to" to 6), first["maxIntensity"])
    assertEquals(listOf("301"), first["warningAreaCodes"])
    assertEquals(listOf(mapOf("intensity" to 200, "areas" to listOf("301", "302"))), first["forecast"])
    // In the JS map the grid stays integer: degrees × 10000 + fraction gives 36 × 10000 + 1234 =
    // 361234 and 140 × 10000 + 5000 = 1405000, and k is the raw intensity byte.
    assertEquals(mapOf("lat" to 361234, "lon" to 1405000, "k" to 45), (first["obs"] as List<*>)[0])
    assertNull((second as Map<*, *>)["obs"])

    // The route is answered again with 503, and the error string is the bare status code.
    server.answer("/v1/realtime", "", 503)
    val (none, code) = awaitCallback<Pair<WritableNativeMap?, String?>> { IxbetiaModule().fetchIxbetiaData(url, it) }
    assertNull(none)
    assertEquals("503", code)

    // without a network any failure reads as offline
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
    // The server still answers 503 here; only the network state has changed.
    assertEquals("offline", awaitCallback<Pair<WritableNativeMap?, String?>> { IxbetiaModule().fetchIxbetiaData(url, it) }.second)
  }

  @Test
  fun fetchConfigDataPacksTheGridAsDegreesAndFraction() {
    // The config feed is a root table holding an id and a four-vector grid with no intensity.
    val b = FlatBufferBuilder()
    val id = b.createString("sites-v2")
    val latDeg = b.createByteVector(byteArrayOf(35)); val lonDeg = b.createByteVector(byteArrayOf(140.toByte()))
    b.startVector(2, 1, 2); b.addShort(6789); val latFrac = b.endVector()
    // 40000 does not fit in a Short and wraps negative. Read unsigned, it gives lon 140 × 10000 +
    // 40000 = 1440000, and lat is 35 × 10000 + 6789 = 356789.
    b.startVector(2, 1, 2); b.addShort(40000.toShort()); val lonFrac = b.endVector()
    b.startTable(4); b.addOffset(0, latDeg, 0); b.addOffset(1, latFrac, 0); b.addOffset(2, lonDeg, 0); b.addOffset(3, lonFrac, 0)
    val grid = b.endTable()
    b.startTable(2); b.addOffset(0, id, 0); b.addOffset(1, grid, 0)
    b.finish(b.endTable())
    server.answer("/v1/realtime", b.sizedByteArray())

    val config = awaitCallback<WritableNativeMap> { IxbetiaModule().fetchConfigData(url, it) }
    assertEquals("sites-v2", config["id"])
    assertEquals(listOf(mapOf("lat" to 356789, "lon" to 1440000)), config["config"])
  }
}
