// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.layers.tile;

import org.oscim.renderer.GLViewport;

/** Renderer of a vector tile layer; a listener is told on every renderer update. */
public class VectorTileRenderer extends TileRenderer {

    /** Told on every update of the renderer, with the layer's height offset. */
    public interface MapUpdateListener {
        void onMapUpdate(GLViewport viewport, float heightOffset);
    }

    private MapUpdateListener mListener;

    public VectorTileRenderer() {
    }

    public void setMapUpdateListener(MapUpdateListener listener) {
        mListener = listener;
    }

    @Override
    public void update(GLViewport viewport) {
        super.update(viewport);
        MapUpdateListener l = mListener;
        if (l != null)
            l.onMapUpdate(viewport, rendererProperties.heightOffset);
    }
}
