/*
 * Samples a map-tile value for a location after datum conversion, returning null outside Japan;
 * the tile reader is only built on first use.
 */
package app.quake

import android.content.Context

class EewCalculator(context: Context) {
    private val appContext = context.applicationContext
    private val calculator by lazy {
        MapTileReader(appContext)
    }

    fun epicentralDistance(location: EEWLocation): Double? {
        if (!location.isInJapan()) return null

        val datum = location.convertDatum()
        val value = calculator.sampleIntensity(datum.latitude, datum.longitude).toDouble()
        // A zero sample maps to the fixed 1.762; any other sample is divided by 1000, so 1500
        // gives 1.5.
        return if (value == 0.0) 1.762 else value / 1000.0
    }

    companion object
}
