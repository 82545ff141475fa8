/*
 * One suspending call that updates data through a transform function.
 */
package R;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

public interface Updater {
   Object update(Function2 transform, Continuation continuation);
}
