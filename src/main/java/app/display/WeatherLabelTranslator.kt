package app.display

/** The weather names of the home data, in the app's language. */
class WeatherLabelTranslator {
  private val english = mapOf(
      "晴れ" to "Sunny", "くもり" to "Cloudy", "雨" to "Rain", "雨または雪" to "Rain or snow", "雪" to "Snow")

  /** Japanese keeps the name; other languages get English. An unknown name is kept. */
  fun translate(name: String?, language: String): String? =
      if (language == "ja") name else english[name] ?: name
}
