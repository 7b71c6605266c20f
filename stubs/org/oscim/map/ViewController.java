// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.map;

import org.oscim.core.BoundingBox;
import org.oscim.core.MapPosition;
import org.oscim.core.MercatorProjection;

/** The map's viewport: changes to the camera are clamped to the zoom, tilt and area limits. */
public class ViewController extends Viewport {

    ViewController(Map map) {
        super(map, new MapPosition());
    }

    /** Sets the camera (clamped to the limits) and asks the map to update. */
    public void setMapPosition(MapPosition p) {
        synchronized (this) {
            mPos.copy(p);
            clamp();
        }
        mMap.updateMap(true);
    }

    protected void clamp() {
        double minScale = Math.pow(2, mMinZoom), maxScale = Math.pow(2, mMaxZoom);
        if (mPos.scale < minScale) mPos.setScale(minScale);
        else if (mPos.scale > maxScale) mPos.setScale(maxScale);
        else mPos.setScale(mPos.scale);
        mPos.tilt = Math.max(0, Math.min(mMaxTilt, mPos.tilt));
        float b = mPos.bearing % 360;
        if (b > 180) b -= 360;
        if (b <= -180) b += 360;
        mPos.bearing = b;
        mPos.x = Math.max(mMinX, Math.min(mMaxX, mPos.x));
        mPos.y = Math.max(mMinY, Math.min(mMaxY, mPos.y));
    }

    public void setTilt(float tilt) {
        synchronized (this) {
            mPos.tilt = tilt;
            clamp();
        }
        mMap.updateMap(true);
    }

    public void setMaxTilt(float maxTilt) {
        synchronized (this) {
            mMaxTilt = maxTilt;
            clamp();
        }
    }

    /** Keeps the map center inside the box. */
    public void setMapLimit(BoundingBox box) {
        synchronized (this) {
            mMinX = MercatorProjection.longitudeToX(box.getMinLongitude());
            mMaxX = MercatorProjection.longitudeToX(box.getMaxLongitude());
            mMinY = MercatorProjection.latitudeToY(box.getMaxLatitude());
            mMaxY = MercatorProjection.latitudeToY(box.getMinLatitude());
            if (mMinX > mMaxX) { double t = mMinX; mMinX = mMaxX; mMaxX = t; }
            if (mMinY > mMaxY) { double t = mMinY; mMinY = mMaxY; mMaxY = t; }
            clamp();
        }
        mMap.updateMap(true);
    }

    /** Moves the point the camera looks at away from the view center (fractions of half the view, -1..1). */
    public void setMapViewCenter(float x, float y) {
        synchronized (this) {
            mPivotX = x;
            mPivotY = y;
        }
        mMap.updateMap(true);
    }

    public void setMinZoomLevel(int minZoom) {
        synchronized (this) {
            mMinZoom = minZoom;
            clamp();
        }
    }

    public void setMaxZoomLevel(int maxZoom) {
        synchronized (this) {
            mMaxZoom = maxZoom;
            clamp();
        }
    }

    /** Pans by a pixel distance in the view (the content follows the finger). */
    public void moveMap(float dx, float dy) {
        synchronized (this) {
            org.oscim.core.Point p = new org.oscim.core.Point();
            fromScreen(mMap.getWidth() / 2.0 - dx + mPivotX * mMap.getWidth() / 2.0,
                    mMap.getHeight() / 2.0 - dy + mPivotY * mMap.getHeight() / 2.0, 0, p);
            mPos.x = p.x;
            mPos.y = p.y;
            clamp();
        }
        mMap.updateMap(true);
    }

    /** Scales by factor, keeping the map point under the view pixel (px, py) in place. */
    public void scaleMap(float factor, float px, float py) {
        synchronized (this) {
            org.oscim.core.Point before = new org.oscim.core.Point();
            fromScreen(px, py, 0, before);
            mPos.setScale(mPos.scale * factor);
            clamp();
            org.oscim.core.Point after = new org.oscim.core.Point();
            fromScreen(px, py, 0, after);
            mPos.x += before.x - after.x;
            mPos.y += before.y - after.y;
            clamp();
        }
        mMap.updateMap(true);
    }
}
