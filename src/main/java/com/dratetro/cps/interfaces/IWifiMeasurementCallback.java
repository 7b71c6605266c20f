package com.dratetro.cps.interfaces;

import com.dratetro.cps.database.Hotspot;

public interface IWifiMeasurementCallback {

    /**
     * @param hotspot an access point whose position was measured
     */
    void onNewMeasurement(Hotspot hotspot);
}
