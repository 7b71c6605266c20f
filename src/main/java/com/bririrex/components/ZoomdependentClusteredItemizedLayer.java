/*
 * Clustered marker layer that shows or hides itself when a zoom gesture ends, depending on whether
 * the zoom level lies inside an optional range. The constructor registers it as a gesture
 * observer. handleGesture applies the range through the parent's setEnabled. The overridden
 * setEnabled stores the caller's own choice and turns that zoom gating on or off.
 */
package com.bririrex.components;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.oscim.event.Gesture;
import org.oscim.event.MotionEvent;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.layers.markercluster.ClusteredItemizedLayer;
import org.oscim.layers.markercluster.ClusteredMarkerItem;
import org.oscim.map.Map;

public class ZoomdependentClusteredItemizedLayer<Item extends ClusteredMarkerItem> extends ClusteredItemizedLayer<Item> implements Map.GestureObserver {


    @Nullable
    private final Integer minZoom;
    @Nullable
    private final Integer maxZoom;
    private boolean zoomGateEnabled;

    public ZoomdependentClusteredItemizedLayer(Map map,@Nullable Integer minZoom,@Nullable Integer maxZoom, OnItemGestureListener<Item> markerInteractionListener) {
        super(map,new ArrayList<Item>(
                ), (MarkerSymbol) null, markerInteractionListener);
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.zoomGateEnabled = true;
        try {
            map.registerGestureObserver(this, Gesture.ZOOM, Gesture.ZOOMEND);
        } catch (Exception e) {
            // If registration throws, construction still completes, but no zoom gestures reach
            // handleGesture.
            this.getClass().getCanonicalName();
        }
    }


    /**
     * Only a zoom end is acted on; the plain zoom gesture registered above passes through
     * unchanged.
     */
    @Override
    public boolean handleGesture(Gesture g, MotionEvent e) {
        if (g instanceof Gesture.ZoomEnd && zoomGateEnabled){
            int zoomLevel = map().getMapPosition().getZoomLevel();
            // A null bound falls back to the viewport limit, and both ends are inclusive: with
            // minZoom 15, maxZoom null and a viewport maximum of 20, level 14 disables the layer
            // and 15 enables it.
            int mMinZoom = this.minZoom != null ?this.minZoom : map().viewport().getMinZoomLevel();
            int mMaxZoom = this.maxZoom != null ?this.maxZoom : map().viewport().getMaxZoomLevel();
            super.setEnabled(mMinZoom <= zoomLevel && zoomLevel<=mMaxZoom);
        }
        // Returning false leaves the gesture unconsumed.
        return false;
    }

    public void setAvoidClusteronInteraction(Item markerClusteredItem) {
        super.setAvoidClusterOnInteraction(markerClusteredItem);
    }

    /**
     * handleGesture calls the parent directly rather than this method, so zoom changes never alter
     * the gate; setEnabled(false) hides the layer and stops later zoom ends from re-enabling it.
     */
    @Override
    public void setEnabled(boolean enable){
        this.zoomGateEnabled=enable;
        super.setEnabled(enable);
    }

}
