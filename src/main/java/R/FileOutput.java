/*
 * Adapter that hands each write overload and flush straight to one FileOutputStream, leaving the
 * closing of that stream to whoever created it.
 */
package R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import kotlin.jvm.internal.Intrinsics;

// Writes through to the file stream but ignores close().
public final class FileOutput extends OutputStream {
   private final FileOutputStream fileOutputStream;

   public FileOutput(FileOutputStream fileOutputStream) {
      super();
      Intrinsics.checkNotNullParameter(fileOutputStream, "fileOutputStream");
      this.fileOutputStream = fileOutputStream;
   }

   @Override
   public void write(int b) throws IOException {
      this.fileOutputStream.write(b);
   }

   @Override
   public void write(byte[] b) throws IOException {
      Intrinsics.checkNotNullParameter(b, "b");
      this.fileOutputStream.write(b);
   }

   @Override
   public void write(byte[] bytes, int offset, int length) throws IOException {
      Intrinsics.checkNotNullParameter(bytes, "bytes");
      this.fileOutputStream.write(bytes, offset, length);
   }

   @Override
   public void flush() throws IOException {
      this.fileOutputStream.flush();
   }

   @Override
   public void close() {
   }
}
