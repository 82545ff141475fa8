package weather2

import kotlinx.datetime.LocalDateTime
import kotlinx.serialization.Serializable

/** The weather of an area, as WeatherApi loads it for the weather widget. */
@Serializable
data class WeatherData(
    val area: String,
    val sunrise: LocalDateTime,
    val sunset: LocalDateTime,
    val daytime: Boolean,
    val weatherEmojiCode: String?,
    val weatherDescription: String?,
    val weatherMaximumTemperature: Int,
    val weatherMinimumTemperature: Int,
    val weatherRefreshDate: WeatherApi.WeatherRefreshDate,
)
