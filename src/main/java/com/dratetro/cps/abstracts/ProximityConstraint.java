package com.dratetro.cps.abstracts;

import com.dratetro.cps.listener.ProximityController;

/**
 * Restrict Calculations with a ProximityConstraint
 * <p/>
 * All Constraints that are registered and return true
 * will cause the Proximity Event to Trigger
 *
 */
public abstract class ProximityConstraint {

    private ProximityController controller;

    /**
     * True if calculation has been done for this constraint and it is valid
     *
     * @return
     */
    protected abstract boolean hasValidData();

    /**
     * Calculate the Constraint and return
     * true, if the constraint holds
     *
     * @return
     */
    protected abstract boolean isFulfilled();

    /**
     * Set controller
     *
     * @param controller
     */
    void setController(ProximityController controller) {
        // Package-private, so only classes in this package, such as AProximityEvent, assign the
        // controller. Until then getProximityController returns null.
        this.controller = controller;
    }

    protected ProximityController getProximityController() {
        return controller;
    }
}
