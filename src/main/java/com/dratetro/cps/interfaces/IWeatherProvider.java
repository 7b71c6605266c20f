package com.dratetro.cps.interfaces;

/**
 * This interface is used to get weather data from an external source. It can provide the most recent {@link IWeather} data via {@link IWeatherProvider#getWeatherData()} or asynchronously via {@link IWeatherProvider#getWeatherDataAsync(IWeatherProviderCallback)}.
 */
public interface IWeatherProvider {

    /**
     * This method returns the currently most recent {@link IWeather}. If there is not data it returns null
     * @return IWeatherData with weather information or null if none is provided
     */
    IWeather getWeatherData();


    /**
     * This method asks the provider to obtain {@link IWeather} data and notify the {@link com.dratetro.cps.interfaces.IWeatherProviderCallback} with it.
     * @param callback returns the obtained weather data to the implementing interface, e.g., CPS
     */
    void getWeatherDataAsync(final IWeatherProviderCallback callback);


    /**
     * This method returns whether the weather data is obtained online and has no immediate access to data like {@link #getWeatherData()} does.
     * @return boolean whether getter is async
     */
    boolean isWeatherProviderAsync();


    /**
     * This method returns the update interval. If its time to obtain new weather data, the CPS will call, either {@link #getWeatherDataAsync(IWeatherProviderCallback)} or automatically get the data from {@link #getWeatherData()} depending on {@link #isWeatherProviderAsync()}.
     *
     *      CPS automatically executes this task beginning when registerWeatherDataProviderCallback is called.
     * @return int defining the seconds until next update. If update should be stopped, execute method and return -999.
     */
    int weatherUpdateInterval();


    /**
     * This method is called, if CPS is now unregistered. The provider should free up all resources and no longer use that instance (and the Callback function) in the provider
     */
    void providerWasUnregistered();
}
