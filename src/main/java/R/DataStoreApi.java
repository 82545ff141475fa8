/*
 * Store operations: a data accessor plus suspending write, read, clear and edit calls, each
 * finished through its Continuation argument.
 */
package R;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

public interface DataStoreApi {
   D6.b_2 getData();

   Object writeData(p6.l_2 transformer, Continuation continuation);

   Object readData(Continuation continuation);

   Object clearData(Continuation continuation);

   Object edit(Function2 transform, Continuation continuation);
}
