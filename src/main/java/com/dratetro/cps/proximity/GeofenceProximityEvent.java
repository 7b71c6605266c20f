/*
 * Represents a polygon-shaped proximity area for a campaign. Either constructor stores the
 * vertices as LatLong values together with the floor. Each position update is tested against the
 * polygon and the floor, and the callback hears of every update. An active campaign then schedules
 * a trigger that carries the containment result.
 */
package com.dratetro.cps.proximity;

import android.util.Pair;

import com.dratetro.app.android.dratetro.base.data.Campaign;
import com.dratetro.cps.abstracts.DefaultProximityEvent;
import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.helper.LatLongUtils;
import com.dratetro.cps.interfaces.IBeaconProximityCallback;

import org.threeten.bp.Instant;

/**
 * Event class for geofences.
 */
public class GeofenceProximityEvent extends DefaultProximityEvent {

	/********************************************************************
	 * Variables
	 *******************************************************************/

	/**
	 * The geofence to use for distributing events
	 */
	private final LatLong[] geoFence;

	/********************************************************************
	 * Constructors + Initialisers
	 *******************************************************************/
	public GeofenceProximityEvent(final Campaign c, final IBeaconProximityCallback callback, final LatLong[] geoFence, int floor){
		super(c, callback);

		// The caller's array is kept by reference, so later changes to it alter the fence.
		this.geoFence = geoFence;
        setFloor(floor);
	}
	
	public GeofenceProximityEvent(final Campaign c, final IBeaconProximityCallback callback, final Pair<Double,Double>[] geoFence, int floor){
		super(c, callback);
		
		LatLong[] tmp = new LatLong[geoFence.length];
		
		for (int i = 0; i < geoFence.length; i++) {
			Pair<Double,Double> pair = geoFence[i];
			// Each pair is read as first = latitude and second = longitude, matching the argument
			// order used when building a LatLong from lat and lng.
			tmp[i] = new LatLong(pair.first, pair.second);
		}
		
		this.geoFence = tmp;
        setFloor(floor);
	}

	/********************************************************************
	 * Methods
	 *******************************************************************/
	@Override
	protected boolean isWithinArea(LatLong currentPos) {
		return LatLongUtils.hittestPolygon(geoFence, currentPos);
	}

	
	/**
	 * Trigger the action from the scheduler
	 */
	private void triggerFromSchedule(boolean mIsContained){
		trigger(mIsContained);
	}
	@Override
	public void onNewPosition(LatLong position, int floor){
		if(campaign != null) {
			final Instant mNow = Instant.now();
			// The floor must match unless floor checking is off. Because of the short-circuit, a
			// floor mismatch skips the polygon test entirely.
			final boolean mContained = ((getFloor() == floor || !getCheckFloor()) && isWithinArea(position));

			callback.onNewPosition(this);
			if(campaign.isActive(mNow, mContained))
				campaign.schedule(0L, () -> triggerFromSchedule(mContained), mContained);
		}
	}
}
