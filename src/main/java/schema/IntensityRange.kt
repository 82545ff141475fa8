package schema

/** The range of the maximum seismic intensity of a report. */
class IntensityRange : StructReader() {
  val from: Byte get() = byteAt(0)
  val to: Byte get() = byteAt(1)
}
