/*
 * Downloads binary earthquake and configuration payloads over HTTP with Fuel and converts them
 * either into React Native maps and arrays or into typed observation objects. fetchIxbetiaData and
 * fetchConfigData report through callbacks from Fuel's response handler and hand the bytes to
 * getBuffer or getConfig, which parse them with the schema parsers and copy the fields into
 * WritableNativeMap and WritableNativeArray values. fetchEarthquakes is the suspending path: it
 * runs the request on the IO dispatcher, throws IOException on a bad status or failure, and
 * returns the observations built by parseEarthquakes. Coordinates throughout are rebuilt from an
 * unsigned degree byte plus an unsigned fraction in 1/10000 degree.
 */
package app.ixbetia

import android.content.Context
import android.net.ConnectivityManager
import app.branelor.MainApplication
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.deserializers.ByteArrayDeserializer
import com.github.kittinunf.fuel.coroutines.awaitResponseResult
import com.github.kittinunf.result.Result
import config.ConfigRoot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.quake.EEWLocation
import app.quake.EewObservation
import ixbetia.IxbetiaObservation
import schema.IntensityRange
import java.io.IOException
import java.nio.ByteBuffer

class IxbetiaModule {
  /**
   * The callback gets exactly one non-null side of the Pair. Failures are classified first:
   * "offline" when the request failed and no connected network exists, then "timeout", then the
   * status code, so a connectivity problem is reported by name rather than as a status number.
   */
  fun fetchIxbetiaData(url: String, callback: (Pair<WritableNativeMap?, String?>) -> Unit) {
    Fuel
      .get(url)
      .header(
        Pair("cache-control","no-cache"),
        Pair("accept-encoding","gzip")
      )
      .timeout(3000)
      .response { _, response, result ->

        val (data, error) = result
        if (error != null && !isNetworkAvailable()) {
          callback.invoke(Pair(null,"offline"))
          return@response
        }
        // Only an error message equal to "timeout" matches; any other failure with a connected
        // network falls through to the status check.
        if(error?.message == "timeout") {
          callback.invoke(Pair(null,"timeout"))
          return@response
        }
        // Any status other than 200, including other 2xx codes, is passed on as its decimal text,
        // for example "404".
        if (response.statusCode != 200) {
          callback.invoke(Pair(null,response.statusCode.toString()))
          return@response
        }
        if (data != null) {
          val res = getBuffer(data)
          callback.invoke(Pair(res,null))
          return@response
        } else{
          callback.invoke(Pair(null,"error"))
          return@response
        }
      }
  }
  /**
   * The callback runs only for a 200 response with a body; otherwise it is never invoked, so
   * callers get no failure signal. Unlike fetchIxbetiaData, no cache-control header is sent.
   */
  fun fetchConfigData(url: String, callback: (WritableNativeMap) -> Unit) {
    Fuel
      .get(url)
      .header(
        Pair("accept-encoding","gzip")
      )
      .timeout(3000)
      .response { _, response, result ->
        val (data, _) = result
        if (response.statusCode != 200) {
          return@response
        }
        if (data != null) {
          val res = getConfig(data)
          callback.invoke(res)
          return@response
        }
      }
  }


  /**
   * Builds {"ixbetia": realtime fields, "earthquake": one map per quake in schema order}.
   */
  private fun getBuffer(data: ByteArray): WritableNativeMap {
    val buffer = ByteBuffer.wrap(data)
    val root = schema.IxbetiaRoot.parse(buffer)
    var ixbetiaMap = WritableNativeMap()
     // Without realtime data the "ixbetia" map stays empty, but the quakes are still listed.
     root.realtime?.let {
       ixbetiaMap.putInt("datetime", it.datetime)
       ixbetiaMap.putString("siteConfig",it.siteConfig)
       val realtimeArray = WritableNativeArray()
       for (i in 0 until it.count) {
         val v = it.value(i)
         realtimeArray.pushInt(v)
       }
       ixbetiaMap.putArray("realtimeInt", realtimeArray)
     }


    val earthquakeArray = WritableNativeArray()

    // A null quake yields a null map from toEarthquakeMap, which is pushed as is so indices stay
    // aligned with quakeCount.
    for (i in 0 until root.quakeCount) {
      val quake = root.quake(i)
      val r = toEarthquakeMap(quake)
      earthquakeArray.pushMap(r)
    }

    var pMap = WritableNativeMap().apply {
      putMap("ixbetia",ixbetiaMap)
      putArray("earthquake",earthquakeArray)
    }
    return pMap
  }


  private fun toEarthquakeMap(q: schema.EarthquakeReport?): WritableNativeMap? {
    if (q == null) return null
    val m = WritableNativeMap()

    m.putString("eventId", q.eventId )
    // Masking with 0xFF reads the byte as unsigned, so -56 becomes 200 and serials span 0 to 255.
    m.putInt("serial", q.serial.toInt() and 0xFF) //通し番号
    m.putInt("reportDateTime", q.reportDateTime) //発表日時
    m.putInt("originDateTime", q.originDateTime) //震源時
    m.putBoolean("isWarning", q.isWarning)
    m.putBoolean("isCancel", q.isCancel)
    m.putBoolean("isPlum", q.isPlum) //プルーム
    m.putBoolean("isLast", q.isLast) //最終報か
    val epicenterArray = WritableNativeArray()
    // Without an epicenter the array stays empty instead of being omitted.
    q.epicenter?.let {
      epicenterArray.pushDouble(it.longitude)
      epicenterArray.pushDouble(it.latitude)
    }
    m.putArray("epicenter", epicenterArray) // [lng, lat]

    m.putString("epicenterName", q.epicenterName)
    m.putString("epicenterName_en", q.epicenterNameEn)
    m.putDouble("magnitude", q.magnitude) //マグニチュード
    m.putInt("depth", q.depth )//深さ

    val miMap = buildMaxIntensityMap(q.maxIntensity)
    m.putMap("maxIntensity", miMap)

    // 警戒区域
    val eewAreas = WritableNativeArray()
    for (i in 0 until q.warningAreaCount) {
      val areaCode = q.warningAreaCode(i).toString()
      eewAreas.pushString(areaCode)
    }
    m.putArray("warningAreaCodes", eewAreas)

    // 区域
    val intensityArray = buildIntensityArray(q)
    m.putArray("forecast", intensityArray)

    // 観測
    val obsArray = buildObservationArray(q)
    m.putArray("obs", obsArray)

    return m
  }

  /**
   * The "config" key is present only when the payload has a grid; "id" is always written.
   */
  private fun getConfig(data: ByteArray) : WritableNativeMap {
    val buffer = ByteBuffer.wrap(data)
    val root = ConfigRoot.parse(buffer)
    val configMap = WritableNativeMap()

    configMap.putString("id", root.id)
    root.grid?.let {
      val arr = WritableNativeArray()
      for (i in 0 until it.count) {
        val obj = WritableNativeMap()
        val lat = it.latitudeDegree(i).toInt() and 0xFF
        val latf = it.latitudeFraction(i).toInt() and 0xFFFF
        val lon = it.longitudeDegree(i).toInt() and 0xFF
        val lonf = it.longitudeFraction(i).toInt() and 0xFFFF
        // Packs each coordinate as fixed point in 1/10000 degree: degree 35 and fraction 6812 give
        // 356812.
        obj.putInt("lat", lat * 10000 + latf )
        obj.putInt("lon", lon * 10000 + lonf)
        arr.pushMap(obj)
      }
      configMap.putArray("config", arr)
    }

    return configMap
  }

  /**
   * Returns null when the report has no observation grid, so "obs" is then null rather than an
   * empty array.
   */
  private fun buildObservationArray(q: schema.EarthquakeReport): WritableNativeArray? {
    val grid = q.observationGrid ?: return null
    val arr = WritableNativeArray()
    for (i in 0 until grid.count) {
      val obj = WritableNativeMap()
      val lat: Int = grid.latitudeDegree(i).toInt() and 0xFF
      val latf: Int = grid.latitudeFraction(i).toInt() and 0xFFFF

      val lon: Int = grid.longitudeDegree(i).toInt() and 0xFF
      val lonf: Int = grid.longitudeFraction(i).toInt() and 0xFFFF
      obj.putInt("lat", lat * 10000 + latf)
      obj.putInt("lon", lon * 10000 + lonf)

      // The intensity is passed unscaled; parseEarthquakes divides the same value by 10.
      val k = grid.intensity(i).toInt()
      obj.putInt("k", k )
      arr.pushMap(obj)
    }
    return arr
  }

  private fun buildIntensityArray(q: schema.EarthquakeReport): WritableNativeArray {
    val arr = WritableNativeArray()
    for (i in 0 until q.intensityRegionCount) {
      // Null regions are skipped, so the array can be shorter than intensityRegionCount.
      val r = q.intensityRegion(i) ?: continue
      val obj = WritableNativeMap()
      obj.putInt("intensity", r.intensity.toInt() and 0xFF)
      val areas = WritableNativeArray()
      for (j in 0 until r.areaCount) {
        val code = r.areaCode(j).toString()
        areas.pushString(code)
      }
      obj.putArray("areas", areas)
      arr.pushMap(obj)
    }
    return arr
  }

  private fun buildMaxIntensityMap(mi: IntensityRange?): WritableNativeMap? {
    if (mi == null) return null
    val obj = WritableNativeMap()
    obj.putInt("from", mi.from.toInt() and 0xFF)
    obj.putInt("to", mi.to.toInt() and 0xFF)
    return obj
  }


  /**
   * Reads the same payload as getBuffer but skips null quakes instead of keeping a placeholder,
   * and turns coordinates into doubles: degree 35 with fraction 6812 gives 35.6812, and a grid
   * intensity of 45 gives 4.5.
   */
  private fun parseEarthquakes(data: ByteArray): List<IxbetiaObservation> {
    val root = schema.IxbetiaRoot.parse(ByteBuffer.wrap(data))
    return (0 until root.quakeCount).mapNotNull { i ->
      val q = root.quake(i) ?: return@mapNotNull null

      // degrees plus a fraction given in 1/10000 of a degree
      val exkmoni = q.observationGrid?.let { grid ->
        (0 until grid.count).map { idx ->
          EewObservation(
            (grid.latitudeDegree(idx).toInt().toUByte().toInt()).toDouble() +
              (grid.latitudeFraction(idx).toInt().toUShort().toInt()) / 10000.0,
            (grid.longitudeFraction(idx).toInt().toUShort().toInt()) / 10000.0 +
              (grid.longitudeDegree(idx).toInt().toUByte().toInt()).toDouble(),
            grid.intensity(idx) / 10.0
          )
        }
      } ?: emptyList()

      // Regions keep the schema order; null entries are dropped.
      val region = (0 until q.intensityRegionCount).mapNotNull { ri ->
        val r = q.intensityRegion(ri) ?: return@mapNotNull null
        IntensityGroup(
          intensity = r.intensity.toUByte().toInt(),
          areas = (0 until r.areaCount).map { ai -> r.areaCode(ai).toString() }
        )
      }

      // Missing names and event ids become empty strings. Times are read as unsigned 32-bit
      // seconds and widened to Long so values at or above 2^31 stay positive. isLast maps to
      // isAlarmDue and isPlum to isAssumedHypocenter, and intensityMax takes only the upper bound
      // of the range.
      IxbetiaObservation(
        eventId = q.eventId ?: "",
        serial = q.serial.toUByte().toInt(),
        reportTimeSeconds = q.reportDateTime.toUInt().toLong(),
        originTimeSeconds = q.originDateTime.toUInt().toLong(),
        isWarning = q.isWarning,
        isAlarmDue = q.isLast,
        isCanceled = q.isCancel,
        isAssumedHypocenter = q.isPlum,
        hypocenter = q.epicenter?.let {
          // Named arguments keep latitude and longitude apart even though the map output writes
          // them as [lng, lat].
          EEWLocation(latitude = it.latitude, longitude = it.longitude)
        },
        name = q.epicenterName ?: "",
        nameEn = q.epicenterNameEn ?: "",
        magnitude = q.magnitude,
        depthKm = q.depth.toDouble(),
        intensityMax = q.maxIntensity?.to?.toUByte()?.toInt(),
        region = region,
        points = exkmoni
      )
    }
  }

  /**
   * Unlike the callback methods, this reports problems by throwing IOException and does not check
   * connectivity.
   */
  suspend fun fetchEarthquakes(url: String): List<IxbetiaObservation> {
    val request = Fuel.get(url)
      .header(
        "cache-control" to "no-cache",
        "accept-encoding" to "gzip"
      )
      .timeout(3000)

    val deserializer = ByteArrayDeserializer()

    val (_, response, result) = withContext(Dispatchers.IO) {
      request.awaitResponseResult(deserializer)
    }

    // The status is checked before the result, so a non-200 reply throws even if a body was
    // received.
    if (response.statusCode != 200) {
      throw IOException("Ixbetia API returned HTTP ${response.statusCode}")
    }

    // A failure keeps Fuel's message and underlying exception as the cause.
    return when (result) {
      is Result.Success -> parseEarthquakes(result.value)
      is Result.Failure -> throw IOException(result.error.message, result.error.exception)
    }
  }

  /**
   * Returns false when there is no active network or it is not connected; it uses the application
   * context, so it works without an Activity.
   */
  fun isNetworkAvailable(): Boolean {
    val connectivityManager = MainApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val activeNetworkInfo = connectivityManager.activeNetworkInfo
    return activeNetworkInfo != null && activeNetworkInfo.isConnected
  }

}
