/*
 * Readable store that can also migrate current data, as a suspending call.
 */
package R;

import kotlin.coroutines.Continuation;

public interface DataMigrator extends ReadableStore {
   Object migrate(Object currentData, Continuation continuation);
}
