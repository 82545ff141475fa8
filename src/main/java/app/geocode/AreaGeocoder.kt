package app.geocode

import com.github.kittinunf.fuel.httpGet
import kotlin.math.floor
import org.json.JSONObject

/** Turns a position into its forecast area code and its mesh code. */
class AreaGeocoder {
  private val baseUrl = "https://api.weather.example/v1/geocode"

  /** The second-level (about 10 km) standard regional mesh code of JIS X 0410, e.g. 533946. */
  fun meshCode(latitude: Double, longitude: Double): Int {
    val latitudeUnits = latitude * 1.5
    val longitudeUnits = longitude - 100.0
    val p = floor(latitudeUnits).toInt()
    val u = floor(longitudeUnits).toInt()
    val q = floor((latitudeUnits - p) * 8).toInt()
    val v = floor((longitudeUnits - u) * 8).toInt()
    return p * 10000 + u * 100 + q * 10 + v
  }

  /**
   * Asks the weather API which area holds the point ({"code": "..."}) and hands the code to
   * [callback]; a failed request calls nothing.
   */
  fun resolveArea(latitude: Double, longitude: Double, callback: (String) -> Unit) {
    "$baseUrl?lat=$latitude&lon=$longitude".httpGet().responseString { result ->
      result.component1()?.let { callback(JSONObject(it).getString("code")) }
    }
  }
}
