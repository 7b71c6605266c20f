package com.bririrex.components;

import org.oscim.core.GeoPoint;

/**
 * Keeps the icon as a resource name instead of passing anything to the parent.
 */
public class TouchableVTMMarker extends VTMMarker  {

    private final String imagary;
    private final TouchListener touchListener;

    public Integer targetIconSize = null;
    public boolean isPOIImage;
    public boolean drawRound;

    /**
     * The public constructors default draggable to false, avoidCluster to false and priority to 0
     * where these are not given.
     */
    public TouchableVTMMarker(String iconRessource, String title, String description, GeoPoint geoPoint, int floor, TouchListener onTap, String dratetroId) {
        this(iconRessource, title, description, geoPoint, false, false, floor, onTap, dratetroId, 0);
    }

    public TouchableVTMMarker(String iconRessource, String title, String description, GeoPoint geoPoint, int floor, TouchListener onTap, String dratetroId, boolean avoidCluster) {
        this(iconRessource, title, description, geoPoint, false, avoidCluster, floor, onTap, dratetroId, 0);
    }

    public TouchableVTMMarker(String iconRessource, String title, String description, GeoPoint geoPoint, int floor, TouchListener onTap, String dratetroId, boolean avoidCluster, int priority) {
        this(iconRessource, title, description, geoPoint, false, avoidCluster, floor, onTap, dratetroId, priority);
    }

    private TouchableVTMMarker(String iconRessource, String title, String description, GeoPoint geoPoint, boolean draggable, boolean avoidCluster, int floor, TouchListener onTap, String dratetroId, int priority) {
        // The uid is always null for these markers.
        super(null, title, description, geoPoint, draggable, avoidCluster, floor, dratetroId, priority);
        this.imagary = iconRessource;
        this.touchListener = onTap;
    }

    public String getImagary() {
        return imagary;
    }

    /**
     * Calls the listener directly, without the hidden and fade checks or the reflective tap method
     * in VTMMarker. The listener must not be null.
     */
    @Override
    public void onTap() {
        touchListener.onTouch(this);
    }

    public interface TouchListener{
        void onTouch(VTMMarker marker);
    }

}
