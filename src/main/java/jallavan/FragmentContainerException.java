package jallavan;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import kotlin.jvm.internal.Intrinsics;

/**
 * Describes use of the &lt;fragment&gt; tag to add a fragment to a container.
 */
public final class FragmentContainerException extends FragmentException {
    private final ViewGroup container;

    public FragmentContainerException(Fragment f, ViewGroup container) {
        super(f, "Attempting to use <fragment> tag to add fragment "
        + f + " to container " + container);
        Intrinsics.checkNotNullParameter(f, "fragment");
        // Unlike the fragment, the container is not checked and may be null. A null container
        // appears as "null" in the message.
        this.container = container;
    }
}
