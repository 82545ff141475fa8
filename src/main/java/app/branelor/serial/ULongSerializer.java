/*
 * Kotlin serializer for the serial name "kotlin.ULong", declared as an inline class over the
 * built-in Long serializer; values travel as one long through encodeInline and decodeInline with
 * that descriptor, wrapped and unwrapped by c6.x_2 calls.
 */
package app.branelor.serial;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.LongCompanionObject;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.builtins.BuiltinSerializersKt;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;

public final class ULongSerializer implements KSerializer {
   public static final ULongSerializer instance = new ULongSerializer();
   /**
    * Built after instance; the constructor never reads it, so that order does no harm.
    */
   private static final SerialDescriptor descriptor = InlineClassDescriptorsKt.inlineClassDescriptor("kotlin.ULong", BuiltinSerializersKt.serializer(LongCompanionObject.INSTANCE));
   private ULongSerializer() {
   }

   @Override
   public SerialDescriptor getDescriptor() {
      return descriptor;
   }

   @Override
   public Object deserialize(Decoder decoder) {
      return c6.x_2.e(this.readLong(decoder));
   }

   @Override
   public void serialize(Encoder encoder, Object value) {
      // The value must be a c6.x_2, otherwise the cast throws ClassCastException.
      writeLong(encoder, ((c6.x_2) value).l());
   }

   public long readLong(Decoder decoder) {
      Intrinsics.checkNotNullParameter(decoder, "decoder");
      return c6.x_2.g(decoder.decodeInline(this.getDescriptor()).decodeLong());
   }

   public void writeLong(Encoder encoder, long value) {
      Intrinsics.checkNotNullParameter(encoder, "encoder");
      encoder.encodeInline(this.getDescriptor()).encodeLong(value);
   }
}
