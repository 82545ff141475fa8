/*
 * Maps the failure side of a Result and leaves a success value as it is.
 */
package result;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public abstract class ResultKt {
   public static final Result mapError(Result $this$mapError, Function1 transform) {
      Intrinsics.checkNotNullParameter($this$mapError, "$this$mapError");
      Intrinsics.checkNotNullParameter(transform, "transform");
      Result mapped;
      if ($this$mapError instanceof Result.Success) {
         // The success value is rewrapped unchanged, and transform is not called.
         mapped = new Result.Success(((Result.Success)$this$mapError).getValue());
      } else {
         if (!($this$mapError instanceof Result.Failure)) {
            throw new NoWhenBranchMatchedException();
         }

         // The transform's return value is cast to Exception, so it must return an Exception
         // subtype or a ClassCastException follows.
         mapped = new Result.Failure((Exception)transform.invoke(((Result.Failure)$this$mapError).getException()));
      }

      return mapped;
   }
}
