package com.dratetro.cps.abstracts;

import com.dratetro.cps.core.Core;

/**
 * Proximity Controller initiates special calculation behaviours to be costumized to use Beacon proximity control
 *
 */
public abstract class AProximityController {
    /**
     * Null until injectCore is called.
     */
    private Core core;

    /**
     * Gets the controller core object
     *
     * @return
     */
    public Core getCore() {
        return core;
    }

    /**
     * Injects the core into this controller
     *
     * @param core
     */
    public void injectCore(Core core) {
        this.core = core;
    }



}
