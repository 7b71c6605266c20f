/*
 * Position controller that caches the floor, bearing, position and arrival instant of the most
 * recent onPositionChanged call, and exposes them through getters. Each of these is null until the
 * first update arrives.
 */
package com.dratetro.cps.abstracts;

import com.dratetro.cps.Cps;
import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.interfaces.IOnPositionCallback;
import com.dratetro.cps.listener.PositionController;

import org.threeten.bp.Instant;

/**
 * Extend this to save last position data in memory
 *
 */
public class SavingPositionController extends PositionController {

    private Double latestBearing = null;
    private Integer floor = null;
    private LatLong latestPosition = null;
    private Instant lastPositionUpdate = null;

    public Integer getFloor() {
        return floor;
    }

    public Instant getLastPositionUpdate() {
        return lastPositionUpdate;
    }

    public Double getLatestBearing() {
        return latestBearing;
    }

    public LatLong getLatestPosition() {
        return latestPosition;
    }

    @Override
    public void onPositionChanged(LatLong position, double bearing, double dpr, double inaccuracy, Integer floor, IOnPositionCallback.PositionType positionType) {
        // The superclass handling runs first. The cached fields are then overwritten with this
        // update's values and the current instant.
        super.onPositionChanged(position, bearing, dpr, inaccuracy, floor, positionType);
        this.floor = floor;
        this.latestBearing = bearing;
        this.latestPosition = position;
        lastPositionUpdate = Instant.now();
    }

    /**
     * Replaces only the cached position; the floor, the bearing and lastPositionUpdate keep their
     * previous values.
     */
    protected void setLatestPosition(LatLong pos) {
        this.latestPosition = pos;
    }

    public SavingPositionController() {
        // Passes no callback and the MEDIUM update speed.
        super(null, Cps.UpdateSpeed.MEDIUM);
    }

    public SavingPositionController(IOnPositionCallback callback, Cps.UpdateSpeed speed) {
        super(callback, speed);
    }
}
