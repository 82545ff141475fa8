/*
 * Unchecked fragment exception whose message names the fragment and the ID it had before; that ID
 * is also kept in a field.
 */
package jallavan;

import androidx.fragment.app.Fragment;

import kotlin.jvm.internal.Intrinsics;

/**
 * Describes an attempt to reuse a fragment that had a previous ID.
 */
public final class FragmentReuseException extends FragmentException {
    private final String previousFragmentId;

    public FragmentReuseException(Fragment f, String previousFragmentId) {
        super(f, "Attempting to reuse fragment " + f + " with previous ID " + previousFragmentId);
        Intrinsics.checkNotNullParameter(f, "fragment");
        // A null ID ends construction with NullPointerException.
        Intrinsics.checkNotNullParameter(previousFragmentId, "previousFragmentId");
        this.previousFragmentId = previousFragmentId;
    }
}
