package app.map

import kotlin.math.PI
import kotlin.math.ln
import kotlin.math.tan

/** Spherical Web Mercator. */
class MapProjection {
  /** [longitude, latitude] in degrees to [x, y] in metres. */
  fun project(lonLat: List<Double>): List<Double> {
    val x = EARTH_RADIUS_M * lonLat[0] * PI / 180.0
    val y = EARTH_RADIUS_M * ln(tan(PI / 4.0 + lonLat[1] * PI / 360.0))
    return listOf(x, y)
  }

  private companion object {
    const val EARTH_RADIUS_M = 6378137.0
  }
}
