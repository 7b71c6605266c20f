package com.dratetro.cps.weather;

import com.dratetro.cps.core.Core;
import com.dratetro.cps.interfaces.IWeather;
import com.dratetro.cps.interfaces.IWeatherProvider;
import com.dratetro.cps.interfaces.IWeatherProviderCallback;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Singleton that pulls weather from the core's provider on a daemon timer and hands it to the
 * core.
 */
public class WeatherDataController implements IWeatherProviderCallback {
    private final Core core;
    private Timer timer;

    private static WeatherDataController instance;

    private WeatherDataController(Core core) {
        this.core = core;
    }

    /** A TimerTask can be scheduled only once, so every schedule call gets a new one. */
    private TimerTask newRefreshTask() {
        return new TimerTask() {
            @Override
            public void run() {
                refreshWeather();
            }
        };
    }

    private void cancelTimer(){
        if(timer != null){
            timer.cancel();
            timer.purge();
        }
    }

    /**
     * A synchronous provider's data goes to the core at once. An async one reports back through
     * onWeatherIsAvailable. Without a provider nothing happens.
     */
    private void refreshWeather(){
        IWeatherProvider provider = core.getWeatherDataProvider();
        if(provider != null){
            if(provider.isWeatherProviderAsync()){
                provider.getWeatherDataAsync(this);
            }else{
                core.setWeather(provider.getWeatherData());
            }
        }
    }

    /**
     * Replaces any running timer. The provider is queried at once, then every interval (seconds,
     * IWeatherProvider.weatherUpdateInterval). The core passed after the first call is ignored.
     */
    public static void schedule(Core core, int intervalSeconds) {
        if(instance == null){
            instance = new WeatherDataController(core);
        }
        instance.cancelTimer();
        // Daemon thread, so this timer does not keep the process alive.
        instance.timer = new Timer("weatherTimer", true);
        instance.timer.schedule(instance.newRefreshTask(), 0, intervalSeconds * 1000L);
    }

    /**
     * Keeps the instance, so a later schedule call reuses it and its core.
     */
    public static void teardown() {
        if(instance != null){
            instance.cancelTimer();
        }
    }

    @Override
    public void onWeatherIsAvailable(IWeather weather) {
        core.setWeather(weather);
    }
}
