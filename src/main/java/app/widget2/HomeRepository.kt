/*
 * Fetches one area's home weather JSON over HTTP and turns it into a HomeData for the widget.
 * fetchHomeData builds the URL from the base address, the area code and the language query, then
 * blocks on fetchJson. fetchJson does the GET on the IO dispatcher and reports transport failures
 * as a JSON object with an "exception" key. fetchHomeData checks for that key before reading the
 * "amedas", "weather", "suncalc" and "informations" sections.
 */
package app.widget2


import app.branelor.display.LocaleHelper

import org.json.JSONObject

import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.fuel.core.deserializers.StringDeserializer
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.result.Result
import kotlinx.coroutines.Dispatchers

class HomeRepository {
    private val baseUrl = "https://api.weather.example/v2/home/"

    // A failed request is turned into {"exception": "..."} instead of throwing.
    private suspend fun fetchJson(url: String): JSONObject {
        val request = url.httpGet()
        val handler = StringDeserializer(Charsets.UTF_8)

        // The request runs on the IO dispatcher; .third picks the Result out of the request,
        // response and result triple.
        return when (val result = withContext(Dispatchers.IO) {
            request.awaitResponseResult(handler)
        }.third) {

            is Result.Success -> {
                val json = result.value

                // Only transport failures reach the Failure branch, so a body that is not a JSON
                // object throws here.
                JSONObject(json)

            }

            is Result.Failure -> {
                val error = result.error

                // The "exception" key is the marker that fetchHomeData tests for.
                JSONObject(
                    mapOf("exception" to error.exception.toString())
                )
            }
        }
    }

    /**
     * Blocks the calling thread until the request finishes. A failed request gives null rather than
     * partial data, and the widget shows it as having no data.
     */
    fun fetchHomeData(areaCode: String): HomeData? {
        val json = runBlocking {
            fetchJson("$baseUrl$areaCode.json${LocaleHelper().getLanguageQuery()}")
        }
        if (json.has("exception")) return null
        // Report times carry milliseconds and an offset, so 03:00 UTC becomes "12:00" in Tokyo
        // time.
        val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").withZone(ZoneOffset.UTC)
        val reportTime = ZonedDateTime.parse(json.getJSONObject("amedas").optString("reportDateTime"), formatter).withZoneSameInstant(
            ZoneId.of("Asia/Tokyo")).toLocalDateTime().format(DateTimeFormatter.ofPattern("HH:mm"))
        // optDouble gives NaN rather than null when the temperature is absent.
        val temperature =
            json.getJSONObject("amedas").optDouble("temperature")
        // Rain is null if "precipitation" or "1hour" is missing, and NaN if only "v" is missing.
        val rain = json.getJSONObject("amedas").optJSONObject("precipitation")?.optJSONObject("1hour")?.optDouble("v")
        val weather = json.getString("weather")
        val isDaytime = json.getJSONObject("suncalc").optBoolean("isDaytime")
        val informations = json.getJSONArray("informations")
        var warnings : List<String> = listOf()

        // Only the first entry typed "weatherWarning" is read, and with no match the warning list
        // stays empty.
        val warningIndex = (0 until informations.length())
            .firstOrNull { informations.getJSONObject(it).getString("type") == "weatherWarning" }
        if (warningIndex != null) {
            val kinds = informations.getJSONObject(warningIndex).getJSONArray("kind")
            warnings = List(kinds.length()) {
                // Each code goes through toString, so numeric codes are stored as text.
                kinds.getJSONObject(it).get("code").toString()
            }
            }
        return HomeData(json.getString("name"), reportTime, temperature, rain, weather, isDaytime, warnings)
        }
    }
