package com.dratetro.cps.filter;

import com.dratetro.cps.helper.Utils;

/**
 * An adaptive low pass filter.
 */
public class AdaptiveLowpassFilter {


	/**
	 * acceleration vector threshold to adjust between fast and slow updates
	 */
	private double threshold = 0.02;

	/**
	 * the lower alpha the slower the updates
	 */
	private double a;

	/**
	 * >>1 will slow down updates more
	 */
	private double slowdownFactor = 3.0;

	/**
	 * the filtered acceleration data
	 */
	private double x, y, z = 0.0;

	/**
	 * 
	 * @param sampleRate number of acceleration values per second
	 * @param frequency inverse of the time constant for filtering
	 */
	public AdaptiveLowpassFilter(double sampleRate, double frequency) {
		// a = dt/(RC+dt) with RC = 1/frequency. For example, sampleRate 50 and frequency 5 give dt
		// 0.02 and a = 0.02/0.22 ≈ 0.091.
		double deltaT = 1.0/sampleRate;
		this.a = deltaT/(1.0/frequency + deltaT);
	}
	
    private double computeAlpha() {
        return computeAlpha(x, y, z);
    }

    private double computeAlpha(double vx, double vy, double vz) {
        // choose between slow and fast update by weighting
        double difference = Math.abs(Utils.norm(x,y,z)-Utils.norm(vx,vy,vz));
        // the greater the difference the greater t
        double t = Utils.clamp((difference/threshold)-1, 0.0, 1.0);
        // would produce fast and slow updates depending on whether t is 0 or 1; t in between results
        // in weighted averaging
        return t*a  + (1-t)*a/slowdownFactor;
    }
	
	public void addX(double vx) {
        double alpha = this.computeAlpha(vx, y, z);
        // Exponential smoothing. The state starts at 0, so early outputs are pulled toward zero
        // until enough samples have arrived.
        this.x = vx*alpha + (x*(1.0-alpha));
	}
	
	/**
	 * z is left unchanged by this call.
	 */
	public void addXY(double vx, double vy) {
        double alpha = this.computeAlpha(vx, vy, z);
        this.x = vx*alpha + (x*(1.0-alpha));
        this.y = vy*alpha + (y*(1.0-alpha));
	}

    /**
     * Add a new acceleration value to the filter mechanism and filter it.
     * @param vx x accel
     * @param vy y accel
     * @param vz z accel
     */
	public void addXYZ(double vx, double vy, double vz) {
        double alpha = this.computeAlpha(vx, vy, vz);
        this.x = vx*alpha + (x*(1.0-alpha));
        this.y = vy*alpha + (y*(1.0-alpha));
        this.z = vz*alpha + (z*(1.0-alpha));
	}

    public double getX() { return x; }

    public double getY() {
        return y;
    }

    public double getZ() { return z; }
}
