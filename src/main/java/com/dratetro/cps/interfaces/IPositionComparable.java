package com.dratetro.cps.interfaces;

import com.dratetro.cps.core.DevicePosition;
import com.dratetro.cps.helper.LatLong;

/**
 * Differences between the positions of two device positioners.
 */
public interface IPositionComparable {

    LatLong getDiff(DevicePosition position);

    double getLatitudeDiff(DevicePosition position);

    double getLongitudeDiff(DevicePosition position);
}
