/*
 * Unchecked usage exception whose message names the fragment that a target fragment was requested
 * from.
 */
package jallavan;

import androidx.fragment.app.Fragment;

import kotlin.jvm.internal.Intrinsics;

public final class TargetFragmentException extends FragmentUsageException {
    public TargetFragmentException(Fragment f) {
        super(f, "Attempting to get target fragment from fragment " + f);
        Intrinsics.checkNotNullParameter(f, "fragment");
    }
}
