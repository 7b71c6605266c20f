// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.layers.tile.vector.labeling;

import org.oscim.layers.Layer;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.map.Map;
import org.oscim.renderer.BucketRenderer;

/** The labels of a vector tile layer (placed and drawn by GL in the engine; not here). */
public class LabelLayer extends Layer {
    protected final VectorTileLayer mTileLayer;

    public LabelLayer(Map map, VectorTileLayer tileLayer) {
        super(map);
        mTileLayer = tileLayer;
        mRenderer = new BucketRenderer();
    }
}
