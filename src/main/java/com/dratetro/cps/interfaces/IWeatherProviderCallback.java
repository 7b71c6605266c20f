/*
 * Callback that receives an IWeather object once weather data is available.
 */
package com.dratetro.cps.interfaces;

public interface IWeatherProviderCallback {

    void onWeatherIsAvailable(IWeather weather);
}
