/*
 * Wraps a fixed array of beacon records for lookups: finding one record by UUID, major and minor,
 * listing the distinct UUIDs, and reporting the lowest and highest floor. The floor range is
 * computed lazily on first request and cached in two fields, so whichever getter runs first fills
 * both bounds for the other.
 */
package com.dratetro.cps.helper;

import com.dratetro.cps.interfaces.ICpsConnector;

import java.util.ArrayList;

public class BeaconDataHelper {

    private final ICpsConnector.BeaconDataWrapper[] beacons;
    Integer maxFloor = null;
    Integer minFloor = null;

    public BeaconDataHelper(ICpsConnector.BeaconDataWrapper[] beacons) {
        this.beacons = beacons;
    }

    /**
     * One pass sets both bounds from the first record and then widens them, so floors 2, -1, 4
     * give a minimum of -1 and a maximum of 4.
     */
    private void computeFloorRange() {
        for (ICpsConnector.BeaconDataWrapper beaconDataWrapper : beacons) {

            if (maxFloor == null && minFloor == null) {
                maxFloor = minFloor = beaconDataWrapper.getFloor();
            }

            if (beaconDataWrapper.getFloor() > maxFloor) {
                maxFloor = beaconDataWrapper.getFloor();
            }

            if (beaconDataWrapper.getFloor() < minFloor) {
                minFloor = beaconDataWrapper.getFloor();
            }
        }
    }

    public ICpsConnector.BeaconDataWrapper getBeacon(String uuid, int major, int minor) {
        for (ICpsConnector.BeaconDataWrapper beaconDataWrapper : beacons) {
            // UUIDs match ignoring case, while major and minor must match exactly; the first match
            // wins and null means none.
            if (beaconDataWrapper.getUuid().toLowerCase().equals(uuid.toLowerCase()) && beaconDataWrapper.getMajor() == major && beaconDataWrapper.getMinor() == minor) {
                return beaconDataWrapper;
            }
        }
        return null;
    }

    public int getMaxFloor() {
        if (maxFloor == null) {
            computeFloorRange();
        }

        return maxFloor;
    }

    public int getMinFloor() {
        if (minFloor == null) {
            computeFloorRange();
        }

        return minFloor;
    }

    public ArrayList<String> getUUIDList() {
        ArrayList<String> uuids = new ArrayList<String>();

        for (ICpsConnector.BeaconDataWrapper beaconDataWrapper : beacons) {
            // Duplicates are dropped by exact, case-sensitive string match, keeping first-seen
            // order.
            if (!uuids.contains(beaconDataWrapper.getUuid())) {
                uuids.add(beaconDataWrapper.getUuid());
            }
        }

        return uuids;
    }
}
