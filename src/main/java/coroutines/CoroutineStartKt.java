/*
 * Starts a coroutine through its interceptor. If starting throws, it resumes the completion
 * continuation with that failure and then rethrows it to the caller.
 */
package coroutines;

import F6.i_2;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function2;

public abstract class CoroutineStartKt {
   // Resumes the completion with the failure, then rethrows it to the caller.
   private static final void failCoroutine(Continuation $this$failCoroutine, Throwable e) {
      Result.Companion companion = Result.Companion;
      $this$failCoroutine.resumeWith(ResultKt.createFailure(e));
      // sneakyThrow never returns; the outer throw only tells the compiler that control ends here.
      throw sneakyThrow(e);
   }

   public static final void startWithFallback(Continuation $this$startWithFallback, Continuation completion) {
      Continuation receiver$iv = $this$startWithFallback;

      try {
         // Catching Throwable means errors as well as exceptions reach failCoroutine.
         i_2.b(IntrinsicsKt.intercepted(receiver$iv), Unit.INSTANCE);
      } catch (Throwable e) {
         failCoroutine(completion, e);
      }

   }

   public static final void startWithArgs(Function2 $this$startWithArgs, Object receiver, Continuation completion) {
      Function2 receiver$iv = $this$startWithArgs;

      try {
         // createCoroutineUnintercepted wraps the function with its receiver and the completion,
         // and intercepted applies the context's ContinuationInterceptor before i_2.b receives it.
         i_2.b(IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(receiver$iv, receiver, completion)), Unit.INSTANCE);
      } catch (Throwable e) {
         failCoroutine(completion, e);
      }

   }

   // Throws a checked throwable without declaring it.
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
