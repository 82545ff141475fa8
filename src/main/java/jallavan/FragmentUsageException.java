package jallavan;

import androidx.fragment.app.Fragment;

import kotlin.jvm.internal.Intrinsics;

/**
 * Base for exceptions about how a fragment is used.
 */
public abstract class FragmentUsageException extends FragmentException {
    /**
     * Subclasses pass a complete message, and this class adds nothing to it.
     */
    public FragmentUsageException(Fragment fragment, String message) {
        super(fragment, message);
        Intrinsics.checkNotNullParameter(fragment, "fragment");
    }
}
