// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.core;

/** Spherical Mercator, in map units: x and y both run 0..1 (y grows southwards). */
public final class MercatorProjection {
    public static final double LATITUDE_MAX = 85.05112877980659;

    private MercatorProjection() {
    }

    public static double longitudeToX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    public static double latitudeToY(double latitude) {
        double lat = Math.max(-LATITUDE_MAX, Math.min(LATITUDE_MAX, latitude));
        double sinLat = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI);
    }

    public static double toLongitude(double x) {
        return 360.0 * (x - 0.5);
    }

    public static double toLatitude(double y) {
        return 90 - 360 * Math.atan(Math.exp((y - 0.5) * (2 * Math.PI))) / Math.PI;
    }

    /** Projects to map units; a null out gets a new Point. */
    public static Point project(GeoPoint p, Point out) {
        if (out == null) out = new Point();
        out.x = longitudeToX(p.getLongitude());
        out.y = latitudeToY(p.getLatitude());
        return out;
    }
}
