// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.core;

/** A WGS84 point in degrees, also kept in microdegrees. */
public class GeoPoint {
    public final double lat;
    public final double lon;
    public final int latitudeE6;
    public final int longitudeE6;

    public GeoPoint(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
        this.latitudeE6 = (int) Math.round(lat * 1E6);
        this.longitudeE6 = (int) Math.round(lon * 1E6);
    }

    public double getLatitude() {
        return lat;
    }

    public double getLongitude() {
        return lon;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof GeoPoint)) return false;
        GeoPoint g = (GeoPoint) o;
        return g.latitudeE6 == latitudeE6 && g.longitudeE6 == longitudeE6;
    }

    @Override
    public int hashCode() {
        return 31 * latitudeE6 + longitudeE6;
    }

    @Override
    public String toString() {
        return "GeoPoint[" + lat + ", " + lon + "]";
    }
}
