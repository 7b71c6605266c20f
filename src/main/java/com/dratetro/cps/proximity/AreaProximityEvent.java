/*
 * Represents a circular proximity area around one coordinate for a campaign. Each position update
 * is tested against the centre and radius, and also against the floor unless floor checking is
 * off. The callback hears of every update, and an active campaign schedules the trigger with the
 * containment result.
 */
package com.dratetro.cps.proximity;

import com.dratetro.app.android.dratetro.base.data.Campaign;
import com.dratetro.cps.abstracts.DefaultProximityEvent;
import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.helper.LatLongUtils;
import com.dratetro.cps.interfaces.IBeaconProximityCallback;

import org.threeten.bp.Instant;

/**
 * A simple area ProximityEvent
 */
public class AreaProximityEvent extends DefaultProximityEvent {

	/********************************************************************
	 * Variables
	 *******************************************************************/
	private LatLong position;
	/**
	 * Compared inclusively against LatLongUtils.distance, so it must be in the same unit that
	 * method returns.
	 */
	private double geofenceRadius;
	
	/********************************************************************
	 * Constructors + Initialisers
	 *******************************************************************/
	public AreaProximityEvent(final Campaign c, final IBeaconProximityCallback callback, double lat, double lng, double geofenceRadius, int floor){
		super(c, callback);
		
		//Apply constructor variables
		this.position = new LatLong(lat, lng);
		this.geofenceRadius = geofenceRadius;
		setFloor(floor);
	}

	/********************************************************************
	 * Methods
	 *******************************************************************/
	/**
	 * Trigger the action from the scheduler
	 */
	private void triggerFromSchedule(boolean mIsContained){
		trigger(mIsContained);
	}
	
	public LatLong getPosition(){
		return position;
	}
	@Override
	protected boolean isWithinArea(LatLong currentPos) {
		 return LatLongUtils.distance(position, currentPos) <= geofenceRadius;
	}
	
	@Override
	public void onNewPosition(LatLong position, int floor){
		if(campaign != null) {
			final Instant mNow = Instant.now();
			// The parameter position shadows the field; it is the device position, measured
			// against the stored centre. With floor checking off, the floor value is ignored.
			final boolean mContained = ((getFloor() == floor || !getCheckFloor()) && isWithinArea(position));

			// This runs before the activity check, so the callback sees every update even while
			// the campaign is inactive.
			callback.onNewPosition(this);
			if(campaign.isActive(mNow, mContained))
				campaign.schedule(0L, () -> triggerFromSchedule(mContained), mContained);
		}
	}
}
