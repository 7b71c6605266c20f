package com.bririrex.util;

import com.dratetro.app.android.dratetro.base.data.Frontend;
import com.dratetro.app.android.dratetro.core.Utils;
import com.dratetro.cps.helper.LatLong;

public class LatLongUtils {

    /**
     * WGS84 equatorial radius in meters.
     */
    public static final double EQUATORIAL_RADIUS = 6378137.0; //meters


    public static LatLong fromLocation(Frontend.Location location) {
        return new LatLong(location.getLatitude(), location.getLongitude());
    }

    /**
     * Calculates the resulting coordinate of the move described by
     * a bearing and a distance.
     *
     * @param startLatLong
     *            start coordinate
     * @param distance
     *            distance in meters
     * @param bearingDeg
     *            bearing in degree
     * @return coordinate after moving
     */
    public static LatLong getPosFromBearingAndDistance(LatLong startLatLong, double distance, double bearingDeg) {
        final double lat1 = Utils.rad(startLatLong.latitude);
        final double lon1 = Utils.rad(startLatLong.longitude);
        // Converts meters to radians on a sphere of equatorial radius: 6378.137 m gives 0.001 rad.
        final double angularDistance = distance / 1000.0 / 6378.137;
        final double bearing = Utils.rad(bearingDeg);

        // Great-circle destination from start point, bearing and angular distance.
        double lat2 = Math.asin( Math.sin(lat1)*Math.cos(angularDistance) +
                Math.cos(lat1)*Math.sin(angularDistance)*Math.cos(bearing) );


        double lon2 = lon1 + Math.atan2(Math.sin(bearing)*Math.sin(angularDistance)*Math.cos(lat1),
                Math.cos(angularDistance)-Math.sin(lat1)*Math.sin(lat2));
        // Wraps longitude into [-π, π). For example, 3.5 rad gives (3.5 + 3π) mod 2π − π ≈ −2.78.
        // Adding 3π keeps the left operand positive for inputs above −3π.
        lon2 = (lon2+3*Math.PI)%(2*Math.PI) - Math.PI;
        lon2 = Utils.deg(lon2);
        lat2 = Utils.deg(lat2);
        return new LatLong(lat2, lon2);
    }

}
