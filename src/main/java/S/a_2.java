package S;

import R.d_2;
import R.e_2;

public final class a_2 implements e_2 {
    @Override
    public Object a(d_2 exception, g6.d_2 continuation) {
        try {
            // Never recovers: the received exception is thrown again, so no replacement data
            // results.
            throw exception;
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    /** Rethrows any throwable, including checked ones, without declaring it. */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
