// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.backend.canvas;

/** Paint settings used by styles. */
public interface Paint {
    enum Cap {
        ROUND
    }

    enum FontStyle {
        BOLD
    }
}
