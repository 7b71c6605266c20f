/*
 * Base for proximity triggers. It holds an optional campaign and callback, a floor, an identifier
 * and a list of constraints. trigger() counts each call and records when the first call happened.
 * It calls the callback only when every constraint that has valid data is fulfilled. A controller
 * given through setProximityController is passed to every stored constraint, and constraints added
 * afterwards receive it in setConstraint, so the two calls can come in either order. Subclasses
 * supply the beacon, position, no-beacon and area checks.
 */
package com.dratetro.cps.abstracts;

import android.util.Log;

import androidx.annotation.Nullable;

import com.dratetro.app.android.dratetro.base.data.Campaign;
import com.dratetro.cps.bluetooth.Beacon;
import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.interfaces.IBeaconProximityCallback;
import com.dratetro.cps.interfaces.IProximityEvent;
import com.dratetro.cps.interfaces.ProximityEventData;
import com.dratetro.cps.listener.ProximityController;

import java.util.LinkedList;
import java.util.List;

import org.threeten.bp.Instant;

/**
 * This is the base implementation of an Proximity Event.
 * <p/>
 * Extend this class in order to be able to build a new Trigger
 *
 * @param <T> specify type of @ProximityEventData
 */
public abstract class AProximityEvent<T extends ProximityEventData<?, ?>> implements IProximityEvent<T> {

    protected final Campaign campaign;
    protected final IBeaconProximityCallback callback;
    private ProximityController proximityController;

    private int identifier;
    private int floor;
    private int triggerCount = 0;
    private Instant firstTriggerTime;

    private boolean checkFloor = true;
    private final List<ProximityConstraint> constraints;

    public AProximityEvent(@Nullable Campaign campaign, @Nullable IBeaconProximityCallback callback) {
        this.campaign = campaign;
        this.callback = callback;
        constraints = new LinkedList<>();
    }

    private boolean areConstraintsFulfilled() {
        boolean fulfilled = true;
        for (ProximityConstraint constraint : constraints) {
            // A constraint without valid data counts as fulfilled, so it never blocks the trigger.
            // With one constraint that has no data and one that has valid data and holds, the
            // result is true. A single valid but unfulfilled constraint makes it false. An empty
            // list yields true.
            fulfilled &= !constraint.hasValidData() ? true : constraint.isFulfilled();
        }
        return fulfilled;
    }


    /**
     * Do special calculations here
     *
     * @param newBeacon
     */
    public abstract void onNewBeacon(Beacon newBeacon, int currentFloor);

    public Campaign getCampaign() {
        return campaign;
    }

    @Override
    public boolean getCheckFloor() {
        return checkFloor;
    }

    @Override
    public List<ProximityConstraint> getConstraint() {
        return constraints;
    }

    /**
     * Falls back to 10000 when there is no campaign; otherwise the campaign's exit cooldown is
     * used.
     */
    public long getCooldownTime() {
        if (campaign == null) {
            return 10000;
        } else {
            return this.campaign.getExitCooldown();
        }
    }

    @Override
    public int getFloor() {
        return floor;
    }

    @Override
    public int getIdentifier() {
        return identifier;
    }

    /**
     * Called on a new position
     *
     * @param position
     */
    public abstract void onNewPosition(LatLong position, int currentFloor);


    /**
     * Called when no beacon has been ranged
     */
    public abstract void noBeaconRanged();

    protected abstract boolean isWithinArea(LatLong latLong);

    @Override
    public void setCheckFloor(boolean checkFloor) {
        this.checkFloor = checkFloor;
    }

    @Override
    public void setConstraint(ProximityConstraint constraint) {
        // contains() relies on the constraint's equals(). An already registered constraint is not
        // added again, so it is not evaluated twice in areConstraintsFulfilled().
        if (!constraints.contains(constraint)) {
            constraints.add(constraint);
            if(proximityController != null) {
                constraint.setController(proximityController);
            }
        }
    }


    @Override
    public void setFloor(int floor) {
        this.floor = floor;
    }

    @Override
    public void setIdentifier(int identifier) {
        this.identifier = identifier;
    }

    public void setProximityController(ProximityController proximityController) {
        this.proximityController = proximityController;
        for(ProximityConstraint pc : constraints) {
            pc.setController(proximityController);
        }
    }

    @Override
    public void trigger(boolean enter) {
        // The count and the first trigger time are updated even when the callback is null or a
        // constraint fails. firstTriggerTime is set only on the first call.
        triggerCount++;
        if (firstTriggerTime == null) {
            firstTriggerTime = Instant.now();
        }
        if (callback != null && areConstraintsFulfilled()) {
            try {
                // Any exception from the callback is logged and swallowed, so it never propagates
                // out of trigger().
                this.callback.onProximityCallback(this, enter);
            } catch (Exception e) {
                Log.e("AProximityEvent", "Proximity callback failed", e);
            }
        }
    }
}
