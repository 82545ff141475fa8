/*
 * Builds a radar snapshot for one area: `loadRadar` asks the server for JSON metadata, fetches the
 * image it names, and may draw a ring at the geocoded point. It then saves the image as a PNG and
 * returns a `RadarData` holding the local time, the file path, the bounding box and the forecast
 * precipitation values. `fetchJson` and `fetchBitmap` do the network work on the IO dispatcher,
 * and `loadRadar` blocks its caller on each of them with `runBlocking`. `projectToPixels` converts
 * the point into image pixels using the response's `bbox`.
 */
package app.radar

import android.content.Context.MODE_PRIVATE
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import app.location.GeocodeResult
import app.map.MapProjection
import app.branelor.MainApplication
import app.widget.ThemeChecker
import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.fuel.core.deserializers.ByteArrayDeserializer
import com.github.kittinunf.fuel.core.deserializers.StringDeserializer
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.result.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.TimeZone

class RadarRepository {

    private val baseUrl = "https://meshmap.unnerv.app/hires/static.json"

    /**
     * Never reports a failed request by throwing; it returns an object whose only key is
     * "exception", and `loadRadar` checks for that key.
     */
    private suspend fun fetchJson(url: String): JSONObject {
        val request = url.httpGet()
        val deserializer = StringDeserializer(Charsets.UTF_8)
        val result = withContext(Dispatchers.IO) {
            request.awaitResponseResult(deserializer)
        }.third
        return when (result) {
            is Result.Success -> JSONObject(result.value)
            is Result.Failure -> JSONObject(mapOf("exception" to result.error.exception.toString()))
        }
    }

    /**
     * Returns null when the request fails or when `BitmapFactory` cannot decode the bytes.
     */
    private suspend fun fetchBitmap(url: String): Bitmap? {
        val request = url.httpGet()
        val deserializer = ByteArrayDeserializer()
        val result = withContext(Dispatchers.IO) {
            request.awaitResponseResult(deserializer)
        }.third
        val bytes = when (result) {
            is Result.Success -> result.value
            is Result.Failure -> null
        }
        return bytes?.let {
            // The bitmap must be mutable because `loadRadar` wraps it in a `Canvas` to draw the
            // marker.
            val options = BitmapFactory.Options().apply { inMutable = true }
            BitmapFactory.decodeByteArray(it, 0, it.size, options)
        }
    }

    private fun parseTime(s: String): LocalDateTime? {
        val sdf: DateFormat = SimpleDateFormat("yyyyMMddHHmm")
        // The server time is read as UTC and then shifted to Asia/Tokyo, so "1200" in the string
        // becomes 21:00 local.
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        val date = sdf.parse(s)
        return if (date != null) {
            LocalDateTime.ofInstant(date.toInstant(), ZoneId.of("Asia/Tokyo"))
        } else {
            null
        }
    }

    // Maps a coordinate onto pixel positions inside the bounding box of the image
    private fun projectToPixels(
        lat: Double,
        lon: Double,
        bbox: List<Double>,
        size: Int
    ): List<Float> {
        val mercator = MapProjection()

        // `bbox` is read as [lon, lat, lon, lat], bottom-left corner first, matching the (lon,
        // lat) order used for the point.
        val bottomLeft = mercator.project(listOf(bbox[0], bbox[1]))
        val topRight = mercator.project(listOf(bbox[2], bbox[3]))
        val point = mercator.project(listOf(lon, lat))

        val px = ((point[0] - bottomLeft[0]) / (topRight[0] - bottomLeft[0])).toFloat()
        // Measured from the top edge, so 0 is the top row and 1 the bottom row; a point halfway
        // between the projected corners maps to size / 2 on both axes.
        val py = ((point[1] - topRight[1]) / (bottomLeft[1] - topRight[1])).toFloat()

        return listOf(px * size, py * size)
    }

    fun loadRadar(
        areaCode: String,
        geocode: GeocodeResult?,
        needLatLng: Boolean,
        needMarked: Boolean,
        timestamp: Int
    ): RadarData? {
        val isLight = ThemeChecker().isLightTheme()
        // The x/y cell is sent only when all three conditions hold; otherwise just the area code
        // and theme are sent.
        val url = if (geocode != null && needLatLng && needMarked) {
            // Grid cell indices of the requested point
            val longitudeBase = 118.0
            val longitudeDiff = 0.003125
            val longitude = geocode.longitude
            val longitudeOffset = longitude - longitudeBase
            // For example, longitude 139.0 gives an offset of 21.0 and x = 6720, with the fraction
            // dropped by `toInt`.
            val x = (longitudeOffset / longitudeDiff).toInt()

            val latitudeBase = 48.0
            val latitudeDiff = 0.0020833333333333333
            val latitude = geocode.latitude
            val latitudeOffset = latitudeBase - latitude
            // Latitude runs downward from the base, so 35.0 gives an offset of 13.0 and y = 6240.
            val y = (latitudeOffset / latitudeDiff).toInt()

            "$baseUrl?code=$areaCode&x=$x&y=$y" + (if (isLight) "&theme=light" else "")
        } else {
            "$baseUrl?code=$areaCode" + (if (isLight) "&theme=light" else "")
        }
        val data = runBlocking { fetchJson(url) }

        // A failed fetch returns an object holding only "exception"; it gives null, which the
        // widget shows as having no data.
        if (data.has("exception")) return null
        val imgUrl = data.optString("url")
        val timeStr = data.getString("time")
        val bboxArr = data.getJSONArray("bbox")
        val bbox = (0 until bboxArr.length()).map { bboxArr.getDouble(it) }

        // Only an array is used; any other value, or none, gives an empty forecast list.
        val forecasts: JSONArray = if (data.opt("forecasts") is JSONArray) {
            data.getJSONArray("forecasts")
        } else {
            JSONArray()
        }

        // A blank or missing "url" skips the image fetch, which leaves `imagePath` null.
        val bitmap = runBlocking { if (imgUrl.isNotBlank()) fetchBitmap(imgUrl) else null }

        val imagePath = bitmap?.let { bmp ->
            if (geocode != null && needMarked) {
                // The ring is drawn straight into the downloaded bitmap before saving, so the PNG
                // already contains it.
                val circle = projectToPixels(geocode.latitude, geocode.longitude, bbox, 318)
                val canvas = Canvas(bmp)
                val paint = Paint()
                if (isLight) {
                    paint.color = Color.argb(180, 0, 0, 0)
                } else {
                    paint.color = Color.argb(255, 255, 255, 255)
                }
                paint.strokeWidth = 1.5f
                paint.style = Paint.Style.STROKE
                paint.isAntiAlias = true
                canvas.drawCircle(circle[0], circle[1], 5f, paint)
            }
            val cw = ContextWrapper(MainApplication.context)
            val directory = cw.getDir("image", MODE_PRIVATE)
            // The name depends only on `timestamp`, so a second call with the same value
            // overwrites the earlier file.
            val file = File(directory, "$timestamp.png")
            file.outputStream().use { stream ->
                bmp.compress(Bitmap.CompressFormat.PNG, 100, stream)
            }
            file.path
        }

        // Gives null when the time string cannot be turned into a date.
        val time = parseTime(timeStr)?.format(DateTimeFormatter.ofPattern("HH:mm"))

        // Each forecast entry must be an object with a numeric "precipitation"; values keep the
        // array's order.
        val precipitation = (0 until forecasts.length()).map { i ->
            forecasts.getJSONObject(i).getDouble("precipitation")
        }

        return RadarData(time, imagePath, bbox, precipitation)
    }
}
