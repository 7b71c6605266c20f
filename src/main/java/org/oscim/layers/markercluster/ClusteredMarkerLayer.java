/*
 * Base for map layers whose markers a ClusteredMarkerRenderer draws. The renderer is either built
 * from a marker symbol and cluster style or made by a factory, then installed as the layer's
 * renderer. Subclasses supply items by index through createItem and their count through size, and
 * populate hands that count to the renderer. The layer also keeps a focused item and detaches the
 * renderer when it is detached.
 */
package org.oscim.layers.markercluster;

import javax.annotation.Nullable;

import org.oscim.core.Point;
import org.oscim.layers.Layer;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.map.Map;

public abstract class ClusteredMarkerLayer<Item extends ClusteredMarkerItem> extends Layer {

    protected final ClusteredMarkerRenderer<Item> mMarkerRenderer;
    protected Item mFocusedItem;

    public ClusteredMarkerLayer(Map map, MarkerSymbol marker) {
        this(map, marker, new ClusteredMarkerRenderer.ClusterStyle(0xFF000000, 0xFFFFFFFF));
    }

    public ClusteredMarkerLayer(Map map, MarkerSymbol marker, @Nullable ClusteredMarkerRenderer.ClusterStyle clusterStyle) {
        super(map);
        mMarkerRenderer = new ClusteredMarkerRenderer<>(this, marker, clusterStyle);
        mRenderer = mMarkerRenderer;
    }

    public ClusteredMarkerLayer(Map map, ClusteredMarkerRendererFactory<Item> markerRendererFactory) {
        super(map);
        // This runs inside the superclass constructor, so the factory receives this layer before
        // any subclass field is assigned.
        mMarkerRenderer = markerRendererFactory.create(this);
        mRenderer = mMarkerRenderer;
    }

    protected abstract Item createItem(int i);

    public Item getFocus() {
        return mFocusedItem;
    }

    public void setFocus(Item item) {
        mFocusedItem = item;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ((ClusteredMarkerRenderer)getRenderer()).onDetach();
    }

    /**
     * Populates the items.
     */
    protected final void populate() {
        // This passes size(), which a subclass may cap below its list length.
        mMarkerRenderer.populate(size());
    }

    public abstract int size();

    public abstract void sort();

    public interface Snappable {

        boolean onSnapToItem(int layerHandled, int snappedByZoom, Point snappedPoint);
    }
}
