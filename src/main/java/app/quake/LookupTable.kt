/*
 * Parses a JSON travel-time table from a raw resource into rows grouped by integer depth; get
 * builds one shared instance under a lock, so the file is read once per process.
 */
package app.quake

import android.content.Context

import org.json.JSONObject

import app.branelor.R

class LookupTable private constructor(context: Context) {
    val depthsKm: List<Int>
    val rowsByDepth: Map<Int, List<TravelTimeRow>>

    init {
        val json = context.resources.openRawResource(R.raw.travel_time_table).bufferedReader().use { it.readText() }
        val root = JSONObject(json)
        // Keys are depth strings parsed to Int and sorted ascending; a non-numeric key makes toInt
        // throw.
        depthsKm = root.keys().asSequence()
            .map(String::toInt)
            .sorted()
            .toList()

        rowsByDepth = depthsKm.associateWith { depth ->
            val rows = root.getJSONArray(depth.toString())
            List(rows.length()) { index ->
                val row = rows.getJSONArray(index)
                TravelTimeRow(row.getDouble(2), row.getDouble(0), row.getDouble(1))
            }
        }
    }

    companion object {
        @Volatile
        private var INSTANCE: LookupTable? = null

        fun get(context: Context): LookupTable = INSTANCE ?: synchronized(this) {
            // Rechecked inside the lock so racing first callers parse the file only once.
            INSTANCE ?: LookupTable(context.applicationContext).also { INSTANCE = it }
        }
    }
}
