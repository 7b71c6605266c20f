package com.dratetro.cps.wifi.rtt;

import com.dratetro.cps.abstracts.Positionable;
import com.dratetro.cps.helper.LatLong;

/**
 * An access point with a known position and its measured (round-trip time) distance.
 */
public class WifiRttHotspot extends Positionable {

    private static final long serialVersionUID = 1L;

    private final LatLong latLong;
    private final float distance;
    private final float distanceStdDev;
    private final Integer floor;

    /**
     * @param latLong        position of the access point
     * @param distance       measured distance in meters
     * @param distanceStdDev standard deviation of the distance in meters
     * @param floor          floor of the access point, or null if unknown
     */
    public WifiRttHotspot(LatLong latLong, float distance, float distanceStdDev, Integer floor) {
        this.latLong = latLong;
        this.distance = distance;
        this.distanceStdDev = distanceStdDev;
        this.floor = floor;
    }

    @Override
    public double getDistance() {
        return distance;
    }

    @Override
    public Integer getFloor() {
        return floor;
    }

    /**
     * Access points carry no height above their floor.
     */
    @Override
    public double getHeight() {
        return 0;
    }

    @Override
    public LatLong getLatLong() {
        return latLong;
    }

    /**
     * The position identifies the access point.
     */
    @Override
    public String getUniqueIdentifier() {
        return latLong.latitude + ";" + latLong.longitude;
    }

    public float getDistanceStdDev() {
        return distanceStdDev;
    }
}
