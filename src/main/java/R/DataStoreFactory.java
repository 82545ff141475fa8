/*
 * Static factory turning a file path string into a FileDataStoreApi, handed back as a
 * DataStoreApi.
 */
package R;

import kotlin.jvm.internal.Intrinsics;

public abstract class DataStoreFactory {
   public static final DataStoreApi create(String filePath) {
      Intrinsics.checkNotNullParameter(filePath, "filePath");
      return (DataStoreApi)(new FileDataStoreApi(filePath));
   }
}
