// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.event;

/** Marker for listeners an EventDispatcher holds. */
public interface EventListener {
}
