// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.event.customevents;

import org.oscim.event.Event;

/** Fired through Map.events each time the clustered marker renderer has finished a pass. */
public class MarkerClusteringReady extends Event {
}
