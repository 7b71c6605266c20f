/*
 * Turns Wi-Fi scan results into one WifiStationPrint per BSSID and reports an average distance
 * figure to the registered IWifiHandler objects. Each addAll call stores the results (newest per
 * BSSID, stamped with arrival time), then updateWifiDataStore feeds them into the prints. Outside
 * measurement mode it drops results older than 2 s and prints idle for over 1.5 s, then recomputes
 * the average. Measurement mode starts when addAll receives a position: prints then get that
 * position and the measurement callbacks, nothing is pruned, and handlers get the last average
 * again. A later scan without a position stores the measured hotspots and clears the prints.
 */
package com.dratetro.cps.wifi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.dratetro.cps.database.CacheDBAdapter;
import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.helper.Utils;
import com.dratetro.cps.interfaces.IWifiMeasurementCallback;
import com.dratetro.cps.interfaces.IWifiHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/***
 * WifiFingerprinter is responsible for collecting data points of wifi for later use. We consume the
 * result set provided by wifimanager and adjust this data to our needs, providing it to any wifi
 * related callbacks.
 */
public class WifiFingerPrinter
{
	/**
	 * Scan results older than this are removed in updateWifiDataStore, except in measurement mode.
	 */
	private final long maxAgeMillis = 2000;
	/**
	 * Outside measurement mode, a print whose timestamp is older than this is reset on its next
	 * sample or removed when pruned.
	 */
	private final long timestampLimitMillis = 1500;
	/**
	 * Number of levels passed to WifiManager.calculateSignalLevel, so signal levels range from 0
	 * to 499.
	 */
	private final int signalLevelSteps = 500;
	/**
	 * Maps each scan result to the System.currentTimeMillis() of its arrival; add keeps one entry
	 * per BSSID.
	 */
	private HashMap<ScanResult, Long> scanResults = null;
	private HashMap<String, WifiStationPrint> fingerPrints;
	private LinkedList<IWifiHandler> handlers = null;
	private CacheDBAdapter dbAdapter = null;
	private double averageDistance = 0;
	private LatLong measurementPosition = null;
	/**
	 * Stays null with the two-argument constructor; otherwise it is handed to each print created
	 * in measurement mode.
	 */
	private LinkedList<IWifiMeasurementCallback> measurementCallbacks = null;

	protected WifiFingerPrinter(Context context, IWifiHandler handler)
	{
		this.dbAdapter = new CacheDBAdapter(context);
		this.scanResults = new HashMap<ScanResult, Long>();
		this.fingerPrints = new HashMap<String, WifiStationPrint>();
		this.handlers = new LinkedList<IWifiHandler>();
		this.handlers.add(handler);
	}

	/**
	 * The callbacks are copied into a new list, so later changes to the caller's list don't reach
	 * this instance.
	 */
	protected WifiFingerPrinter(Context context, IWifiHandler handler, LinkedList<IWifiMeasurementCallback> callbacks){
		this(context, handler);
		this.measurementCallbacks = new LinkedList<IWifiMeasurementCallback>();
		this.measurementCallbacks.addAll(callbacks);
	}


	/**
	 * Makes two passes over the prints. The first averages lastDistanceDifference over prints
	 * below 10. The second offers every print to storeHotspot and averages the differences of
	 * prints with deltaDistance at most 50, a difference at most 5% above the first average and at
	 * least 5 samples. Example: a first average of 2.0 gives a cap of 2.1, so a print with
	 * difference 2.05 and 6 samples counts.
	 */
	private void calculateAverageDistance()
	{
		int count = 0;
		double averageDistance = 0;

		int count2 = 0;
		double averageDistance2 = 0;

		for (Map.Entry<String, WifiStationPrint> entry : fingerPrints.entrySet())
		{
			WifiStationPrint printEntry = entry.getValue();

			if (printEntry.lastDistanceDifference()<10)
			{
				averageDistance2+=printEntry.lastDistanceDifference();
				count2++;
			}
		}

		averageDistance2/=count2;

		for (Map.Entry<String, WifiStationPrint> entry : fingerPrints.entrySet())
		{
			WifiStationPrint printEntry = entry.getValue();
			storeHotspot(printEntry);

			if (!(printEntry.getDeltaDistance()>50)&&!(printEntry.lastDistanceDifference()>increaseByPercent(5d, averageDistance2)))
			{
				if (printEntry.getSampleSize()>=5)
				{
					String message = "got UPDATE with bssid="+printEntry.getBssid()+" fingerPrint="+printEntry.getFingerPrint()+" ;est.Distance="+printEntry.getDistance() + " ;deltaDistance="+printEntry.getDeltaDistance() + " ;lastDiffDistance="+printEntry.lastDistanceDifference();

					count++;
					averageDistance += printEntry.lastDistanceDifference();
				}
			}
		}

		// With no station counted, handlers receive 0, as before the first calculation.
		averageDistance = count > 0 ? averageDistance / count : 0;
		averageDistance = Utils.abs(averageDistance); // ensure a positive value
		String message = "Calculated "+count+" Wifis with total:"+fingerPrints.size();
		// Kept so reportLastAverage can send the same value again during measurement mode.
		this.averageDistance = averageDistance;
		notifyHandlers(averageDistance);
	}

	private void reportLastAverage(){
		String message = "Calculated Wifis with total:"+fingerPrints.size();
		notifyHandlers(this.averageDistance);
	}

	private void notifyHandlers(double print){
		for (IWifiHandler handler : handlers)
		{
			handler.receiveResults(print);
		}
	}

	/**
	 * Writes only a print whose measured position has a center with confidence above 2; prints
	 * without a WifiMeasuredPosition are skipped.
	 */
	private void storeHotspot(WifiStationPrint wsp){
		WifiMeasuredPosition measuredPosition = wsp.getWifiMeasuredPosition();
		if (measuredPosition != null)
		{
			if (measuredPosition.realCenter != null && measuredPosition.realConfidence>2)
			{
				String message = "Wrote "+wsp.getBssid() +" into Database.";
				this.dbAdapter.addHotspot(wsp.getBssid(), measuredPosition.realCenter, measuredPosition.realConfidence);
			}
		}

	}

	/**
	 * The map is keyed by ScanResult, so finding an earlier result for the same BSSID needs a
	 * scan; at most one old entry is removed before the new one is stored with the current time.
	 */
	protected void add(ScanResult scanResult)
	{
		Iterator<Map.Entry<ScanResult, Long>> it = this.scanResults.entrySet().iterator();
		boolean replace = false;
		ScanResult oldResult = null;

		while (it.hasNext() && !replace)
		{
			Map.Entry<ScanResult, Long> entry = it.next();
			oldResult = entry.getKey();
			if (oldResult.BSSID.equals(scanResult.BSSID))
			{
				replace = true;
			}
		}

		if (replace)
		{
			this.scanResults.remove(oldResult);
		}

		this.scanResults.put(scanResult, System.currentTimeMillis());
	}

	/**
	 * A scan without a position ends measurement mode, offers the fingerprints gathered at
	 * measuring points to storeHotspot and then discards them.
	 */
	protected void addAll(List<ScanResult> wifiList)
	{
		if (this.isMeasurementPoint()){
			for (WifiStationPrint wsp : this.fingerPrints.values()) storeHotspot(wsp);
			this.measurementPosition = null;
			this.fingerPrints.clear();
		}
		Iterator<ScanResult> i = wifiList.iterator();
		while (i.hasNext()) this.add(i.next());
		this.updateWifiDataStore();
	}

	/**
	 * Coming from normal mode, the prints are cleared so measured prints start empty; while
	 * already measuring, they are kept and only the position moves to llong.
	 */
	protected void addAll(List<ScanResult> wifiList, LatLong llong)
	{
		if (this.measurementPosition == null){
			this.fingerPrints.clear();
		}
		this.measurementPosition = llong;
		Iterator<ScanResult> i = wifiList.iterator();
		while (i.hasNext()) this.add(i.next());
		this.updateWifiDataStore();
	}

	public HashMap<String, WifiStationPrint> getFingerPrints()
	{
		return fingerPrints;
	}

	public boolean isMeasurementPoint(){
		return this.measurementPosition !=null;
	}

	protected void registerWifiHandler(IWifiHandler handler)
	{
		if (this.handlers !=null){
			this.handlers.add(handler);
		}
	}

	protected void unregisterWifiHandler(IWifiHandler handler)
	{
		if (this.handlers !=null){
			this.handlers.remove(handler);
		}
	}

	@SuppressLint("NewApi")
	protected void updateWifiDataStore()
	{
		String message = "updateWifiDataStore invoked() withMeasure: "+ this.isMeasurementPoint() +" and wifis: "+this.scanResults.size();
		Iterator<Map.Entry<ScanResult, Long>> it = this.scanResults.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry<ScanResult, Long> entry = it.next();
			// Example: a result stored at 1000 ms is dropped at 3500 ms, since 1000 < 3500 - 2000;
			// in measurement mode it stays however old it is.
			if (entry.getValue()<(System.currentTimeMillis()-maxAgeMillis)&&!this.isMeasurementPoint())
			{
				it.remove();
				continue;
			}
			ScanResult result = entry.getKey();

			int signalLvl = 0;
			int level = 0;
			int freq = 0;
			try{
				// If any of these reads throws, the result is skipped for this round.
				signalLvl = WifiManager.calculateSignalLevel(result.level, signalLevelSteps);
				level = result.level;
				freq = result.frequency;
			}catch(Exception e){continue;}

			// run and put / update all scan results with the corresponding station we want to track
			// and from which we want to receive a FingerPrint beneath their station provided by the
			// scan results
			if (this.fingerPrints.containsKey(result.BSSID))
			{
				Iterator<Map.Entry<String, WifiStationPrint>> iterator = this.fingerPrints.entrySet().iterator();
				while (iterator.hasNext())
				{
					Map.Entry<String, WifiStationPrint> ent = iterator.next();
					if (ent.getKey().equals(result.BSSID))
					{
						WifiStationPrint p = ent.getValue();
						if (this.isMeasurementPoint()){
							p.update((double)signalLvl, freq, level, this.measurementPosition);
						}
						else {
							long age = p.getTimestamp();
							long now = System.currentTimeMillis();
							// A print idle for over 1.5 s starts again through reset instead of
							// taking the new sample through update.
							if (age<(now-this.timestampLimitMillis))
							{
								p.reset((double)signalLvl, freq, level);
							}
							else {
								p.update((double)signalLvl, freq, level);
							}
						}
						break;
					}
				}
			}
			else
			{
				if (this.isMeasurementPoint()){
					// Only prints created in measurement mode get the position and the measurement
					// callbacks.
					this.fingerPrints.put(result.BSSID, new WifiStationPrint(result.BSSID, signalLvl, freq, level, this.measurementPosition, this.measurementCallbacks));
				}
				else
				{
					this.fingerPrints.put(result.BSSID, new WifiStationPrint(result.BSSID, signalLvl, freq, level));
				}
			}
		}

		// drop stale stations unless measuring
		Iterator<Map.Entry<String, WifiStationPrint>> it2 = fingerPrints.entrySet().iterator();

		while (it2.hasNext())
		{
			Map.Entry<String, WifiStationPrint> ent2 = it2.next();
			long age = ent2.getValue().getTimestamp();
			long now = System.currentTimeMillis();

			if (age<(now-timestampLimitMillis)&&!this.isMeasurementPoint())
			{
				it2.remove();
			}
		}


		// In measurement mode handlers get the stored average unchanged; otherwise it is
		// recomputed from the current prints.
		if (this.isMeasurementPoint()){
			this.reportLastAverage();
		}else{
			this.calculateAverageDistance();
		}
	}

	/**
	 * Raises amount by value percent: increaseByPercent(5, 2.0) = 2.0 + 2.0 / 100 * 5 = 2.1.
	 */
	private double increaseByPercent(double value, double amount)
	{
		return amount+(amount / 100 * value);
	}
}
