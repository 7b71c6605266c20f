// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.core;

/**
 * A camera: center in map units (x, y, 0..1), scale (2^zoom), zoomLevel (whole part of the zoom),
 * bearing and tilt in degrees.
 */
public class MapPosition {
    public double x = 0.5;
    public double y = 0.5;
    public double scale = 1;
    public int zoomLevel = 0;
    public float bearing;
    public float tilt;

    public MapPosition() {
    }

    public MapPosition(double latitude, double longitude, double scale, float tilt) {
        setPosition(latitude, longitude);
        setScale(scale);
        this.tilt = tilt;
    }

    public void copy(MapPosition other) {
        this.x = other.x;
        this.y = other.y;
        this.scale = other.scale;
        this.zoomLevel = other.zoomLevel;
        this.bearing = other.bearing;
        this.tilt = other.tilt;
    }

    public float getBearing() {
        return bearing;
    }

    public MapPosition setBearing(float bearing) {
        this.bearing = bearing;
        return this;
    }

    public float getTilt() {
        return tilt;
    }

    public MapPosition setTilt(float tilt) {
        this.tilt = tilt;
        return this;
    }

    public MapPosition setPosition(double latitude, double longitude) {
        this.x = MercatorProjection.longitudeToX(longitude);
        this.y = MercatorProjection.latitudeToY(latitude);
        return this;
    }

    public MapPosition setPosition(GeoPoint p) {
        return setPosition(p.getLatitude(), p.getLongitude());
    }

    public double getScale() {
        return scale;
    }

    public MapPosition setScale(double scale) {
        this.scale = scale;
        this.zoomLevel = (int) Math.floor(Math.log(scale) / Math.log(2) + 1E-9);
        return this;
    }

    /** Sets a (possibly fractional) zoom: scale becomes 2^zoom. */
    public MapPosition setZoom(double zoom) {
        return setScale(Math.pow(2, zoom));
    }

    public double getZoom() {
        return Math.log(scale) / Math.log(2);
    }

    public MapPosition setZoomLevel(int zoomLevel) {
        this.zoomLevel = zoomLevel;
        this.scale = 1 << zoomLevel;
        return this;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public double getLatitude() {
        return MercatorProjection.toLatitude(y);
    }

    public double getLongitude() {
        return MercatorProjection.toLongitude(x);
    }

    public GeoPoint getGeoPoint() {
        return new GeoPoint(getLatitude(), getLongitude());
    }

    /**
     * Centers on the box and picks the largest scale at which the box fits a view of
     * viewWidth x viewHeight pixels (bearing and tilt are not taken into account).
     */
    public MapPosition setByBoundingBox(BoundingBox bbox, int viewWidth, int viewHeight) {
        double minx = MercatorProjection.longitudeToX(bbox.getMinLongitude());
        double maxx = MercatorProjection.longitudeToX(bbox.getMaxLongitude());
        double miny = MercatorProjection.latitudeToY(bbox.getMaxLatitude());
        double maxy = MercatorProjection.latitudeToY(bbox.getMinLatitude());
        double dx = Math.abs(maxx - minx);
        double dy = Math.abs(maxy - miny);
        double zx = dx > 0 ? viewWidth / (dx * Tile.SIZE) : Double.MAX_VALUE;
        double zy = dy > 0 ? viewHeight / (dy * Tile.SIZE) : Double.MAX_VALUE;
        double s = Math.min(zx, zy);
        if (s == Double.MAX_VALUE || s <= 0 || Double.isNaN(s)) s = scale;
        this.x = (minx + maxx) / 2;
        this.y = (miny + maxy) / 2;
        return setScale(s);
    }

    @Override
    public String toString() {
        return "[X:" + x + ", Y:" + y + ", Z:" + zoomLevel + "] lat:" + getLatitude() + ", lon:" + getLongitude()
                + " scale:" + scale + " bearing:" + bearing + " tilt:" + tilt;
    }
}
