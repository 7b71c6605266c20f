package com.dratetro.cps.interfaces;

import com.dratetro.cps.helper.LatLong;

/**
 * Callback for each position and change of position
 */
public interface IOnPositionCallback {

    /**
     * This code describes the origin of the position
     */
    enum PositionType {
        /**
         * The order of the constants fixes their ordinal() values. Inserting a new one in the
         * middle shifts the ordinals of the later ones for any code that stores or compares them.
         */
        IS_GPS_LOCATION,
        IS_ULTRASONIC_LOCATION,
        IS_WIFI_RTT_LOCATION,
        IS_INDOOR_LOCATION,
        IS_STEP_DETECTED_LOCATION,
        IS_FORCED_POSITION
    }

    /**
     * Changes the position and pushes it into the DataContainerCenter position variables
     *
     * @param latlong    LatLong of new position
     * @param bearing    bearing from north [degrees]
     * @param inaccuracy inaccuracy radius of the new position [m]
     * @param type       Type of the position i.e. how it is obtained
     */
    void positionChanged(final LatLong latlong, final double bearing, final double inaccuracy, final PositionType type);

    /**
     * @param bearing bearing from north
     */
    void bearingChanged(final double bearing);

    /**
     * Notifies about the relative change of height.
     *
     * @param heightDelta the delta difference from the starting position of the service
     */
    void relativeHeightChanged(final double heightDelta);

    /**
     * Sets the current floor.Can be used to detect floor changes.
     *
     * @param newFloorNumber the new floor
     */
    void onFloorChanged(final int newFloorNumber);


    /**
     * Notifies about debuggable object (used during debugging)
     * @param o IDebuggable object
     */
    void onDebuggableObject(final IDebuggable o);
}
