package com.dratetro.cps.interfaces;

import com.dratetro.cps.abstracts.AProximityEvent;

/**
 * Told about proximity events: a new position inside an event's area, and enter/exit triggers.
 */
public interface IBeaconProximityCallback {

    void onNewPosition(AProximityEvent<?> event);

    void onProximityCallback(IProximityEvent<?> event, boolean userEntered);
}
