/*
 * The root table of the realtime feed and its nested readers. parse sets the buffer to
 * little-endian and follows the root offset at the buffer's position. From there quake(i) and
 * realtime hand out table readers, with Coordinate as a fixed-layout struct.
 */
package schema

import java.nio.ByteBuffer

/** Reader of the realtime feed's root table (ixbetia.fbs). */
class IxbetiaRoot : Reader() {
  val realtime: Realtime? get() = tableAt(0, Realtime())
  val quakeCount: Int get() = vectorLength(1)

  /**
   * Keep index below quakeCount; a missing quake vector gives null.
   */
  fun quake(index: Int): EarthquakeReport? = tableElement(1, index, EarthquakeReport())

  companion object {
    fun parse(buffer: ByteBuffer): IxbetiaRoot = root(buffer, IxbetiaRoot())
  }
}

class Realtime : Reader() {
  val datetime: Int get() = intAt(0)
  val siteConfig: String? get() = stringAt(1)
  val count: Int get() = vectorLength(2)

  fun value(index: Int): Int = bb.getInt(element(2, index, 4))
}

/**
 * Two doubles side by side: latitude at byte 0 and longitude at byte 8.
 */
class Coordinate : StructReader() {
  val latitude: Double get() = doubleAt(0)
  val longitude: Double get() = doubleAt(8)
}

/** The seismic intensity grid of the observation sites, as parallel vectors. */
class ObservationGrid : Reader() {
  /**
   * The count comes from the first vector alone. Index i reads position i of each of the five
   * parallel vectors, so all of them must be at least this long.
   */
  val count: Int get() = vectorLength(0)

  fun latitudeDegree(index: Int): Byte = bb.get(element(0, index, 1))
  fun latitudeFraction(index: Int): Short = bb.getShort(element(1, index, 2))
  fun longitudeDegree(index: Int): Byte = bb.get(element(2, index, 1))
  fun longitudeFraction(index: Int): Short = bb.getShort(element(3, index, 2))
  fun intensity(index: Int): Byte = bb.get(element(4, index, 1))
}
