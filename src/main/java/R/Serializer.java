/*
 * Converts values to and from byte streams, with a default value; readFrom may throw
 * CorruptionException on unreadable input.
 */
package R;

import java.io.InputStream;
import java.io.OutputStream;

import kotlin.coroutines.Continuation;

public interface Serializer {
   Object getDefaultValue();

   Object readFrom(InputStream input, Continuation continuation) throws CorruptionException;

   Object writeTo(Object t, OutputStream output, Continuation continuation);
}
