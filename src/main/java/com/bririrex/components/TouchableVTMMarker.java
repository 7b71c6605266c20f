/*
 * A VTMMarker that carries an icon resource name and a TouchListener. Its onTap calls the listener
 * with itself and replaces the reflective tap action of VTMMarker. The public constructors differ
 * only in the avoidCluster flag and priority, which default to false and 0. All of them build a
 * non-draggable marker with a null uid through the private constructor.
 */
package com.bririrex.components;

import org.oscim.core.GeoPoint;

public class TouchableVTMMarker extends VTMMarker  {

    private final String imagery;
    private final TouchListener touchListener;

    public Integer targetIconSize = null;
    public boolean isPOIImage;
    public boolean drawRound;

    public TouchableVTMMarker(String iconResource, String title, String description, GeoPoint geoPoint, int floor, TouchListener onTap, String dratetroId) {
        // Defaults: not draggable, no cluster avoidance, priority 0.
        this(iconResource, title, description, geoPoint, false, false, floor, onTap, dratetroId, 0);
    }

    public TouchableVTMMarker(String iconResource, String title, String description, GeoPoint geoPoint, int floor, TouchListener onTap, String dratetroId, boolean avoidCluster) {
        this(iconResource, title, description, geoPoint, false, avoidCluster, floor, onTap, dratetroId, 0);
    }

    public TouchableVTMMarker(String iconResource, String title, String description, GeoPoint geoPoint, int floor, TouchListener onTap, String dratetroId, boolean avoidCluster, int priority) {
        this(iconResource, title, description, geoPoint, false, avoidCluster, floor, onTap, dratetroId, priority);
    }

    private TouchableVTMMarker(String iconResource, String title, String description, GeoPoint geoPoint, boolean draggable, boolean avoidCluster, int floor, TouchListener onTap, String dratetroId, int priority) {
        // The icon name is kept in imagery and not passed to the superclass, whose uid argument is
        // null.
        super(null, title, description, geoPoint, draggable, avoidCluster, floor, dratetroId, priority);
        this.imagery = iconResource;
        this.touchListener = onTap;
    }

    public String getImagery() {
        return imagery;
    }

    @Override
    public void onTap() {
        // This skips VTMMarker's hidden and fade checks and its reflective call. touchListener
        // must be non-null, or a NullPointerException is thrown here.
        touchListener.onTouch(this);
    }

    public interface TouchListener{
        void onTouch(VTMMarker marker);
    }

}
