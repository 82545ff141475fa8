package app.quake

/** A column (x) and row (y) on MapTileReader's grid, or a tile's position among the tiles. */
internal data class GridIndex(val x: Int, val y: Int)
