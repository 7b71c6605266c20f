/*
 * Holds one debugging payload together with the kind of debug data it is, set through the two
 * setters and read through the IDebuggable getters.
 */
package com.dratetro.cps.helper;

import com.dratetro.cps.interfaces.IDebuggable;

import java.util.HashMap;

public class DebugObject implements IDebuggable {
    private Object debuggingObject;
    private DEBUG_TYPE debuggingType;

    @Override
    public Object getDebuggingObject() {
        return debuggingObject;
    }

    @Override
    public DEBUG_TYPE getDebuggingType() {
        return debuggingType;
    }

    @Override
    public Class getType() {
        // Both map-position kinds report HashMap as their payload class; every other kind reports
        // Object.
        switch (debuggingType) {
            case BLE_IBEACON_MAPPOSITION:
                return HashMap.class;
            case WIFI_MAPPOSITION:
                return HashMap.class;
            default:
                return Object.class;
        }
    }

    public void setDebuggingObject(Object debuggingObject) {
        this.debuggingObject = debuggingObject;
    }

    public void setType(DEBUG_TYPE type) {
        this.debuggingType = type;
    }
}
