// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.utils;

import org.oscim.layers.GroupLayer;
import org.oscim.layers.Layer;
import org.oscim.renderer.RendererProperties;

/** Engine helpers. */
public final class Utils {
    /** Height of one floor in meters. */
    public static final float FLOOR_HEIGHT = 2.5f;

    private Utils() {
    }

    /** Lifts the layer (and a group's members) to the floor: heightOffset = floor * FLOOR_HEIGHT. */
    public static void applyVerticalOffset(int floor, Layer layer) {
        if (layer == null) return;
        if (layer.getRenderer() != null)
            applyVerticalOffset(floor, layer.getRenderer().rendererProperties);
        if (layer instanceof GroupLayer)
            for (Layer l : ((GroupLayer) layer).layers)
                applyVerticalOffset(floor, l);
        layer.map().render();
    }

    public static void applyVerticalOffset(int floor, RendererProperties properties) {
        properties.heightOffset = floor * FLOOR_HEIGHT;
    }
}
