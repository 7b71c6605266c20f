// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.core;

/** An axis-aligned box, in whatever units the caller uses (map units 0..1, degrees, ...). */
public class Box {
    public double xmin;
    public double ymin;
    public double xmax;
    public double ymax;

    public Box() {
    }

    public Box(double xmin, double ymin, double xmax, double ymax) {
        this.xmin = Math.min(xmin, xmax);
        this.ymin = Math.min(ymin, ymax);
        this.xmax = Math.max(xmin, xmax);
        this.ymax = Math.max(ymin, ymax);
    }

    /** Turns a box in map units (0..1, y southwards) into degrees: x longitude, y latitude. */
    public void map2mercator() {
        double minLon = MercatorProjection.toLongitude(xmin);
        double maxLon = MercatorProjection.toLongitude(xmax);
        double minLat = MercatorProjection.toLatitude(ymax);
        double maxLat = MercatorProjection.toLatitude(ymin);
        xmin = minLon;
        xmax = maxLon;
        ymin = minLat;
        ymax = maxLat;
    }

    public void scale(double d) {
        xmin *= d;
        ymin *= d;
        xmax *= d;
        ymax *= d;
    }

    public boolean contains(double x, double y) {
        return x >= xmin && x <= xmax && y >= ymin && y <= ymax;
    }

    public boolean contains(Point p) {
        return contains(p.x, p.y);
    }

    public boolean overlap(Box o) {
        return !(o.xmin > xmax || o.xmax < xmin || o.ymin > ymax || o.ymax < ymin);
    }

    @Override
    public String toString() {
        return "Box[" + xmin + "," + ymin + "," + xmax + "," + ymax + "]";
    }
}
