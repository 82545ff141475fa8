package app.ixbetia

/** The areas forecast at one seismic intensity (tenths, 0 to 255). */
data class IntensityGroup(val intensity: Int, val areas: List<String>)
