/*
 * Exception holding the throwable that ended a read, passing Integer.MAX_VALUE as the step where
 * ReadException passes a caller-given step.
 */
package R;

import kotlin.jvm.internal.Intrinsics;

public final class FinalReadException extends StoreException {
   private final Throwable finalException;

   public FinalReadException(Throwable finalException) {
      super(Integer.MAX_VALUE, null);
      Intrinsics.checkNotNullParameter(finalException, "finalException");
      this.finalException = finalException;
   }

   public final Throwable getFinalException() {
      return this.finalException;
   }
}
