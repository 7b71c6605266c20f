// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.backend.canvas;

/** A platform bitmap. */
public interface Bitmap {
    int getWidth();

    int getHeight();
}
