/*
 * Fetches a weather document for an area code over HTTP and turns it into WeatherData, with sun
 * times shown in the Tokyo zone. loadWeather blocks on the suspending fetchJson, which runs the
 * request on the IO dispatcher and reports a failure as a JSON object with an "exception" key.
 * RefreshDateCalculator then uses the sunrise and sunset strings to pick the next reload slot and
 * an optional render time at the next sun event, returned together as the serializable
 * WeatherRefreshDate.
 */
package weather2

import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.fuel.core.deserializers.StringDeserializer
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.result.Result
import app.branelor.display.LocaleHelper
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.json.JSONObject

class WeatherApi {
    private val baseUrl = "https://api.weather.example/v1/weather/"

    // A failed request yields a JSON object holding only the "exception" text.
    private suspend fun fetchJson(url: String): JSONObject {
        val request = url.httpGet()
        // Fuel's awaitResponseResult returns a request, response and result triple; third keeps
        // only the Result.
        val result = withContext(Dispatchers.IO) {
            request.awaitResponseResult(StringDeserializer(Charsets.UTF_8))
        }.third
        // On success the body must be JSON object text, or the JSONObject constructor throws.
        return when (result) {
            is Result.Success -> JSONObject(result.value)
            is Result.Failure -> JSONObject(mapOf("exception" to result.error.exception.toString()))
        }
    }

    /**
     * runBlocking holds the calling thread until the fetch ends, so this must not be called where
     * blocking is forbidden.
     */
    fun loadWeather(areaCode: String): WeatherData? {
        val docs = runBlocking {
            // For area code "X" the URL is baseUrl followed by "X.json" and whatever
            // getLanguageQuery returns.
            fetchJson("$baseUrl$areaCode.json${LocaleHelper().getLanguageQuery()}")
        }
        // A failed request gives null, which the widget shows as having no data.
        if (docs.has("exception")) return null
        // getString and getJSONObject throw on a missing key, while the opt getters fall back to
        // false, 0 or null.
        val timeZone = TimeZone.of("Asia/Tokyo")
        // The weather code and description come from the first entry of the "Weather" array, field
        // "valueOf_"; a missing step in that chain yields null through the safe calls.
        return WeatherData(
            area = docs.getString("name"),
            sunrise = Instant.parse(docs.getJSONObject("suncalc").optString("sunrise")).toLocalDateTime(timeZone),
            sunset = Instant.parse(docs.getJSONObject("suncalc").optString("sunset")).toLocalDateTime(timeZone),
            daytime = docs.getJSONObject("suncalc").optBoolean("isDaytime"),
            weatherEmojiCode = docs.getJSONObject("weatherForecastPref").optJSONArray("Weather")?.optJSONObject(0)?.optJSONObject("WeatherCode")?.optString("valueOf_"),
            weatherDescription = docs.getJSONObject("weatherForecastPref").optJSONArray("Weather")?.optJSONObject(0)?.optJSONObject("Weather")?.optString("valueOf_"),
            weatherMaximumTemperature = docs.getJSONObject("weatherForecastTemperature").optInt("todayHigh"),
            weatherMinimumTemperature = docs.getJSONObject("weatherForecastTemperature").optInt("todayLow"),
            weatherRefreshDate = RefreshDateCalculator().calculate(docs.getJSONObject("suncalc").optString("sunrise"), docs.getJSONObject("suncalc").optString("sunset"))
        )
    }

    private class RefreshDateCalculator {
        /**
         * Uses the same zone as loadWeather, so every LocalDateTime compared here is Tokyo wall
         * time.
         */
        private val timeZone = TimeZone.of("Asia/Tokyo")

        // Next sun event after now: today's sunrise, today's sunset, or tomorrow's sunrise.
        private fun pickEarlierTime(now: LocalDateTime, sunriseStr: String?, sunsetStr: String?): LocalDateTime? {
            // Without both strings there is no render time at all.
            if (sunriseStr == null || sunsetStr == null) return null

            val sunrise = Instant.parse(sunriseStr).toLocalDateTime(timeZone)
            val sunset = Instant.parse(sunsetStr).toLocalDateTime(timeZone)

            return when {
                // With sunrise 05:00 and sunset 18:30, now 12:00 gives 18:30, and now 20:00 gives
                // today's sunrise moved one day forward, 05:00 tomorrow.
                now < sunrise -> sunrise
                now < sunset -> sunset
                else -> sunrise.toInstant(timeZone).plus(1, DateTimeUnit.DAY, timeZone).toLocalDateTime(timeZone)
            }
        }

        // First of today's 5, 11 and 17 o'clock slots or tomorrow's 5 o'clock slot that lies after now,
        // each at the same random minute.
        private fun nextRefreshTime(now: LocalDateTime): LocalDateTime {
            // One inclusive draw per call, shared by all four slots.
            val randomMinute = (1..15).random()

            // The calendar reads the date in Tokyo, the zone of now.
            val calendar = Calendar.getInstance(java.util.TimeZone.getTimeZone("Asia/Tokyo"))
            // Calendar.MONTH counts from 0 while LocalDateTime counts from 1, hence the +1. With
            // minute 7, now 11:03 keeps 11:07 first, and now 11:10 makes 17:07 first; filter keeps
            // the slots in order.
            val refreshTime = listOf(
                LocalDateTime(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), 5, randomMinute, 0, 0),
                LocalDateTime(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), 11, randomMinute, 0, 0),
                LocalDateTime(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), 17, randomMinute, 0, 0),
                LocalDateTime(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), 5, randomMinute, 0, 0).toInstant(timeZone).plus(1, DateTimeUnit.DAY, timeZone).toLocalDateTime(timeZone)
            ).filter { it > now }

            // The last slot is a day later, so the list is never empty.
            return refreshTime[0]
        }

        fun calculate(sunriseStr: String?, sunsetStr: String?): WeatherRefreshDate {
            // now is read once and shared by both steps, so they judge against the same moment.
            val now = Clock.System.now().toLocalDateTime(timeZone)
            val reloadTime = nextRefreshTime(now)

            // Declared var because the check below may clear it.
            var renderTime = pickEarlierTime(now, sunriseStr, sunsetStr)

            // The render time is dropped when the reload happens anyway by then.
            if (renderTime != null) {
                val renderTimeStart = renderTime.toInstant(timeZone)
                // The render window ends 10 minutes after the sun event.
                val renderTimeEnd = renderTimeStart.plus(10, DateTimeUnit.MINUTE, timeZone).toLocalDateTime(timeZone)

                // Drops the render time when the reload comes before it or at most 5 minutes
                // after it: render 17:40, reload 17:45 gives 17:50 <= 17:50.
                if (reloadTime.toInstant(timeZone).plus(5, DateTimeUnit.MINUTE, timeZone)
                    .compareTo(renderTimeEnd.toInstant(timeZone)) <= 0) {
                    renderTime = null
                }
            }

            // reloadval is always set; renderval is null when the sun times are missing or the
            // reload comes close enough.
            return WeatherRefreshDate(renderTime, reloadTime)
        }
    }

    /**
     * SerialName makes kotlinx.serialization write the given string as the type name instead of
     * this class's qualified name.
     */
    @Serializable
    @SerialName("app.branelor.widget.weather.WeatherAPI.WeatherRefreshDate")
    data class WeatherRefreshDate(
        val renderval: LocalDateTime?,
        val reloadval: LocalDateTime
    )
}
