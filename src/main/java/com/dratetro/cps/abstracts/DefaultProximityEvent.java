/*
 * Proximity event that stores a single event data object, set through setEventData and returned by
 * getEventData. The beacon, no-beacon and position hooks do nothing, so subclasses override only
 * the ones they need. isWithinArea stays abstract.
 */
package com.dratetro.cps.abstracts;

import com.dratetro.app.android.dratetro.base.data.Campaign;
import com.dratetro.cps.bluetooth.Beacon;
import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.interfaces.IBeaconProximityCallback;
import com.dratetro.cps.interfaces.ProximityEventData;

/**
 * This is a convenience base implementation for a ProximityEvent with Domain specific ProximityEventData
 *
 */
public abstract class DefaultProximityEvent extends AProximityEvent<ProximityEventData<?,?>>{

    @Override
    public ProximityEventData<?, ?> getEventData() {
        // Returns null until setEventData has been called.
        return eventData;
    }

    private ProximityEventData<?,?> eventData;

    public void setEventData(ProximityEventData<?, ?> eventData) {
        this.eventData = eventData;
    }

    public DefaultProximityEvent(Campaign campaign, IBeaconProximityCallback callback) {
        super(campaign, callback);
    }

    @Override
    public void onNewBeacon(Beacon newBeacon, int currentFloor) {

    }

    @Override
    public void noBeaconRanged() {

    }

    @Override
    public void onNewPosition(LatLong position, int currentFloor) {

    }
}
