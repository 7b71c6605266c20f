/*
 * Estimates a device position by matching Wi-Fi fingerprints against hotspot positions in the
 * cache database. Construction seeds the database with fixed hotspots and registers with the
 * shared scanner's fingerprinter, whose handler call receiveResults starts each estimate.
 * multilaterate keeps stations with a known hotspot, a last distance difference below 1.75 and an
 * estimated distance below 20. With at least 3 such stations, estimatePosition shifts the nearest
 * hotspot's coordinates by weighted offsets towards the others. The result and a debug map of
 * positions and distances go to the single registered IWifiPositionCallback.
 */
package com.dratetro.cps.wifi;

import android.content.Context;

import com.dratetro.cps.database.CacheDBAdapter;
import com.dratetro.cps.database.Hotspot;
import com.dratetro.cps.helper.DebugObject;
import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.helper.Utils;
import com.dratetro.cps.interfaces.IDebuggable;
import com.dratetro.cps.interfaces.IWifiMeasurementCallback;
import com.dratetro.cps.interfaces.IWifiHandler;
import com.dratetro.cps.interfaces.IWifiPositionCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class WifiPositioner implements IWifiHandler, IWifiMeasurementCallback
{
	private LinkedList<WifiStationPrint> stations = null;
	private Context context = null;
	private IWifiPositionCallback positionCallback = null;
	private static double maxDistanceDifference = 1.75;
	private boolean scanning = true;
	private final WifiScanner scanner;
    private CacheDBAdapter dbAdapter;

    /**
	 * 
	 * @param context
	 *            Application Context
	 * 
	 */
	public WifiPositioner(Context context)
	{
		this.context = context;
		new CreateWiFiDBObjects(context);
		this.scanner = WifiScanner.getInstance(context, this);
		// From here on, each fingerprint update calls receiveResults.
		this.scanner.getWifiFingerPrinter().registerWifiHandler(this);
        this.dbAdapter = new CacheDBAdapter(this.context);
        this.dbAdapter.open();
        this.stations = new LinkedList<WifiStationPrint>();
	}


	private void multilaterate(HashMap<String, WifiStationPrint> fingerPrints){
		String message = "Trying to multilaterate "+fingerPrints.size() + " wifis!";
		ArrayList<WifiStationPrint> wspList = new ArrayList<WifiStationPrint>(10);
		for (Map.Entry<String,WifiStationPrint> station:fingerPrints.entrySet()){
            WifiStationPrint wsp = station.getValue();
			long time = System.currentTimeMillis();
			// Stations with the all-zero BSSID and stations absent from the hotspot table are
			// skipped.
			if (!wspList.contains(wsp) && !wsp.getBssid().contains("00:00:00:00:00:00") && dbAdapter.getHotspot(wsp.getBssid())!=null)
			{
				if (wsp.lastDistanceDifference()< WifiPositioner.maxDistanceDifference && wsp.getDistance() < 20)
				{
					message = "Added a Station with "+wsp.getBssid();
					wspList.add(wsp);
				}
			}
		}

		message = "Found " + wspList.size() + " possible candidates";
        if (wspList.size()>=3){
			this.estimatePosition(wspList);
		}
	}

	private void estimatePosition(ArrayList<WifiStationPrint> stations)
    {
        // Sorts by WifiStationPrint's own ordering; the code then treats element 0 as the nearest
        // station and the last one as the farthest.
        Collections.sort(stations);
		HashMap<String, Object> debugObjects = new HashMap<String, Object>();
		double nearestDistance = 0;
		double farthestDistance = 0;
		WifiStationPrint nearestStation = stations.get(0);
		nearestDistance = nearestStation.getDistance();
		LatLong nearestPosition = dbAdapter.getHotspot(nearestStation.getBssid()).getLatLong();
		// Latitude is shifted by 90 and longitude by 180; the shift cancels in X - XX and Y - YY
		// below.
		double XX = nearestPosition.latitude + 90;
		double YY = nearestPosition.longitude + 180;
		double distanceSum=0;
		for (int i = 1; i < stations.size(); i++){
			WifiStationPrint station = stations.get(i);
			LatLong position = dbAdapter.getHotspot(station.getBssid()).getLatLong();
			distanceSum += Utils.distance(nearestPosition, position);
		}

		// average distance of the other hotspots to the nearest one
		double averageDistance = distanceSum/(stations.size()-1);

		// now exclude long distance wifis!
		for (int i = 1; i < stations.size(); i++){
            WifiStationPrint station = stations.get(i);
			// A hotspot more than twice the average distance from the nearest one is dropped (an
			// average of 10 drops one at 25); i-- keeps the index on the element that moved into
			// place.
			if (Utils.distance(nearestPosition, dbAdapter.getHotspot(station.getBssid()).getLatLong()) > averageDistance*2){
				stations.remove(station);
				i--;
			}
			else{
				double currentDistance = Utils.distance(nearestPosition, dbAdapter.getHotspot(station.getBssid()).getLatLong());
				if (currentDistance > farthestDistance){
					// Holds 0.8 of the last distance that exceeded the value before it: distances
					// of 10 then 12 give 8, then 9.6.
					farthestDistance = currentDistance * 0.8;
				}
			}
		}

		WifiStationPrint farthestStation = stations.get(stations.size()-1);
		double farthestStationDistance = farthestStation.getDistance();

		debugObjects.put("wifi_pos0", nearestPosition);
		debugObjects.put("wifi_dist0", nearestDistance);

		// Stays 1 unless the last station's estimated distance exceeds farthestDistance.
		double scaling = 1;
		if (farthestStationDistance > farthestDistance){
			scaling = Utils.percentFromLocalBoundaries(farthestStationDistance, 0, farthestDistance) / 100;
		}

		nearestDistance = nearestDistance * scaling;
		double nearestRange = nearestDistance * (Utils.percentFromLocalBoundaries(farthestDistance, 0, nearestDistance) /100);

		double distX = 0;
		double distY = 0;

		for (int i = 1; i < stations.size(); i++){
			WifiStationPrint station = stations.get(i);
			double sdistance = station.getDistance();
			double od = Utils.distance(nearestPosition, dbAdapter.getHotspot(station.getBssid()).getLatLong());
			sdistance = sdistance * scaling;
			sdistance = (sdistance * (Utils.percentFromLocalBoundaries(farthestDistance, 0, sdistance) /100));
			LatLong originalPosition = dbAdapter.getHotspot(station.getBssid()).getLatLong();
			double X = originalPosition.latitude + 90;
			double Y = originalPosition.longitude + 180;

			// The weight falls as the percentage from percentFromLocalBoundaries rises, and 100
			// percent gives weight 0.
			double myWeight = 1 - (Utils.percentFromLocalBoundaries(od, nearestRange * 0.9, sdistance) / 100);
			distX += (X-XX) * myWeight;
			distY += (Y-YY) * myWeight;

			String message = "Current BeaconDataWrapper Distance " + sdistance+"- Scaling Factor was "+scaling+" - MaxDist was "+farthestDistance;
			debugObjects.put("wifi_pos" + i, originalPosition);
			debugObjects.put("wifi_dist" + i, sdistance);
		}
		// Divided by the count of all stations, the nearest included, though the nearest adds no
		// offset; the mean offset is then added back to the nearest hotspot's coordinates.
		distX = distX / stations.size();
		distX = nearestPosition.latitude + distX;

		distY = distY / stations.size();
		distY = nearestPosition.longitude + distY;

		try
		{
			LatLong pos = new LatLong(distX, distY);
			stations.size();
			        
            DebugObject dbgObj = new DebugObject();
            dbgObj.setDebuggingObject(debugObjects);
            dbgObj.setType(IDebuggable.DEBUG_TYPE.WIFI_MAPPOSITION);
            // Needs a registered callback: with none, this call throws, the empty catch drops the
            // exception and no position is delivered.
            this.positionCallback.onNewDebuggingObject(dbgObj);
			
			this.triggerCallback(pos);
			
		}
		catch (Exception e)
		{

		}
	}

	@Override
	public void receiveResults(Double fingerPrint)
	{
		// The passed average is not used; the estimate is rebuilt from the fingerprinter's current
		// prints.
		this.multilaterate(scanner.getWifiFingerPrinter().getFingerPrints());
	}

	@Override
	public void onNewMeasurement(Hotspot hotspot) {
	    
    }

    /**
	 * register a fingerprint callback
	 * 
	 * @param wfc
	 */
	public void registerWifiFingerPrintCallback(IWifiPositionCallback wfc)
	{
		this.positionCallback = wfc;
	}

	public void startScan()
	{
		this.scanner.startScan();
	}

	public void stopScan()
	{
		this.scanning = false;
		this.scanner.stopScan();
	}

	/**
	 * Does nothing while no callback is registered.
	 */
	public void triggerCallback(LatLong pos)
	{
		if (this.positionCallback != null)
		{
			this.positionCallback.onNewFingerPrint(pos);
		}
	}

	/**
	 * unregister any fingerprint callback
	 */
	public void unregisterWifiFingerPrintCallback()
	{
		this.positionCallback = null;
	}
}
