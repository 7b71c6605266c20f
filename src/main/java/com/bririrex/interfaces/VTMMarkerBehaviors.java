package com.bririrex.interfaces;

/**
 * What a map marker carries beyond a clustered item: the floor it belongs to, the zoom range it
 * is shown in, and whether it stays visible while navigating.
 */
public interface VTMMarkerBehaviors {

    int getFloor();

    void setFloor(int floor);

    byte getMinZoom();

    byte getMaxZoom();

    void setMinZoom(byte minZoom);

    void setMaxZoom(byte maxZoom);

    boolean isShownWhileNavigating();

    void setShownWhileNavigating(boolean shownWhileNavigating);
}
