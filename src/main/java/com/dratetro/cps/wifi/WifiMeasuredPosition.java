/*
 * Locates one access point from several measuring points, each with an estimated distance. Each
 * new, unseen point is treated as a circle and intersected with the circle of each earlier point.
 * Each intersection votes for every candidate center within 1.5 of it, or becomes a new candidate
 * if none is that close. After each vote, the candidate with the most votes becomes realCenter
 * once it has at least 3, with its count as realConfidence, and each callback receives it as a
 * Hotspot.
 */
package com.dratetro.cps.wifi;

import com.dratetro.cps.database.Hotspot;
import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.helper.LatLongUtils;
import com.dratetro.cps.helper.Utils;
import com.dratetro.cps.interfaces.IWifiMeasurementCallback;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WifiMeasuredPosition
{
	private LinkedList<LatLong> measuringPoints;
	private LinkedList<Double> estimatedDistances;
	/**
	 * Public fields read by WifiFingerPrinter.storeHotspot; realConfidence stays Integer.MIN_VALUE
	 * until a center is chosen.
	 */
	public LatLong realCenter = null;
	public int realConfidence = Integer.MIN_VALUE;
	/**
	 * Maps each candidate center to its number of votes.
	 */
	private ConcurrentHashMap<LatLong, Integer> candidateCounts = new ConcurrentHashMap<LatLong, Integer>();
    private LinkedList<IWifiMeasurementCallback> callbacks = null;
    private String bssid = null;

	/**
	 * Starts the two index-aligned lists with the first point and its distance;
	 * computeIntersections pairs them by index.
	 */
	public WifiMeasuredPosition(String bssid, LatLong startPoint,
								double estimatedDistance, LinkedList<IWifiMeasurementCallback> callbacks)
	{
		String message = "Added initial Measuring Point @ " + startPoint.toString();
        this.callbacks = callbacks;
        this.bssid = bssid;
		this.measuringPoints = new LinkedList<LatLong>();
		this.estimatedDistances = new LinkedList<Double>();
		this.estimatedDistances.add(estimatedDistance);
		this.measuringPoints.add(startPoint);
	}

	/**
	 * ConcurrentHashMap lets put run while its entry set is being iterated. A point that hits no
	 * existing candidate is added as a new candidate with 1 vote.
	 */
	private void addVirtualCenter(LatLong did)
	{
		if (candidateCounts.isEmpty())
		{
			candidateCounts.put(did, 1);
		}
		else
		{
			// each center near the point gains a hit; if none is near, the point becomes a new candidate
			boolean hit = false;
			for (Map.Entry<LatLong, Integer> entry : candidateCounts.entrySet())
			{
				// One intersection may add a vote to several candidates that lie near it.
				if (LatLongUtils.hittestCircleWithPoint(entry.getKey(), 1.5, did))
				{
					entry.setValue(entry.getValue()+1);
					hit = true;
				}
			}
			if (!hit)
			{
				candidateCounts.put(did, 1);
			}
		}

		selectRealCenter();
	}

	/**
	 * Each call pairs only the newest point with every earlier one, so with points 0, 1 and 2 it
	 * tries the pairs (0, 2) and (1, 2). With fewer than 3 points nothing is computed.
	 */
	private void computeIntersections()
	{ 
		if (this.measuringPoints.size() < 3)
		{
			return;
		}

		for (int i = 0; i < this.measuringPoints.size()-1; i++)
		{
			LatLong p1 = measuringPoints.get(i);
			double r1 = this.estimatedDistances.get(i);
			LatLong p2 = measuringPoints.getLast();
			double r2 = this.estimatedDistances.getLast();
			LatLong[] dids = LatLongUtils.scxsc(p1, r1, p2, r2);
			if (dids == null)
			{
				// Skips only this pair; the remaining earlier points are still tried.
				continue; // no intersections / circles
			}
			else
			{
				for (int j = 0; j < dids.length; j++)
				{
					String message = "We have found some Intersections @ " + dids[j].toString();
					this.addVirtualCenter(dids[j]);
				}
			}
		}
	}

	private void selectRealCenter()
	{
		// choose virtual center with most occurrences
		String message = "found "+candidateCounts.size() + " virtual Centers";
		if (candidateCounts.size()==0)
		{
			return;
		}
		// The code takes the last entry of the list sorted by value as the most-voted candidate.
		List<?> candidateCountList = Utils.sortByValue(candidateCounts);
		@SuppressWarnings("unchecked")
		Map.Entry<LatLong, Integer> candidate = (Map.Entry<LatLong, Integer>) candidateCountList.get(candidateCounts.size()-1);
		message = "highest candidate:"+ candidate.getValue();
		if (candidate.getValue()>= 3)
		{
			this.realCenter = candidate.getKey();
			this.realConfidence = candidate.getValue();
			message = "found confident center @" + this.realCenter.toString()+ " with confidence "+ this.realConfidence+ " and bssid = "+this.bssid;
            // Runs on every vote while the top candidate has 3 or more votes, so callbacks can
            // receive the same center repeatedly.
            for (IWifiMeasurementCallback callback:callbacks){
                callback.onNewMeasurement(new Hotspot(bssid, this.realCenter,this.realConfidence));
            }
		}

		for (int i = candidateCountList.size(); i > 0; i--)
		{
			if (candidate.getValue()>= 3)
			{
				message = "ExperimentData hotspot with " + this.bssid + " @ " + this.realCenter;
			}
		}
	}

	public void addMeasurement(LatLong llong, double aDouble)
	{
		String message = "Trying to add a new Measurement @ " + llong.toString()+"isMP "+ this.isMeasurementPoint();
		// A point already in the list, by LatLong equality, is ignored and triggers no
		// intersections.
		if (this.isMeasurementPoint() && !this.measuringPoints.contains(llong))
		{
			message = "added new unique measuringpoint, total="+this.measuringPoints.size();
			this.measuringPoints.add(llong);
			this.estimatedDistances.add(aDouble);
			this.computeIntersections();
		}
	}

	public List<Double> getEstimatedDistance()
	{
		return this.estimatedDistances;
	}

	public boolean isMeasurementPoint()
	{
		return this.measuringPoints !=null;
	}

	public void reset(double estimatedDistance)
	{
		if (this.isMeasurementPoint())
		{
            
		}
	}
}
