/*
 * Three suspending migration steps: a check whether current data should migrate, the migration
 * itself, and cleanup.
 */
package R;

import kotlin.coroutines.Continuation;

public interface MigrationHandler {
   Object shouldMigrate(Object currentData, Continuation continuation);

   Object migrateData(Object currentData, Continuation continuation);

   Object cleanUp(Continuation continuation);
}
