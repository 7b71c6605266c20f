/*
 * Immutable latitude and longitude in degrees, checked by LatLongUtils on construction unless the
 * caller passes verify as false. Equality and hashing compare the exact bit patterns of both
 * doubles, and ordering sorts by longitude first, then latitude.
 */
package com.dratetro.cps.helper;

import com.dratetro.app.android.dratetro.base.data.Frontend;

import java.io.Serializable;

/**
 * A latitude/longitude pair.
 */
public class LatLong implements Comparable<LatLong>, Serializable {
    private static final long serialVersionUID = 1L;

    public final double latitude;

    public final double longitude;

    public LatLong(double lat, double lon) {
        LatLongUtils.validateLatitude(lat);
        LatLongUtils.validateLongitude(lon);

        latitude = lat;
        longitude = lon;
    }

    /**
     * With verify false, out-of-range values are stored as given; isCorrect can check them later.
     */
    public LatLong(double lat, double lon, boolean verify) {
        if (verify) {
            LatLongUtils.validateLatitude(lat);
            LatLongUtils.validateLongitude(lon);
        }
        latitude = lat;
        longitude = lon;
    }

    public LatLong(Frontend.Location location) {
        this(location.getLatitude(), location.getLongitude());
    }


    public double diffLatTo(LatLong point2) {
        return Utils.abs(this.latitude - point2.latitude);
    }


    public double diffLonTo(LatLong point2) {
        return Utils.abs(this.longitude - point2.longitude);
    }


    /**
     * Builds a new LatLong from the absolute differences through the validating constructor; for
     * (10, 20) and (12, 15) the result is (2, 5).
     */
    public LatLong diffTo(LatLong point2) {
        return new LatLong(diffLatTo(point2), diffLonTo(point2));
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LatLong)) {
            return false;
        }
        LatLong other = (LatLong) obj;
        // Comparing bit patterns makes NaN equal to NaN but treats 0.0 and -0.0 as different.
        if (Double.doubleToLongBits(this.latitude) != Double
                .doubleToLongBits(other.latitude)) {
            return false;
        }
        if (Double.doubleToLongBits(this.longitude) != Double
                .doubleToLongBits(other.longitude)) {
            return false;
        }
        return true;
    }


    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp;
        temp = Double.doubleToLongBits(this.latitude);
        // Each double's 64 bits are folded to 32 by xoring the high and low halves, then combined
        // as 31 * (31 + latHash) + lonHash, which stays consistent with equals.
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(this.longitude);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }


    public boolean isCorrect() {
        try {
            LatLongUtils.validateLatitude(this.latitude);
            LatLongUtils.validateLongitude(this.longitude);
        } catch (IllegalArgumentException e) {
            return false;
        }
        return true;
    }


    public double latitudeAsRadians() {
        return Utils.rad(this.latitude);
    }


    public double longitudeAsRadians() {
        return Utils.rad(this.longitude);
    }


    @Override
    public String toString() {
        return "latitude=" + this.latitude + ", longitude=" + this.longitude;
    }


    @Override
    public int compareTo(LatLong other) {
        // Latitude only breaks ties, so (10, 5) sorts before (0, 6) because longitude 5 is less
        // than 6.
        if (this.longitude > other.longitude) {
            return 1;
        } else if (this.longitude < other.longitude) {
            return -1;
        } else if (this.latitude > other.latitude) {
            return 1;
        } else if (this.latitude < other.latitude) {
            return -1;
        } else {
            return 0;
        }
    }
}
