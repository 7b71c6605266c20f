package com.dratetro.cps.interfaces;

import com.dratetro.cps.bluetooth.Beacon;

import java.util.HashMap;

public interface IBeaconScanCallback {

    /**
     * @param beacons the scanned beacons, keyed by device address
     */
    void processBeacons(HashMap<String, Beacon> beacons);
}
