// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.layers;

import org.oscim.map.Map;
import org.oscim.renderer.LayerRenderer;

/** A map layer. Layers are ordered by zIndex (lower first, drawn below). */
public abstract class Layer implements Comparable<Layer> {
    protected final Map mMap;
    protected LayerRenderer mRenderer;
    private boolean mEnabled = true;
    private int mZIndex;

    public Layer(Map map) {
        mMap = map;
    }

    public Map map() {
        return mMap;
    }

    public LayerRenderer getRenderer() {
        return mRenderer;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
        mMap.updateMap(true);
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    /** Called when the layer leaves the map. */
    public void onDetach() {
    }

    public void setzIndex(int zIndex) {
        mZIndex = zIndex;
        if (mMap.layers().contains(this))
            mMap.layers().sort();
    }

    public int getzIndex() {
        return mZIndex;
    }

    @Override
    public int compareTo(Layer other) {
        return Integer.compare(mZIndex, other.getzIndex());
    }
}
