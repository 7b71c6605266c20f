/*
 * Unit conversions for meters and milliseconds, plus a hypotenuse that avoids overflow.
 */
package com.dratetro.cps.helper;

public class Maths {

	public static double distanceInKm(double distance){
		return distance / 1000;
	}

	public static double timeFromMStoH(double time){
		double s = time / 1000;
		double h = s /  3600;
		return h;
	}

	public static double hypot(double x, double y)  {
		// avoids the overflow of sqrt(x*x+y*y)
		double r = 0;
		// Dividing by the larger magnitude keeps r*r at most 1; x=3, y=4 gives 4*sqrt(1.5625)=5,
		// and both zero give 0.
		if (Math.abs(x) > Math.abs(y)) {
			r = y/x;
			r = Math.abs(x)*Math.sqrt(1+r*r);
		}
		else if (y != 0) {
			r = x/y;
			r = Math.abs(y)*Math.sqrt(1+r*r);
		}
		return r;
	}

}
