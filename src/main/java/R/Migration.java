/*
 * Suspending handler given a CorruptionException; DataStoreBuilder installs it as the store's
 * corruption handler.
 */
package R;

import kotlin.coroutines.Continuation;

public interface Migration {
   Object migrate(CorruptionException currentData, Continuation continuation);
}
