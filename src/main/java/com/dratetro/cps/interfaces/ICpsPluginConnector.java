package com.dratetro.cps.interfaces;

import com.dratetro.cps.helper.LatLong;

/**
 * A plugin's read access to the fused state of the positioning core.
 */
public interface ICpsPluginConnector {

    double getCurrentBearing();

    int getCurrentFloor();

    double getCurrentInaccuracy();

    LatLong getCurrentPosition();

    double getCurrentRelativeHeight();

    IWeather getCurrentWeather();

    IOnPositionCallback getOnPositionCallback();

    LatLong getPositionOfPositionProvider(ICps.Plugins positionProvider);

    boolean isValidMapMatchedPosition(LatLong position, int floor);

    void setOnPositionCallback(IOnPositionCallback callback);
}
