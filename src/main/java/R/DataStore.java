/*
 * Store contract: read data through getData, and change it with a suspending transform.
 */
package R;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

public interface DataStore {
   D6.b_2 getData();

   Object updateData(Function2 transform, Continuation continuation);
}
