// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.map;

import org.oscim.core.Box;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.core.MercatorProjection;
import org.oscim.core.Point;
import org.oscim.core.Tile;

/**
 * The camera and its projection between map units (x, y 0..1) and view pixels. Screen points
 * from toScreenPoint are relative to the view center; fromScreenPoint takes absolute view pixels.
 * The map is turned clockwise by the bearing and foreshortened by cos(tilt); a height offset (in
 * meters, see Utils.applyVerticalOffset) lifts a point by its pixel length times sin(tilt).
 */
public class Viewport {
    static final double EARTH_CIRCUMFERENCE = 40075016.686;

    protected final Map mMap;
    protected final MapPosition mPos;

    protected int mMinZoom = 0;
    protected int mMaxZoom = 22;
    protected float mMaxTilt = 65;
    protected double mMinX = 0, mMinY = 0, mMaxX = 1, mMaxY = 1;
    /** View center offset, as a fraction of half the view size (-1..1). */
    protected float mPivotX, mPivotY;

    protected Viewport(Map map, MapPosition pos) {
        mMap = map;
        mPos = pos;
    }

    protected void copyFrom(Viewport o) {
        mPos.copy(o.mPos);
        mMinZoom = o.mMinZoom;
        mMaxZoom = o.mMaxZoom;
        mMaxTilt = o.mMaxTilt;
        mMinX = o.mMinX;
        mMinY = o.mMinY;
        mMaxX = o.mMaxX;
        mMaxY = o.mMaxY;
        mPivotX = o.mPivotX;
        mPivotY = o.mPivotY;
    }

    /** Copies the position into out; true when it differed. */
    public synchronized boolean getMapPosition(MapPosition out) {
        boolean changed = out.x != mPos.x || out.y != mPos.y || out.scale != mPos.scale
                || out.bearing != mPos.bearing || out.tilt != mPos.tilt;
        out.copy(mPos);
        return changed;
    }

    public synchronized void getSyncMapPosition(MapPosition out) {
        out.copy(mPos);
    }

    public int getMinZoomLevel() {
        return mMinZoom;
    }

    public int getMaxZoomLevel() {
        return mMaxZoom;
    }

    protected double worldSize() {
        return Tile.SIZE * mPos.scale;
    }

    /** Pixels per meter at the current scale and latitude. */
    protected double pixelsPerMeter() {
        double lat = MercatorProjection.toLatitude(mPos.y);
        return worldSize() / (EARTH_CIRCUMFERENCE * Math.cos(Math.toRadians(lat)));
    }

    /** Map units to view pixels relative to the view center; height in meters. */
    protected synchronized void toScreen(double mx, double my, float heightOffset, Point out) {
        double ws = worldSize();
        double dx = (mx - mPos.x) * ws;
        double dy = (my - mPos.y) * ws;
        double b = Math.toRadians(mPos.bearing);
        double t = Math.toRadians(mPos.tilt);
        double rx = dx * Math.cos(b) - dy * Math.sin(b);
        double ry = dx * Math.sin(b) + dy * Math.cos(b);
        ry = ry * Math.cos(t) - heightOffset * pixelsPerMeter() * Math.sin(t);
        out.x = rx + mPivotX * mMap.getWidth() / 2.0;
        out.y = ry + mPivotY * mMap.getHeight() / 2.0;
    }

    /** Absolute view pixels to map units; height in meters. */
    protected synchronized void fromScreen(double sx, double sy, float heightOffset, Point out) {
        double ws = worldSize();
        double rx = sx - mMap.getWidth() / 2.0 - mPivotX * mMap.getWidth() / 2.0;
        double ry = sy - mMap.getHeight() / 2.0 - mPivotY * mMap.getHeight() / 2.0;
        double b = Math.toRadians(mPos.bearing);
        double t = Math.toRadians(mPos.tilt);
        ry = (ry + heightOffset * pixelsPerMeter() * Math.sin(t)) / Math.cos(t);
        double dx = rx * Math.cos(b) + ry * Math.sin(b);
        double dy = -rx * Math.sin(b) + ry * Math.cos(b);
        out.x = mPos.x + dx / ws;
        out.y = mPos.y + dy / ws;
    }

    /** The point's view position relative to the view center, for a layer lifted by heightOffset. */
    public void toScreenPoint(GeoPoint geoPoint, float heightOffset, Point out) {
        Point p = MercatorProjection.project(geoPoint, null);
        toScreen(p.x, p.y, heightOffset, out);
    }

    /** The geographic point under the view pixel (x, y). */
    public GeoPoint fromScreenPoint(float x, float y) {
        return fromScreenPoint3d(x, y, 0);
    }

    /** The geographic point under the view pixel (x, y) on a layer lifted by heightOffset. */
    public GeoPoint fromScreenPoint3d(float x, float y, float heightOffset) {
        Point p = new Point();
        fromScreen(x, y, heightOffset, p);
        return new GeoPoint(MercatorProjection.toLatitude(p.y), MercatorProjection.toLongitude(p.x));
    }

    /** The visible area, grown by expand pixels on each side, in map units. */
    public Box getBBox(Box out, int expand) {
        if (out == null) out = new Box();
        double w = mMap.getWidth(), h = mMap.getHeight();
        double[][] corners = {{-expand, -expand}, {w + expand, -expand}, {-expand, h + expand}, {w + expand, h + expand}};
        Point p = new Point();
        out.xmin = out.ymin = Double.MAX_VALUE;
        out.xmax = out.ymax = -Double.MAX_VALUE;
        for (double[] c : corners) {
            fromScreen(c[0], c[1], 0, p);
            out.xmin = Math.min(out.xmin, p.x);
            out.ymin = Math.min(out.ymin, p.y);
            out.xmax = Math.max(out.xmax, p.x);
            out.ymax = Math.max(out.ymax, p.y);
        }
        return out;
    }
}
