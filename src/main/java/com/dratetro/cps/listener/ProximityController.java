/*
 * Keeps a copy-on-write list of proximity events and passes incoming data on to them. Positions
 * arrive through an anonymous PositionController subclass. It lets the base class record the time
 * and notify its callback, then hands each non-null position and its floor to every event. Scanned
 * beacons arrive through updateEventsByBeaconDistance, which matches each BeaconProximityEvent's
 * wanted UUID, major and minor against the scan. It then calls onNewBeacon on a match or
 * noBeaconRanged otherwise. Events are added through registerProximityEvent, which first sets this
 * controller on them.
 */
package com.dratetro.cps.listener;

import com.dratetro.cps.abstracts.AProximityController;
import com.dratetro.cps.abstracts.AProximityEvent;
import com.dratetro.cps.bluetooth.Beacon;
import com.dratetro.cps.core.Core;
import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.interfaces.ICpsConnector;
import com.dratetro.cps.interfaces.IOnPositionCallback;
import com.dratetro.cps.proximity.BeaconProximityEvent;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds proximity events and feeds them: every position reaches each event's onNewPosition
 * (through its own PositionController), and the scanned beacons reach the beacon events
 * (onNewBeacon for the event's beacon when it was ranged, noBeaconRanged otherwise).
 */
public class ProximityController extends AProximityController {

    /**
     * Copy-on-write, so each loop iterates over a snapshot and does not fail when events are
     * registered or cleared at the same time.
     */
    private final List<AProximityEvent<?>> events = new CopyOnWriteArrayList<>();

    private final PositionController positionController = new PositionController() {
        @Override
        public void onPositionChanged(LatLong latLong, double bearing, double relativeHeight, double inaccuracy, Integer floor, IOnPositionCallback.PositionType positionType) {
            // The super call runs first, so lastUpdated and any attached callback are updated even
            // when latLong is null and the events are skipped.
            super.onPositionChanged(latLong, bearing, relativeHeight, inaccuracy, floor, positionType);
            if (latLong == null) {
                return;
            }
            for (AProximityEvent<?> event : events) {
                // A null floor is passed on as 0.
                event.onNewPosition(latLong, floor == null ? 0 : floor);
            }
        }
    };

    public ProximityController() {
    }

    /**
     * @return the listener that must be registered for positions (PositionHandler does so)
     */
    public PositionController getPositionController() {
        return positionController;
    }

    /**
     * @return true while a beacon event is registered
     */
    public boolean isBeaconDataUpdateable() {
        for (AProximityEvent<?> event : events) {
            if (event instanceof BeaconProximityEvent) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param beacons the scanned beacons, keyed by device address
     */
    public void updateEventsByBeaconDistance(Map<String, Beacon> beacons) {
        Core core = getCore();
        // The floor falls back to 0 when there is no core or the core reports no floor.
        Integer coreFloor = core != null ? core.getFloor() : null;
        int currentFloor = coreFloor != null ? coreFloor : 0;
        for (AProximityEvent<?> event : events) {
            if (!(event instanceof BeaconProximityEvent)) {
                continue;
            }
            Beacon ranged = findBeacon(((BeaconProximityEvent) event).getBeaconDataWrapper(), beacons);
            if (ranged != null) {
                event.onNewBeacon(ranged, currentFloor);
            } else {
                event.noBeaconRanged();
            }
        }
    }

    private static Beacon findBeacon(ICpsConnector.BeaconDataWrapper wanted, Map<String, Beacon> beacons) {
        // Locks on the map itself while iterating over it. Beacons with a null UUID are skipped,
        // the UUID is compared without regard to case, and the first match is returned.
        synchronized (beacons) {
            for (Beacon beacon : beacons.values()) {
                if (beacon.getUuid() != null && beacon.getUuid().equalsIgnoreCase(wanted.getUuid())
                        && beacon.getMajor() == wanted.getMajor() && beacon.getMinor() == wanted.getMinor()) {
                    return beacon;
                }
            }
        }
        return null;
    }

    public void registerProximityEvent(AProximityEvent<?> event) {
        // The controller is set before the event is added, so an event reached by the loops always
        // has its controller.
        event.setProximityController(this);
        events.add(event);
    }

    public void unregisterAllProximityEvents() {
        events.clear();
    }
}
