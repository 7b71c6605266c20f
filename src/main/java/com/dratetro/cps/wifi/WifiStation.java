/*
 * Keeps a running distance estimate for one station: each measurement replaces the estimate,
 * records how far it moved and adds the previous estimate to a sum that getDeltaDistance averages.
 */
package com.dratetro.cps.wifi;

import com.dratetro.cps.helper.Utils;

public class WifiStation {
	private long sampleSize=0;
	private double deltaDistance;
	private double lastDistanceDifference;
	private double estimatedDistance;
	
	public WifiStation(double calculatedDistance){
		this.estimatedDistance=calculatedDistance;
	}
	
	/**
	 * With estimate 5, addMeasurement(3) sets lastDistanceDifference to 2, adds 5 to deltaDistance
	 * and makes 3 the estimate.
	 */
	public void addMeasurement(double calculatedDistance){
		double abs=Utils.abs(estimatedDistance-calculatedDistance);
		lastDistanceDifference=abs;
		deltaDistance=deltaDistance+estimatedDistance;
		this.estimatedDistance=calculatedDistance;
		sampleSize++;
	
	}
	
	/**
	 * Before any addMeasurement or reset, sampleSize is 0, so this yields NaN.
	 */
	public double getDeltaDistance(){
		return deltaDistance/sampleSize;	
	}
	
	public double getEstimatedDistance(){
		return this.estimatedDistance;
	}
	
	public double getLastDistanceDifference(){
		return lastDistanceDifference;
	}
	
	public long getSampleSize(){
		return sampleSize;
	}
	
	public void reset(double calcDistance){
		sampleSize=1;
		lastDistanceDifference=0;
		deltaDistance=estimatedDistance;
		this.estimatedDistance=calcDistance;
	}
}
