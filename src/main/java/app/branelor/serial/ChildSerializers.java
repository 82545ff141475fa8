/*
 * Serializer interface that also reports its child and type-parameter serializers as arrays.
 */
package app.branelor.serial;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.KSerializer;

public interface ChildSerializers extends KSerializer {
   KSerializer[] childSerializers();

   KSerializer[] typeParameterSerializers();

   // Default body that implementations delegate to.
   public abstract static class DefaultImpls {
      public static KSerializer[] childSerializers(ChildSerializers self) {
         Intrinsics.checkNotNullParameter(self, "this");
         // The default reports no children by returning the same static empty array on every call.
         return InternalSerializers.EMPTY_SERIALIZER_ARRAY;
      }
   }
}
