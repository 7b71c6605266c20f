/*
 * Checks a required weather against the current weather supplied by the core, which is reached
 * through the proximity controller. The constraint is fulfilled only when both values are present
 * and the core weather reports that it meets the required one.
 */
package com.dratetro.cps.proximity;

import com.dratetro.cps.abstracts.ProximityConstraint;
import com.dratetro.cps.interfaces.IWeather;

/**
 * Proximity constraint for the weather.
 */
public class WeatherProximityConstraint extends ProximityConstraint {
	/********************************************************************
	 * Variables
	 *******************************************************************/
	private IWeather weather = null;
	
	
	/********************************************************************
	 * Constructors + Initialisers
	 *******************************************************************/
	public WeatherProximityConstraint(IWeather weather) {
		this.weather = weather;
	}

	
	/********************************************************************
	 * Methods
	 *******************************************************************/
	
	/**
	 * Convenience method to get the current {@link IWeather} from the core
	 */
	private IWeather getCoreWeather() {
		return this.getProximityController().getCore().getWeather();
	}
	
	public IWeather getWeather() {
		return this.weather;
	}

	@Override
	protected boolean hasValidData() {
		// The core weather is looked up on each call rather than cached, so it follows the core's
		// current value.
		return getCoreWeather() != null && this.weather != null;
	}

	@Override
	protected boolean isFulfilled() {
		// Validity is checked first, so a missing value yields false before fulfillsConstraintsTo
		// is called.
		return hasValidData() && this.getCoreWeather().fulfillsConstraintsTo(this.weather);
	}

	public void setWeather(IWeather weather) {
		this.weather = weather;
	}

}
