// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.utils.animation;

/** Easing of animations. */
public final class Easing {
    private Easing() {
    }

    public enum Type {
        LINEAR
    }
}
