/*
 * Assembles a DataStoreImpl from storage, a corruption handler, the migration list and a scope,
 * through one shared builder made in the static initializer.
 */
package R;

import A6.L_2;

import app.datastore.ProduceNewDataHandler;
import app.datastore.RethrowingHandler;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class DataStoreBuilder {
   public static final DataStoreBuilder instance;

   private DataStoreBuilder() {

   }

   public final DataStore create(Storage storage, ProduceNewDataHandler produceNewData, List migrations, L_2 scope) {
      Intrinsics.checkNotNullParameter(storage, "storage");
      Intrinsics.checkNotNullParameter(migrations, "migrations");
      Intrinsics.checkNotNullParameter(scope, "scope");
      Migration corruptionHandler;
      // Only produceNewData may be null; a RethrowingHandler replaces it, so the store never gets
      // a null handler.
      if (produceNewData != null) {
         corruptionHandler = (Migration)produceNewData;
      } else {
         corruptionHandler = new RethrowingHandler();
      }

      List migrationList = d6.n_2.b(ListUtils.INSTANCE.copyOf(migrations));
      return new DataStoreImpl(storage, migrationList, corruptionHandler, scope);
   }

   static {
      DataStoreBuilder builder = new DataStoreBuilder();
      instance = builder;
   }
}
