// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.core;

import java.util.List;

/** A latitude/longitude box in degrees. */
public class BoundingBox {
    private final double minLat;
    private final double minLon;
    private final double maxLat;
    private final double maxLon;

    public BoundingBox(double minLatitude, double minLongitude, double maxLatitude, double maxLongitude) {
        this.minLat = minLatitude;
        this.minLon = minLongitude;
        this.maxLat = maxLatitude;
        this.maxLon = maxLongitude;
    }

    /** The smallest box holding all points. */
    public BoundingBox(List<GeoPoint> points) {
        double a = Double.MAX_VALUE, b = Double.MAX_VALUE, c = -Double.MAX_VALUE, d = -Double.MAX_VALUE;
        for (GeoPoint p : points) {
            a = Math.min(a, p.getLatitude());
            b = Math.min(b, p.getLongitude());
            c = Math.max(c, p.getLatitude());
            d = Math.max(d, p.getLongitude());
        }
        this.minLat = a;
        this.minLon = b;
        this.maxLat = c;
        this.maxLon = d;
    }

    public boolean contains(GeoPoint p) {
        return p.getLatitude() >= minLat && p.getLatitude() <= maxLat
                && p.getLongitude() >= minLon && p.getLongitude() <= maxLon;
    }

    /** A box with the same center whose sides are margin times as long (1.2 adds 20 %). */
    public BoundingBox extendMargin(float margin) {
        double dLat = (maxLat - minLat) * (margin - 1) / 2;
        double dLon = (maxLon - minLon) * (margin - 1) / 2;
        return new BoundingBox(Math.max(-90, minLat - dLat), Math.max(-180, minLon - dLon),
                Math.min(90, maxLat + dLat), Math.min(180, maxLon + dLon));
    }

    public GeoPoint getCenterPoint() {
        return new GeoPoint((minLat + maxLat) / 2, (minLon + maxLon) / 2);
    }

    public double getMinLatitude() {
        return minLat;
    }

    public double getMinLongitude() {
        return minLon;
    }

    public double getMaxLatitude() {
        return maxLat;
    }

    public double getMaxLongitude() {
        return maxLon;
    }

    @Override
    public String toString() {
        return "BoundingBox[" + minLat + ", " + minLon + ", " + maxLat + ", " + maxLon + "]";
    }
}
