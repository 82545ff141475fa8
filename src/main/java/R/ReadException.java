/*
 * Exception wrapping a read failure with the caller's step number, which is passed up to
 * StoreException.
 */
package R;

import kotlin.jvm.internal.Intrinsics;

public final class ReadException extends StoreException {
   private final Throwable readException;

   public ReadException(Throwable readException, int step) {
      super(step, null);
      Intrinsics.checkNotNullParameter(readException, "readException");
      this.readException = readException;
   }

   public final Throwable getReadException() {
      return this.readException;
   }
}
