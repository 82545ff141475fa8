/*
 * Subclasses supply a fragment and a message; the fragment is stored and returned unchanged by
 * getFragment.
 */
package jallavan;

import androidx.fragment.app.Fragment;

import kotlin.jvm.internal.Intrinsics;

/**
 * Base exception that keeps the fragment it concerns.
 */
public abstract class FragmentException extends RuntimeException {
    private final Fragment fragment;

    public FragmentException(Fragment f, String message) {
        super(message);
        // A null fragment throws NullPointerException here.
        Intrinsics.checkNotNullParameter(f, "fragment");
        fragment = f;
    }

    public final Fragment getFragment() {
        return fragment;
    }
}
