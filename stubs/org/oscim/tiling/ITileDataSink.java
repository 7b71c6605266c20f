// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.tiling;

import org.oscim.core.MapElement;

/** Receives the elements of a tile query, then its result. */
public interface ITileDataSink {
    /** element: the element to use; original: the element as the source read it. */
    void process(MapElement element, MapElement original);

    void completed(QueryResult result);
}
