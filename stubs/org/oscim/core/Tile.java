// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.core;

/** A map tile at (tileX, tileY, zoomLevel); x and y are its top-left corner in map units (0..1). */
public class Tile {
    /** Tile edge in pixels. */
    public static final int SIZE = 256;

    public final int tileX;
    public final int tileY;
    public final int zoomLevel;
    public final double x;
    public final double y;

    public Tile(int tileX, int tileY, int zoomLevel) {
        this.tileX = tileX;
        this.tileY = tileY;
        this.zoomLevel = zoomLevel;
        double n = 1 << zoomLevel;
        this.x = tileX / n;
        this.y = tileY / n;
    }

    @Override
    public String toString() {
        return "[X:" + tileX + ", Y:" + tileY + ", Z:" + zoomLevel + "]";
    }
}
