/*
 * Typed readers for one earthquake report and its intensity regions, built on Reader's slot
 * lookups. An absent scalar reads as 0 or false and an absent string, struct or table reads as
 * null. Each struct or table getter attaches a fresh reader at each call. Vector getters return
 * the element count, and indexed reads take the element offset from Reader.element.
 */
package schema

/** Reader of one earthquake report of the realtime feed (ixbetia.fbs). */
class EarthquakeReport : Reader() {
  val eventId: String? get() = stringAt(0)
  val serial: Byte get() = byteAt(1)
  val reportDateTime: Int get() = intAt(2)
  val originDateTime: Int get() = intAt(3)
  val isWarning: Boolean get() = boolAt(4)
  val isCancel: Boolean get() = boolAt(5)
  val isPlum: Boolean get() = boolAt(6)
  val isLast: Boolean get() = boolAt(7)
  /**
   * A new Coordinate is attached on each read, so two reads give two separate readers over the
   * same bytes.
   */
  val epicenter: Coordinate? get() = structAt(8, Coordinate())
  val epicenterName: String? get() = stringAt(9)
  val epicenterNameEn: String? get() = stringAt(10)
  val magnitude: Double get() = doubleAt(11)
  val depth: Int get() = intAt(12)
  val maxIntensity: IntensityRange? get() = structAt(13, IntensityRange())
  val warningAreaCount: Int get() = vectorLength(14)
  val intensityRegionCount: Int get() = vectorLength(15)
  val observationGrid: ObservationGrid? get() = tableAt(16, ObservationGrid())

  /**
   * Elements are 4-byte ints, so index 2 is read 8 bytes past the vector's start. Callers keep
   * index below warningAreaCount, since the read is not checked against it.
   */
  fun warningAreaCode(index: Int): Int = bb.getInt(element(14, index, 4))

  /**
   * Null only when slot 15 is absent; otherwise the reader is attached at the offset stored in the
   * element.
   */
  fun intensityRegion(index: Int): IntensityRegion? = tableElement(15, index, IntensityRegion())
}

class IntensityRegion : Reader() {
  val intensity: Byte get() = byteAt(0)
  val areaCount: Int get() = vectorLength(1)

  fun areaCode(index: Int): Int = bb.getInt(element(1, index, 4))
}
