// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.tiling;

import org.oscim.core.Tile;

/** Stores fetched tile data. */
public interface ITileCache {
    /** The stored data of the tile, or null. */
    byte[] getTile(Tile tile);

    void saveTile(Tile tile, byte[] data);

    /** Upper bound of the stored data, in bytes. */
    void setCacheSize(long size);
}
