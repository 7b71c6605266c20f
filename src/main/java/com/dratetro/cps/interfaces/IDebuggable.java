package com.dratetro.cps.interfaces;

/**
 * A value handed out for debugging (for example the beacons a position was computed from).
 */
public interface IDebuggable {

    enum DEBUG_TYPE {
        BLE_IBEACON_MAPPOSITION,
        WIFI_MAPPOSITION
    }

    Object getDebuggingObject();

    DEBUG_TYPE getDebuggingType();

    Class getType();
}
