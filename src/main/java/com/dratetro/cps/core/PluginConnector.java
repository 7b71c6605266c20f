/*
 * Gives plugins read access to the fused state: bearing, floor, inaccuracy, position and relative
 * height come from the Smelter, and weather comes from Core. The position callback is kept here
 * for getOnPositionCallback and is also forwarded to Core's position controller.
 */
package com.dratetro.cps.core;

import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.interfaces.ICps;
import com.dratetro.cps.interfaces.ICpsPluginConnector;
import com.dratetro.cps.interfaces.IOnPositionCallback;
import com.dratetro.cps.interfaces.IWeather;

public class PluginConnector implements ICpsPluginConnector {
	private IOnPositionCallback positionCallback;

	private Smelter smelter;

    private final Core core;

	PluginConnector(Smelter smelter, Core core) {
		this.smelter = smelter;
        this.core = core;
	}

	@Override
	public double getCurrentBearing() {
		return smelter.getBearing();
	}

	@Override
	public int getCurrentFloor() {
		// Returns an int, so the Smelter's floor must not be null here, or unboxing it throws.
		return smelter.getFloor();
	}

	@Override
	public double getCurrentInaccuracy() {
		return smelter.getInaccuracy();
	}

	@Override
	public LatLong getCurrentPosition() {
		return smelter.getCurrentPosition();
	}

	@Override
	public double getCurrentRelativeHeight() {
		return smelter.getRelativeHeight();
	}

    @Override
	public IWeather getCurrentWeather()
    {
        return this.core.getWeather();
    }

	@Override
	public IOnPositionCallback getOnPositionCallback() {
		return this.positionCallback;
	}

	@Override
	public LatLong getPositionOfPositionProvider(ICps.Plugins positionProvider) {
		return smelter.getPositionOfPositionProvider(positionProvider);
	}

    @Override
    public boolean isValidMapMatchedPosition(LatLong position, int floor)
    {
        throw new NotImplementedException();
    }

    public static class NotImplementedException extends RuntimeException
    {
        private static final long serialVersionUID = 1L;

        public NotImplementedException()
        {
        }
    }

	@Override
	public void setOnPositionCallback(IOnPositionCallback opc) {
		// A non-null callback first clears the controller's callback and then registers the new
		// one; a null callback skips the clear, but registering null still removes any previous
		// callback.
		if (opc != null) {
			this.core.unregisterOnPositionCallback();
        }
		this.positionCallback = opc;
		this.core.registerOnPositionCallback(opc);;
	}

}
