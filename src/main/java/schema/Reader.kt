package schema

import com.google.flatbuffers.Struct
import com.google.flatbuffers.Table
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Base of the FlatBuffers table readers: fields are looked up by their slot in the schema. */
abstract class Reader : Table() {
  internal fun attach(position: Int, buffer: ByteBuffer) = apply { __reset(position, buffer) }

  /** Position of the field in the buffer, or 0 when the field is absent. */
  protected fun field(slot: Int): Int = __offset(4 + 2 * slot).let { if (it == 0) 0 else it + bb_pos }

  protected fun byteAt(slot: Int): Byte = field(slot).let { if (it == 0) 0 else bb.get(it) }

  protected fun intAt(slot: Int): Int = field(slot).let { if (it == 0) 0 else bb.getInt(it) }

  protected fun doubleAt(slot: Int): Double = field(slot).let { if (it == 0) 0.0 else bb.getDouble(it) }

  protected fun boolAt(slot: Int): Boolean = byteAt(slot).toInt() != 0

  protected fun stringAt(slot: Int): String? = field(slot).let { if (it == 0) null else __string(it) }

  protected fun <T : Reader> tableAt(slot: Int, reader: T): T? {
    val position = field(slot)
    return if (position == 0) null else reader.also { it.attach(__indirect(position), bb) }
  }

  protected fun <T : StructReader> structAt(slot: Int, reader: T): T? {
    val position = field(slot)
    return if (position == 0) null else reader.also { it.attach(position, bb) }
  }

  protected fun vectorLength(slot: Int): Int = field(slot).let { if (it == 0) 0 else __vector_len(it - bb_pos) }

  /** Position of element [index] of a vector whose elements take [size] bytes. */
  protected fun element(slot: Int, index: Int, size: Int): Int = __vector(field(slot) - bb_pos) + index * size

  protected fun <T : Reader> tableElement(slot: Int, index: Int, reader: T): T? =
      if (field(slot) == 0) null else reader.also { it.attach(__indirect(element(slot, index, 4)), bb) }

  companion object {
    internal fun <T : Reader> root(buffer: ByteBuffer, reader: T): T {
      buffer.order(ByteOrder.LITTLE_ENDIAN)
      return reader.also { it.attach(buffer.getInt(buffer.position()) + buffer.position(), buffer) }
    }
  }
}

/** Base of the FlatBuffers struct readers: fields sit at fixed offsets. */
abstract class StructReader : Struct() {
  internal fun attach(position: Int, buffer: ByteBuffer) = apply { __reset(position, buffer) }

  protected fun doubleAt(offset: Int): Double = bb.getDouble(bb_pos + offset)

  protected fun byteAt(offset: Int): Byte = bb.get(bb_pos + offset)
}
