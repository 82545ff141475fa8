package R;

import android.os.Build;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;

public abstract class FileUtils {
   // Uses the API 26 move where available, a plain rename before that.
   public static final boolean moveFile(File file, File toFile) {
      Intrinsics.checkNotNullParameter(file, "<this>");
      Intrinsics.checkNotNullParameter(toFile, "toFile");
      // On older releases a failed rename yields false, not an exception.
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Api26Impl.INSTANCE.moveFile(file, toFile) : file.renameTo(toFile);
   }
}
