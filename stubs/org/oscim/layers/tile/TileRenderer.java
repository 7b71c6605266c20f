// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.layers.tile;

import org.oscim.renderer.GLViewport;
import org.oscim.renderer.LayerRenderer;

/** Renderer of a tile layer: each frame it lets the tile manager schedule the visible tiles. */
public class TileRenderer extends LayerRenderer {
    TileLayer mLayer;
    protected int mOverdrawColor;

    /** Colour drawn over tiles that have no data yet (ARGB, 0 for none). */
    public void setOverdrawColor(int color) {
        mOverdrawColor = color;
    }

    @Override
    public void update(GLViewport viewport) {
        if (mLayer != null)
            mLayer.updateTiles(viewport);
        setReady(true);
    }
}
