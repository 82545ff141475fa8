package config

import java.nio.ByteBuffer
import schema.ObservationGrid
import schema.Reader

/** Reader of the observation-site configuration's root table (config.fbs). */
class ConfigRoot : Reader() {
  val id: String? get() = stringAt(0)
  val grid: ObservationGrid? get() = tableAt(1, ObservationGrid())

  companion object {
    fun parse(buffer: ByteBuffer): ConfigRoot = root(buffer, ConfigRoot())
  }
}
