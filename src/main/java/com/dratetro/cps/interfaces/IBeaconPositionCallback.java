package com.dratetro.cps.interfaces;

import com.dratetro.cps.core.Core;
import com.dratetro.cps.helper.LatLong;

/**
 * Receives the positions a beacon Positioner computes.
 */
public interface IBeaconPositionCallback {

    void onNewBeaconPosition(LatLong position, Double deviation, Integer floor, Boolean ambiguous, Integer candidates);

    void onNewDebuggingObject(IDebuggable debugObject);

    /**
     * @return the Core that receives the plugin's results, or null
     */
    Core tryToAttachCore();
}
