// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.layers.marker;

import org.oscim.backend.canvas.Bitmap;

/** A marker image and where its anchor (the item's point) sits on it. */
public class MarkerSymbol {

    public enum HotspotPlace {
        CENTER, BOTTOM_CENTER
    }

    protected final Bitmap mBitmap;
    protected final HotspotPlace mHotspot;
    protected final boolean mBillboard;

    public MarkerSymbol(Bitmap bitmap, HotspotPlace hotspot) {
        this(bitmap, hotspot, true);
    }

    public MarkerSymbol(Bitmap bitmap, HotspotPlace hotspot, boolean billboard) {
        mBitmap = bitmap;
        mHotspot = hotspot;
        mBillboard = billboard;
    }

    public int getWidth() {
        return mBitmap == null ? 0 : mBitmap.getWidth();
    }

    public int getHeight() {
        return mBitmap == null ? 0 : mBitmap.getHeight();
    }

    /**
     * True when a touch lies on the image. dx, dy: the anchor's position minus the touch position,
     * in view pixels.
     */
    public boolean isInside(float dx, float dy) {
        float w = getWidth(), h = getHeight();
        if (Math.abs(dx) > w / 2) return false;
        if (mHotspot == HotspotPlace.BOTTOM_CENTER)
            return dy >= 0 && dy <= h;
        return Math.abs(dy) <= h / 2;
    }
}
