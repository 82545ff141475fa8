package widgetupdate

import app.radar.RadarData
import app.widget2.HomeData
import kotlinx.serialization.Serializable

/** What the wide home widget shows: the area's home data and its radar. */
@Serializable
data class HomeWideData(val home: HomeData, val radar: RadarData)
