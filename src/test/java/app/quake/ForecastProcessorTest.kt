/*
 * Robolectric tests that pin down ForecastProcessor: reading a pipe-separated hypocenter string,
 * turning hypocenters into per-event forecasts for one site, raising forecasts from nearby
 * observations, and picking a headline. They also check where TravelTimeInterpolator's table ends.
 * The shared processor, site, origin and site amplification feed both buildForecasts and
 * updateForecasts. updateForecasts is given results that buildForecasts made, so each forecast
 * test calls buildForecasts first.
 */
package app.quake

import android.content.Context
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ForecastProcessorTest {
  private val context: Context = RuntimeEnvironment.getApplication()
  private val processor = ForecastProcessor(context)
  private val site = EEWLocation(35.1, 139.1)
  private val origin = Instant.parse("2026-12-01T00:00:00Z")
  // the amplification EewCalculator gives for the site, as LiveUpdateService asks it
  private val amplification = EewCalculator(context).epicentralDistance(site)!!

  @Test
  fun parsesGoodItemsAndDropsMalformedOnes() {
    // Fields run id, longitude, latitude, depth, magnitude, origin time: ev1's 139.0,35.0 becomes
    // EEWLocation(35.0, 139.0). The short item and ev2, with its unreadable longitude, are
    // dropped. ev3 has depth and magnitude beside a bad time and is dropped too. ev4, with empty
    // depth and magnitude, is kept with null depth and null origin.
    val parsed = ForecastProcessor.parseHypocenters(
        "ev1,139.0,35.0,10,6.1,2026-12-01T00:00:00Z|short,1|ev2,x,35,10,5,2026-12-01T00:00:00Z|" +
            "ev3,139,35,10,5,not-a-time|ev4,139.5,36.5,,,not-a-time")!!
    assertEquals(listOf("ev1", "ev4"), parsed.map { it.eventId })
    assertEquals(EEWLocation(35.0, 139.0), parsed[0].epicenter)
    assertEquals(6.1, parsed[0].magnitude!!, 0.0)
    assertEquals(origin, parsed[0].originAt)
    assertNull(parsed[1].depthKm)
    assertNull(parsed[1].originAt)
    // A null string gives null, not an empty list.
    assertNull(ForecastProcessor.parseHypocenters(null))
  }

  @Test
  fun shallowQuakeNearTheSiteGetsArrivalAndIntensityButDeepOneNoIntensity() {
    val shallow = EEWHypocenter("ev1", EEWLocation(35.0, 139.0), 10.0, 6.0, origin)
    val deep = EEWHypocenter("ev2", EEWLocation(35.0, 139.0), 160.0, 6.0, origin)
    val deeper = EEWHypocenter("ev3", EEWLocation(35.0, 139.0), 120.0, 6.0, origin)
    // Destructuring expects one result per hypocenter, in input order: near is 10 km deep, far 160
    // km and intermediate 120 km.
    val (near, far, intermediate) = processor.buildForecasts(listOf(shallow, deep, deeper), site, amplification, null)

    // about 14 km away at 10 km depth: the S wave needs about 5 s
    val travelMillis = near.arrivalAtMillis!! - origin.toEpochMilli()
    assertTrue("travel $travelMillis", travelMillis in 4_500L..5_500L)
    assertTrue("intensity ${near.intensity}", near.intensity!! > 3.0)
    // The stored index must equal what intensityIndex derives from the stored intensity.
    assertEquals(ForecastProcessor.intensityIndex(near.intensity!!), near.intensityIndex)
    assertNull(far.intensity)
    assertNull(far.intensityIndex)
    // 120 km deep is within the table: intensity and arrival both
    assertNotNull(intermediate.intensity)
    assertNotNull(intermediate.arrivalAtMillis)
  }

  @Test
  fun nearbyObservationRaisesTheForecastAndDistantOneLeavesIt() {
    val weak = EEWHypocenter("ev1", EEWLocation(35.0, 139.0), 10.0, 3.0, origin)
    val forecast = processor.buildForecasts(listOf(weak), site, amplification, null).single()
    assertTrue(forecast.intensity!! < 4.0)

    // This observation lies 0.02° of latitude north of the site, about 2 km.
    val nearby = listOf(EewObservation(35.12, 139.1, 4.0))
    val raised = processor.updateForecasts(listOf(forecast), site, amplification, mapOf("ev1" to nearby)).single()
    // From an observed 4.0 at this distance the test expects exactly 4.3, index 4 and isPlum set,
    // with the arrival time unchanged.
    assertEquals(4.3, raised.intensity!!, 1e-9)
    assertEquals(4, raised.intensityIndex)
    assertTrue(raised.isPlum)
    assertEquals(forecast.arrivalAtMillis, raised.arrivalAtMillis)

    val distant = listOf(EewObservation(36.0, 139.1, 6.0))
    // About 0.9° north, roughly 100 km, even a 6.0 observation changes nothing: assertSame needs
    // the very same object back, not an equal copy.
    assertSame(forecast, processor.updateForecasts(listOf(forecast), site, amplification, mapOf("ev1" to distant)).single())
  }

  @Test
  fun headlineIsTheStrongestThenEarliestWithItsEnglishName() {
    val info = EEWEarthquakeInfo("b", EEWLocation(35.0, 139.0), 10.0, 5.0, origin,
        epicenterName = "茨城県沖", epicenterNameEn = "Off Ibaraki")
    val a = EEWForecastResult("a", intensity = 4.7, intensityIndex = 5, arrivalAtMillis = 2_000)
    val b = EEWForecastResult("b", info = info, intensity = 4.6, intensityIndex = 5, arrivalAtMillis = 1_000)
    val weak = EEWForecastResult("w", intensity = -1.0, intensityIndex = 0, arrivalAtMillis = 1)

    // a has the higher raw intensity but shares index 5 with b, and b arrives earlier, so b wins;
    // with Language.EN, epicenterNameEn ends up in epicenterName.
    val headline = processor.selectHeadline(listOf(a, b, weak), listOf("a", "b"), Language.EN)!!
    assertEquals("b", headline.eventId)
    assertEquals("Off Ibaraki", headline.info!!.epicenterName)
    assertEquals("5-", headline.seismicIntensity)
    assertEquals("茨城県沖", processor.selectHeadline(listOf(b), emptyList(), Language.JA)!!.info!!.epicenterName)

    val strong = EEWForecastResult("c", intensity = 5.2, intensityIndex = 6, arrivalAtMillis = 9_000)
    // c's index 6 outranks both, although it arrives last.
    assertEquals("c", processor.selectHeadline(listOf(a, b, strong), emptyList(), Language.JA)!!.eventId)
    // a weak forecast counts only when its event is in the hs batch
    assertNull(processor.selectHeadline(listOf(weak), emptyList(), Language.JA))
    assertNotNull(processor.selectHeadline(listOf(weak), listOf("w"), Language.JA))
  }

  @Test
  fun interpolatorAnswersNullOutsideTheTable() {
    val interpolator = TravelTimeInterpolator(context)
    assertNotNull(interpolator.interpolateTravelTime(100.0, 10.0, WaveType.P))
    // With 10 as the second argument, a first argument of 100 lies inside the table, while 2500 or
    // 1500 fall outside it for S waves; a second argument of 800 is outside too.
    assertNull(interpolator.interpolateTravelTime(2500.0, 10.0, WaveType.S))
    assertNull(interpolator.interpolateTravelTime(100.0, 800.0, WaveType.S))
    assertNull(interpolator.interpolateTravelTime(1500.0, 10.0, WaveType.S))
  }
}
