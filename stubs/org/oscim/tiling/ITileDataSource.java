// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.tiling;

import org.oscim.layers.tile.MapTile;

/** Reads the elements of a tile into a sink. */
public interface ITileDataSource {
    void query(MapTile tile, ITileDataSink sink);

    void dispose();

    void cancel();
}
