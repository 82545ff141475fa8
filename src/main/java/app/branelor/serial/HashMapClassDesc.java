/*
 * Map descriptor whose serial name is always "kotlin.collections.HashMap", over the given key and
 * value descriptors.
 */
package app.branelor.serial;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.descriptors.SerialDescriptor;

public final class HashMapClassDesc extends MapLikeDescriptor {
   public HashMapClassDesc(SerialDescriptor keyDesc, SerialDescriptor valueDesc) {
      super("kotlin.collections.HashMap", keyDesc, valueDesc, null);
      // The null checks follow super because the constructor call must come first.
      Intrinsics.checkNotNullParameter(keyDesc, "keyDesc");
      Intrinsics.checkNotNullParameter(valueDesc, "valueDesc");
   }
}
