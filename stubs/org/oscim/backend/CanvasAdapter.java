// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.backend;

/** Display scale of the platform (density, 1 = 160 dpi); MapView sets it from the display. */
public final class CanvasAdapter {
    private static volatile float sScale = 1;

    private CanvasAdapter() {
    }

    public static float getScale() {
        return sScale;
    }

    public static void setScale(float scale) {
        sScale = scale;
    }
}
