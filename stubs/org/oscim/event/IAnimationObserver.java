// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.event;

import org.oscim.core.MapPosition;

/** Told every intermediate position while the map animates. */
public interface IAnimationObserver {
    void update(MapPosition mapPosition);
}
