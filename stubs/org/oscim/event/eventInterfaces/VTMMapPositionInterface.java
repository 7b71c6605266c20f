// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.event.eventInterfaces;

/** Receives the map bearing (degrees) when it changes. */
public interface VTMMapPositionInterface {
    void onBearingChanged(float angleToNorth);
}
