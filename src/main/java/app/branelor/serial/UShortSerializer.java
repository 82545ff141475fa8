/*
 * Kotlin serializer for the serial name "kotlin.UShort", declared as an inline class over the
 * built-in Short serializer; values travel as one short through encodeInline and decodeInline with
 * that descriptor, wrapped and unwrapped by c6.z_2 calls.
 */
package app.branelor.serial;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.ShortCompanionObject;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.builtins.BuiltinSerializersKt;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;

public final class UShortSerializer implements KSerializer {
   public static final UShortSerializer instance = new UShortSerializer();
   /**
    * Built after instance; the constructor never reads it, so that order does no harm.
    */
   private static final SerialDescriptor descriptor = InlineClassDescriptorsKt.inlineClassDescriptor("kotlin.UShort", BuiltinSerializersKt.serializer(ShortCompanionObject.INSTANCE));
   private UShortSerializer() {
   }

   @Override
   public SerialDescriptor getDescriptor() {
      return descriptor;
   }

   @Override
   public Object deserialize(Decoder decoder) {
      return c6.z_2.e(this.readShort(decoder));
   }

   @Override
   public void serialize(Encoder encoder, Object value) {
      // The value must be a c6.z_2, otherwise the cast throws ClassCastException.
      writeShort(encoder, ((c6.z_2) value).l());
   }

   public short readShort(Decoder decoder) {
      Intrinsics.checkNotNullParameter(decoder, "decoder");
      return c6.z_2.g(decoder.decodeInline(this.getDescriptor()).decodeShort());
   }

   public void writeShort(Encoder encoder, short value) {
      Intrinsics.checkNotNullParameter(encoder, "encoder");
      encoder.encodeInline(this.getDescriptor()).encodeShort(value);
   }
}
