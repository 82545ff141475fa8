/*
 * Store base extended with one suspending readData call.
 */
package R;

import kotlin.coroutines.Continuation;

public interface ReadableStore extends StoreBase {
   Object readData(Continuation continuation);
}
