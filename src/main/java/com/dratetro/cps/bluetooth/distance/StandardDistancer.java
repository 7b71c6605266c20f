/*
 * Estimates a beacon distance as scale * (rssi / txPower) ^ exponent + offset, with the defaults
 * used unless the three-argument constructor replaces them; when rssi equals txPower, the defaults
 * give 0.89976 + 0.111 = 1.01076.
 */
package com.dratetro.cps.bluetooth.distance;

/**
 * default: d = 0,89976 * x ^ 7,7095 + 0,111
 *
 */
public class StandardDistancer implements IBeaconDistance {

	private double	scale	 = 0.89976;
	private double	exponent = 7.7095;
	private double	offset	 = 0.111;

	@Override
	public double getDistance(double rssi, int txPower) {
		return this.scale * Math.pow(rssi / txPower, this.exponent) + this.offset;
	}

	public StandardDistancer() {
	}

	public StandardDistancer(double scale, double exponent, double offset) {
		this.scale = scale;
		this.exponent = exponent;
		this.offset = offset;
		
	}
}
