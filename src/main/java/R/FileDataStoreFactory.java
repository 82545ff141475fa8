/*
 * Turns a File into its canonical absolute path and delegates to DataStoreFactory, so different
 * spellings of one file resolve to the same path string.
 */
package R;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;

public abstract class FileDataStoreFactory {
   public static final DataStoreApi create(File file) {
      try {
         Intrinsics.checkNotNullParameter(file, "file");
         String absolutePath = file.getCanonicalFile().getAbsolutePath();
         Intrinsics.checkNotNullExpressionValue(absolutePath, "file.canonicalFile.absolutePath");
         return DataStoreFactory.create(absolutePath);
      } catch (Throwable thrown) {
         // Any failure, including an IOException from getCanonicalFile, leaves unchanged;
         // sneakyThrow throws itself, so this throw is never reached.
         throw sneakyThrow(thrown);
      }
   }

   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
