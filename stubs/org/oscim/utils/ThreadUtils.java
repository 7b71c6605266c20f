// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.utils;

import android.os.Looper;

public final class ThreadUtils {
    private ThreadUtils() {
    }

    /** Throws IllegalStateException off the main thread. */
    public static void assertMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new IllegalStateException("Not on main thread");
    }
}
