package com.dratetro.cps.wifi;

import com.dratetro.cps.filter.AdaptiveLowpassFilter;
import com.dratetro.cps.filter.LowpassFilter;
import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.interfaces.IWifiMeasurementCallback;

import java.util.LinkedList;

/**
 * One scanned access point, keyed by bssid. The ordering follows the current distance estimate,
 * nearest first.
 */
public class WifiStationPrint implements Comparable<WifiStationPrint> {

	private String bssid;
	private long timestamp;
	private double frequency;
	private double signalStrength;
	private WifiStation station;
	private Double fingerPrint;
	private AdaptiveLowpassFilter distanceFilter;
	/**
	 * Smoothing factor used by LowpassFilter for both signal strength and distance.
	 */
	private double filterAlpha=0.19;
	private WifiMeasuredPosition measuredPosition;
	private double routerHeight=1.0;
	private static final String logTag = WifiStationPrint.class.getSimpleName();
	
	/**
	 * Constructor of the class
	 */
	public WifiStationPrint(String bssid, double fingerPrint, int frequency, int signalStrength) {
		String msg = "Inserted new Station with value=" + fingerPrint;
		distanceFilter=new AdaptiveLowpassFilter(500,filterAlpha);
		this.bssid = bssid;
		this.timestamp = System.currentTimeMillis();
		this.frequency = frequency;
		this.signalStrength = signalStrength;	
		station=new WifiStation(calculateDistance(signalStrength,frequency,routerHeight));
		this.fingerPrint = fingerPrint;
	}
	
	/**
	 * At -60 the polynomial gives about 21.8 ft, which is 6.65 m. With routerHeight 1.0 the result
	 * is about 6.57 m.
	 */
	public double calculateDistance (double signalLevelInDb, double freqInMHz, double routerHeight) {
	
		// polynomial fit of the signal level, the result is converted from feet to meters
		double m=52.33325511*signalLevelInDb + 730.24198315 + Math.pow(signalLevelInDb, 2)*1.35152407 + Math.pow(signalLevelInDb,3)*0.01481265 + Math.pow(signalLevelInDb,4)*0.000059 + 0.9750654;
		 // Takes routerHeight off as the other side of a right triangle. The result is NaN when
		 // the converted distance is below routerHeight.
		 return Math.sqrt(Math.pow(((m*0.3048)),2)-Math.pow(routerHeight,2));
		 
	}
	
	public String getBssid(){
		return this.bssid;
	}
	
	/**
	 * station is null for prints built with a known position. This getter and the other
	 * station-based getters then return 0.
	 */
	public double getDeltaDistance(){
		if(station!=null){
			return station.getDeltaDistance();
		}
		return 0;
	}
	public double getDistance(){
		if(station!=null){
			return station.getEstimatedDistance();
		}
		return 0;
	}

	public Double getFingerPrint(){
		return this.fingerPrint;
	}
	
	public long getSampleSize(){
		if(station!=null){
			return station.getSampleSize();
		}
		return 0;
	}
	
	public long getTimestamp(){
		return this.timestamp;
	}	
	
	public WifiMeasuredPosition getWifiMeasuredPosition(){
		return this.measuredPosition;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (timestamp ^ (timestamp >>> 32));
		long temp;
		temp = Double.doubleToLongBits(frequency);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}
	
	public boolean isMeasuredPoint(){
		return measuredPosition != null;
	}
	
	public double lastDistanceDifference(){
		if(station!=null){
			return station.getLastDistanceDifference();			
		}	
		return 0;
	}
	
	/**
	 * This method must reset this station if the bssid of the new scanned access point
	 * is equals with the bssid of this access point. The fingerprint will be set to the new one. 
	 */
	public void reset(Double fingerPrint, int frequency, int signalStrength){
		
		timestamp= System.currentTimeMillis();
		this.fingerPrint = fingerPrint;
		this.frequency=frequency;
		this.signalStrength = signalStrength;
		// Smooths between the old estimate and the new distance, then restarts the WifiStation
		// statistics with that value.
		this.station.reset(LowpassFilter.lowpassFilter(this.station.getEstimatedDistance(),this.calculateDistance(this.signalStrength,this.frequency, routerHeight), filterAlpha));
		String msg = "got RESET with bssid="+this.bssid+" fingerPrint="+fingerPrint+" ;est.Distance="+station.getEstimatedDistance() + " ;deltaDistance="+this.station.getDeltaDistance()+ " ;lastDiffDistance="+this.station.getLastDistanceDifference();
	}
	
	
	/**
	 * This method must update this station if the bssid of the new scanned access point
	 * is equals with the bssid of this access point. The fingerprint will be set to the new one. 
	 */
	public void update(Double fingerPrint, int frequency, int signalStrength){
		timestamp = System.currentTimeMillis();
		this.fingerPrint = fingerPrint;
		this.frequency = frequency;
		// Signal strength is smoothed first and the distance is derived from it. That distance is
		// smoothed again against the previous estimate.
		this.signalStrength = LowpassFilter.lowpassFilter(this.signalStrength,signalStrength, filterAlpha);
		this.station.addMeasurement(LowpassFilter.lowpassFilter(this.station.getEstimatedDistance(),this.calculateDistance(this.signalStrength,this.frequency, routerHeight), filterAlpha));
	}

	@Override
	public int compareTo(WifiStationPrint another) {
		// A null argument sorts before this print.
		if(another==null) return 1;
		if(this.getDistance()>another.getDistance()) return 1;
		if(this.getDistance()<another.getDistance()) return -1;
		return 0;
	}
	/**
	 * This method must update this station if the bssid of the new scanned access point
	 * is equals with the bssid of this access point. The fingerprint will be set to the new one. 
	 */
	public void update(Double fingerPrint, int frequency, int signalStrength, LatLong knownPosition){
		timestamp = System.currentTimeMillis();
		this.fingerPrint = fingerPrint;
		this.frequency = frequency;
		this.signalStrength = LowpassFilter.lowpassFilter(this.signalStrength,signalStrength, filterAlpha);
		// measuredPosition is set only by the known-position constructor. Prints built by the
		// other constructor leave it null.
		this.measuredPosition.addMeasurement(knownPosition, this.calculateDistance(this.signalStrength,this.frequency, routerHeight));
	}
	/**
	 * Constructor of this class for known positions.
	 * @param knownPosition the position of this fingerprint
	 */
	public WifiStationPrint(String bssid, double fingerPrint, int frequency, int signalStrength, LatLong knownPosition, LinkedList<IWifiMeasurementCallback> measurementCallbacks) {
		String msg = "Inserted new Station with known Pos and with value=" + fingerPrint;
		distanceFilter=new AdaptiveLowpassFilter(500,frequency);
		this.bssid = bssid;
		this.timestamp = System.currentTimeMillis();
		this.frequency = frequency;
		this.signalStrength = signalStrength;	
		// No WifiStation is created here, so the distance getters return 0. This form of print is
		// updated through update with knownPosition.
		this.measuredPosition=new WifiMeasuredPosition(bssid, knownPosition, this.calculateDistance(this.signalStrength,frequency, routerHeight), measurementCallbacks);
		this.fingerPrint = fingerPrint;
	}

	
	


}
