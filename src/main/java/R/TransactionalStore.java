/*
 * Store base exposing its DataStoreApi storage, a transforming update and a block run as a
 * transaction.
 */
package R;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

public interface TransactionalStore extends StoreBase {
   DataStoreApi getStorage();

   Object updateData(Function2 transform, Continuation continuation);

   Object runTransaction(p6.p_2 block, Continuation continuation);
}
