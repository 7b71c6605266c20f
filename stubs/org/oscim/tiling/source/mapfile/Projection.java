// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.tiling.source.mapfile;

import org.oscim.core.MercatorProjection;
import org.oscim.core.Tile;

/** Mercator in pixels and tile numbers at a zoom level. */
public final class Projection {
    private Projection() {
    }

    private static double mapSize(int zoomLevel) {
        return (double) Tile.SIZE * (1L << zoomLevel);
    }

    public static double latitudeToPixelY(double latitude, int zoomLevel) {
        return MercatorProjection.latitudeToY(latitude) * mapSize(zoomLevel);
    }

    public static double longitudeToPixelX(double longitude, int zoomLevel) {
        return MercatorProjection.longitudeToX(longitude) * mapSize(zoomLevel);
    }

    public static long latitudeToTileY(double latitude, int zoomLevel) {
        long n = 1L << zoomLevel;
        return Math.max(0, Math.min(n - 1, (long) Math.floor(MercatorProjection.latitudeToY(latitude) * n)));
    }

    public static long longitudeToTileX(double longitude, int zoomLevel) {
        long n = 1L << zoomLevel;
        return Math.max(0, Math.min(n - 1, (long) Math.floor(MercatorProjection.longitudeToX(longitude) * n)));
    }
}
