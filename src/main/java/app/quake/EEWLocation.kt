package app.quake

data class EEWLocation(
    val latitude: Double,
    val longitude: Double,
    val altitude: Double? = null,
) {

    // Bounding box of the area covered by the map data.
    fun isInJapan(): Boolean {
        // Bounds are inclusive and match the grid that MapTileReader samples.
        return latitude >= 20.0 && latitude <= 48.0 &&
                longitude >= 118.0 && longitude <= 150.0
    }

    // Applies a linear correction to latitude and longitude; altitude is kept.
    fun convertDatum(): EEWLocation {
        val lat0 = latitude
        val long0 = longitude
        // Both results read the original pair; e.g. (35, 135) becomes about (34.9968, 135.0028).
        val lat1 = 1.000106961 * lat0 - 0.000017467 * long0 - 0.004602017
        val long1 = 0.000046047 * lat0 + 1.000083049 * long0 - 0.010041046
        return EEWLocation(lat1, long1, altitude)
    }
}
