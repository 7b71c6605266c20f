package com.dratetro.cps.listener;

import com.dratetro.cps.Cps;
import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.interfaces.IOnPositionCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * A listener registered with the PositionHandler. It remembers the values it was last given (so the
 * handler can tell what changed), when it was last updated, and how often it wants updates, and
 * hands the updates on to its {@link IOnPositionCallback}. Subclasses override the on... methods.
 */
public class PositionController {

    private volatile IOnPositionCallback onPositionCallback;
    private volatile Cps.UpdateSpeed updateSpeed;
    private volatile long lastUpdated = 0;
    private Integer lastFloor = null;
    private final Map<String, Object> values = new HashMap<>();

    public PositionController() {
        this(null, Cps.UpdateSpeed.MEDIUM);
    }

    public PositionController(IOnPositionCallback callback, Cps.UpdateSpeed updateSpeed) {
        this.onPositionCallback = callback;
        this.updateSpeed = updateSpeed;
    }

    public Cps.UpdateSpeed getUpdateSpeed() {
        return updateSpeed;
    }

    public void setUpdateSpeed(Cps.UpdateSpeed updateSpeed) {
        this.updateSpeed = updateSpeed;
    }

    /**
     * @param callback the callback to hand updates to, or null for none
     */
    public void setOnPositionCallback(IOnPositionCallback callback) {
        this.onPositionCallback = callback;
    }

    /**
     * @return when an update was last handed to this controller (milliseconds since the epoch), 0 before the first
     */
    public long getLastUpdated() {
        return lastUpdated;
    }

    /**
     * @return true if value differs from the value stored under key (as the given type)
     */
    public synchronized boolean compareToValue(String key, Object value, Class<?> type) {
        Object stored = values.get(key);
        if (stored == null || value == null) {
            return stored != value;
        }
        return !type.cast(stored).equals(type.cast(value));
    }

    public synchronized void put(String key, Object value) {
        values.put(key, value);
    }

    /**
     * Hands a new position to the callback: the floor first when it changed, then the position
     * (with bearing and inaccuracy), the bearing and the relative height.
     */
    public void onPositionChanged(LatLong latLong, double bearing, double relativeHeight, double inaccuracy, Integer floor, IOnPositionCallback.PositionType positionType) {
        lastUpdated = System.currentTimeMillis();
        IOnPositionCallback callback = onPositionCallback;
        boolean floorChanged = floor != null && !floor.equals(lastFloor);
        lastFloor = floor;
        if (callback != null) {
            if (floorChanged) {
                callback.onFloorChanged(floor);
            }
            callback.positionChanged(latLong, bearing, inaccuracy, positionType);
            callback.bearingChanged(bearing);
            callback.relativeHeightChanged(relativeHeight);
        }
    }

    public void onBearingChanged(double bearing) {
        lastUpdated = System.currentTimeMillis();
        IOnPositionCallback callback = onPositionCallback;
        if (callback != null) {
            callback.bearingChanged(bearing);
        }
    }

    public void onHeightChanged(double relativeHeight) {
        lastUpdated = System.currentTimeMillis();
        IOnPositionCallback callback = onPositionCallback;
        if (callback != null) {
            callback.relativeHeightChanged(relativeHeight);
        }
    }
}
