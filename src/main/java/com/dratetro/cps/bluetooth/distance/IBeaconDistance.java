package com.dratetro.cps.bluetooth.distance;

/**
 * Turns a beacon's signal strength into a distance.
 */
public interface IBeaconDistance {

    /**
     * @param rssi    received signal strength
     * @param txPower the beacon's calibrated power at 1 m
     * @return distance in meters
     */
    double getDistance(double rssi, int txPower);
}
