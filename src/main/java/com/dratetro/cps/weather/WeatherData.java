/*
 * Holds one weather snapshot (minimum, maximum, current and felt temperature, refresh time, status
 * names) and tests whether it satisfies another IWeather used as a requirement. A requirement
 * leaves a temperature bound open by keeping it at Double.MIN_VALUE and leaves the status open
 * with a null list; any other bound must be strictly passed by the current temperature, and the
 * two status lists must share an entry. One constructor stamps only the refresh time, while the
 * other copies a backend reading.
 */
package com.dratetro.cps.weather;

import com.dratetro.app.android.dratetro.base.data.Backend;
import com.dratetro.app.android.dratetro.base.persistence.database.Tables;
import com.dratetro.cps.interfaces.IWeather;

import java.util.Collections;
import java.util.Date;
import java.util.List;

public class WeatherData implements IWeather {
    /**
     * Double.MIN_VALUE marks a value as unset, and fulfillsConstraintsTo reads it in a
     * requirement's bounds as no limit.
     */
    private double minTemperature = Double.MIN_VALUE;
    private double maxTemperature = Double.MIN_VALUE;
    private double currentTemperature = Double.MIN_VALUE;
    private double feltTemperature = Double.MIN_VALUE;
    private Date lastRefreshDate = null;
    private List<String> status = null;

    public WeatherData() {
        this.lastRefreshDate = new Date();
    }

    /**
     * Returns true as soon as one entry of the first list equals one of the second, e.g. [CLOUDY]
     * against [RAIN, CLOUDY]; a null or empty list on either side gives false.
     */
    private boolean statusFulfilled(List<String> typeofWeather, List<String> requiredWeather) {
        if(typeofWeather != null && requiredWeather != null) {
            for (String type:typeofWeather) {
                for (String required:requiredWeather) {
                    if (type.equals(required)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }



    @Override
    public boolean fulfillsConstraintsTo(IWeather required) {
        // Bounds are strict: with a required range of 5 to 20, a current 20 fails and 19.5 passes.
        // A required status list fails when this snapshot's own status is null.
        return (this.currentTemperature > required.getMinTemperature() || required.getMinTemperature() == Double.MIN_VALUE)
                && (this.currentTemperature < required.getMaxTemperature() || required.getMaxTemperature() == Double.MIN_VALUE)
                && (required.getStatus() == null || statusFulfilled(this.getStatus(), required.getStatus()));
    }

    @Override
    public double getCurrentTemperature() {
        return currentTemperature;
    }

    @Override
    public double getFeltTemperature() { return feltTemperature; }

    @Override
    public Date getLastRefreshDate() {
        return this.lastRefreshDate;
    }

    @Override
    public double getMaxTemperature() { return maxTemperature; }

    @Override
    public double getMinTemperature() {
        return minTemperature;
    }

    @Override
    public List<String> getStatus() { return status; }

    @Override
    public void setCurrentTemperature(double currentTemperature) {
        this.currentTemperature = currentTemperature;
    }

    @Override
    public void setFeltTemperature(double feltTemperature) { this.feltTemperature = feltTemperature; }

    @Override
    public void setLastRefreshDate(Date date) {
        lastRefreshDate = date;
    }

    @Override
    public void setMaxTemperature(double maxTemperature) { this.maxTemperature = maxTemperature; }

    @Override
    public void setMinTemperature(double minTemperature) { this.minTemperature = minTemperature; }

    @Override
    public void setStatus(List<String> status) { this.status = status; }

    /**
     * The backend's status ("cloudy") becomes the one-entry list of its constant's name ("CLOUDY"),
     * the names that a requirement's status list holds.
     */
    public WeatherData(Backend.Weather weatherData) {
        this.minTemperature = weatherData.getTemperatureMinimal();
        this.maxTemperature = weatherData.getTemperatureMaximal();
        this.currentTemperature = weatherData.getTemperatureCurrent();
        this.feltTemperature = weatherData.getTemperatureFelt();
        // Converts the backend Instant to a Date through its epoch milliseconds.
        this.lastRefreshDate = new Date(weatherData.getUpdateInstant().toEpochMilli());
        this.status = Collections.singletonList(Tables.Campaign.Constraint.Weather.Type.Companion.get(weatherData.getStatus()).name());
    }
}
