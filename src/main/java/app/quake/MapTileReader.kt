/*
 * Samples per-location values from raster images covering latitude 20–48 and longitude 118–150,
 * each value held in a pixel's color channels. A latitude/longitude is mapped to a 2560×3360
 * reference grid, and then to a tile and a pixel within that tile. Intensity tiles come from
 * assets and are kept in a small LRU cache shared by all instances. The other two lookups decode
 * their image on every call. sampleIntensity and sampleCategory return 0 for points outside the
 * grid.
 */
package app.quake

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import kotlin.math.ceil
import kotlin.math.floor
import app.branelor.R

class MapTileReader(context: Context) {
    private val appContext = context.applicationContext

    private fun toGridIndex(lat: Double, lon: Double): GridIndex {
        // Gives 80 cells per degree of longitude and 120 per degree of latitude, with rows counted
        // down from 48°N; e.g. 35°N 139°E gives x=1680, y=1560.
        val baseX = floor((lon - 118.0) / 32.0 * 2560).toInt()
        val baseY = ceil((48.0 - lat) / 28.0 * 3360).toInt()
        return GridIndex(baseX, baseY)
    }

    private fun toTileAndOffset(lat: Double, lon: Double): Pair<GridIndex, GridIndex> {
        val createScale = 4.0
        val createWidth = (2560 * createScale).toInt()
        val createHeight = (3360 * createScale).toInt()
        val createChunkWidth = 2560
        val createChunkHeight = 3360
        val createCol = floor((lon - 118.0) / 32.0 * createWidth).toInt()
        val createRow = ceil((48.0 - lat) / 28.0 * createHeight).toInt()
        // Uses a four-times finer 10240×13440 grid cut into 2560×3360 chunks; floorDiv/floorMod
        // keep the pixel offset in range even for negative cells. E.g. 35°N 139°E: cell 6720,6240
        // gives chunk 2,1 and pixel 1600,2880.
        val chunkCol = Math.floorDiv(createCol, createChunkWidth)
        val chunkRow = Math.floorDiv(createRow, createChunkHeight)
        val pixelCol = Math.floorMod(createCol, createChunkWidth)
        val pixelRow = Math.floorMod(createRow, createChunkHeight)
        return GridIndex(chunkCol, chunkRow) to GridIndex(pixelCol, pixelRow)
    }

    private fun loadTile(gridIndex: GridIndex): Bitmap? {
        // The cache key is the file name; a failed decode is not cached, so it is retried on the
        // next call.
        val fileName = "ampvel_rgb_${gridIndex.x}_${gridIndex.y}"
        val cached = bitmapCache.get(fileName)
        if (cached != null) return cached

        val options = BitmapFactory.Options().apply {
            inScaled = false
        }
        val bitmap = runCatching {
            appContext.assets.open("ampvel/$fileName.png").use { input ->
                BitmapFactory.decodeStream(input, null, options)
            }
        }.getOrNull() ?: return null

        bitmapCache.put(fileName, bitmap)
        return bitmap
    }

    private fun loadAssetBitmap(assetPath: String): Bitmap? {
        val options = BitmapFactory.Options().apply {
            inScaled = false
        }
        return runCatching {
            appContext.assets.open(assetPath).use { input ->
                BitmapFactory.decodeStream(input, null, options)
            }
        }.getOrNull()
    }

    fun sampleIntensity(lat: Double, lon: Double): Int {
        val (x, y) = toGridIndex(lat, lon)
        if (x !in 0 until PREF_WIDTH || y !in 0 until PREF_HEIGHT) return 0

        // Tiles are 640×840, so the example x=1680, y=1560 reads tile 2_1 at pixel 400,720.
        val chunkCol = x / TILE_WIDTH
        val chunkRow = y / TILE_HEIGHT
        val tile = loadTile(GridIndex(chunkCol, chunkRow)) ?: return 0
        val localX = x % TILE_WIDTH
        val localY = y % TILE_HEIGHT
        val waveColor = tile.getPixel(localX, localY)

        // Value is stored with the green channel as high byte and the blue channel as low byte.
        var gain = 0
        gain += (waveColor and 0xFF)
        gain += ((waveColor shr 8) and 0xFF) * 256
        return gain
    }

    fun getAvs30Value(lat: Double, lon: Double): Int? {
        val (tile, offset) = toTileAndOffset(lat, lon)
        val assetName = "avs30_v4/avs30_v4_log_${tile.x}_${tile.y}.png"
        val bitmap = loadAssetBitmap(assetName) ?: return null
        val pixel = bitmap.getPixel(offset.x, offset.y)
        val rawValue = (pixel shr 8) and 0xFF

        // A green value of 1 marks a cell without data.
        if (rawValue == 1) return null
        // E.g. green 50 gives 240.
        return rawValue + 190
    }

    fun sampleCategory(lat: Double, lon: Double): Int? {
        val options = BitmapFactory.Options().apply {
            inScaled = false
        }
        // Decoded on every call, before the bounds check.
        val bitmap = BitmapFactory.decodeResource(appContext.resources, R.raw.category_grid, options)

        val (x, y) = toGridIndex(lat, lon)
        if (x !in 0 until PREF_WIDTH || y !in 0 until PREF_HEIGHT) return 0

        val pixel = bitmap.getPixel(x, y)
        val rawValue = (pixel shr 8) and 0xFF

        // E.g. green 10 gives 160; an out-of-grid point and green 1 both return 0.
        return when (rawValue) {
            0 -> null
            1 -> 0
            else -> rawValue + 150
        }
    }

    companion object {
        private const val TILE_WIDTH = 2560 / 4
        private const val TILE_HEIGHT = 3360 / 4
        private const val PREF_WIDTH = 2560
        private const val PREF_HEIGHT = 3360
        /**
         * Holds at most four tiles, counted by entry.
         */
        private val bitmapCache = LruCache<String, Bitmap>(4)
    }
}
