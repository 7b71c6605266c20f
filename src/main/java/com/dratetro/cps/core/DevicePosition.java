/*
 * Wraps one position together with its source plugin and connector through APositionSmelter;
 * differences in latitude, longitude or both, and the ordering, all delegate to the matching
 * LatLong methods on the two current positions, so sorting DevicePositions sorts them by LatLong's
 * compareTo.
 */
package com.dratetro.cps.core;

import com.dratetro.cps.abstracts.ACpsPlugin;
import com.dratetro.cps.abstracts.APositionSmelter;
import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.interfaces.ICpsPluginConnector;

public class DevicePosition extends APositionSmelter implements Comparable<DevicePosition> {

	public DevicePosition(LatLong currentPosition, ACpsPlugin source, ICpsPluginConnector connector) {
		super(currentPosition, source, connector);
	}

	@Override
	public LatLong getDiff(DevicePosition pos) {
		return getCurrentPosition().diffTo(pos.getCurrentPosition());
	}

	@Override
	public double getLatitudeDiff(DevicePosition pos) {
		return getCurrentPosition().diffLatTo(pos.getCurrentPosition());
	}

	@Override
	public double getLongitudeDiff(DevicePosition pos) {
		return getCurrentPosition().diffLonTo(pos.getCurrentPosition());
	}

	@Override
	public int compareTo(DevicePosition pos) {
		return getCurrentPosition().compareTo(pos.getCurrentPosition());
	}

}
