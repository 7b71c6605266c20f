// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.utils;

/** Engine switches. */
public final class Parameters {
    private Parameters() {
    }

    /** Selects the second map event layer (gesture handling); the stand-in has one event layer. */
    public static boolean MAP_EVENT_LAYER2 = true;
}
