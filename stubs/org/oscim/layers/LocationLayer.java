// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.layers;

import org.oscim.map.Map;
import org.oscim.renderer.LocationRenderer;

/** Shows the user position (kept, not drawn, here). */
public class LocationLayer extends Layer {
    public final LocationRenderer locationRenderer;
    private double mLatitude;
    private double mLongitude;
    private double mAccuracy;

    public LocationLayer(Map map, float scale) {
        super(map);
        locationRenderer = new LocationRenderer();
        mRenderer = locationRenderer;
    }

    public void setPosition(double latitude, double longitude, double accuracy) {
        synchronized (this) {
            mLatitude = latitude;
            mLongitude = longitude;
            mAccuracy = accuracy;
        }
        mMap.render();
    }

    public synchronized double getLatitude() {
        return mLatitude;
    }

    public synchronized double getLongitude() {
        return mLongitude;
    }

    public synchronized double getAccuracy() {
        return mAccuracy;
    }
}
