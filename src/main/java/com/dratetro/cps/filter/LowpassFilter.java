package com.dratetro.cps.filter;

import com.dratetro.cps.helper.LatLong;

public class LowpassFilter {
    /**
     * low pass filter for a lat long position
     * @param old_value old value
     * @param new_value new value
     * @param a smoothing factor
     * @return smoothened value for new value
     */
	public static LatLong lowpassFilter( LatLong old_value, LatLong new_value, double a) {
		// Latitude and longitude are filtered independently with the same factor.
		return new LatLong( lowpassFilter( old_value.latitude, new_value.latitude, a ), lowpassFilter( old_value.longitude, new_value.longitude, a ));
	}

    /**
     * low pass filter for a single value
     * @param old_value old value
     * @param new_value new value
     * @param a smoothing factor
     * @return smoothened value for new value
     */
    public static double lowpassFilter( double old_value, double new_value, double a) {
        // a=0 keeps the old value and a=1 returns the new one. For example, old 10, new 20 and a
        // 0.25 give 12.5.
        return old_value+ a*( new_value - old_value);
    }
}
