// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.layers.tile.buildings;

import org.oscim.core.MapElement;
import org.oscim.layers.Layer;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.map.Map;
import org.oscim.renderer.ExtrusionRenderer;
import org.oscim.theme.styles.ExtrusionStyle;

/**
 * 3-D buildings of a vector tile layer, between two zoom levels. Elements with an extrusion style
 * go through preprocessMapElement before they are extruded (extrusion is GL work, not done here;
 * the themes are not decoded, so no element reaches it in this build).
 */
public class BuildingLayer extends Layer {
    protected final VectorTileLayer mTileLayer;
    protected final int mZoomMin;
    protected final int mZoomMax;
    protected final boolean mMesh;
    protected final boolean mShadow;
    private final ExtrusionRenderer mExtrusionRenderer;

    public BuildingLayer(Map map, VectorTileLayer tileLayer) {
        this(map, tileLayer, false, false);
    }

    public BuildingLayer(Map map, VectorTileLayer tileLayer, boolean mesh, boolean shadow) {
        this(map, tileLayer, 16, 17, mesh, shadow);
    }

    public BuildingLayer(Map map, VectorTileLayer tileLayer, int zoomMin, int zoomMax, boolean mesh, boolean shadow) {
        super(map);
        mTileLayer = tileLayer;
        mZoomMin = zoomMin;
        mZoomMax = zoomMax;
        mMesh = mesh;
        mShadow = shadow;
        mExtrusionRenderer = new ExtrusionRenderer();
        mRenderer = mExtrusionRenderer;
    }

    public ExtrusionRenderer getExtrusionRenderer() {
        return mExtrusionRenderer;
    }

    /** The element to extrude; the same element by default. */
    public MapElement preprocessMapElement(MapElement element, ExtrusionStyle extrusion) {
        return element;
    }
}
