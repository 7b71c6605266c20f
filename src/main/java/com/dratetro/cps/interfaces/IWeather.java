package com.dratetro.cps.interfaces;

import java.util.Date;
import java.util.List;

public interface IWeather {

    /**
     * @param required the weather a constraint asks for
     * @return true if this weather meets it
     */
    boolean fulfillsConstraintsTo(IWeather required);

    double getCurrentTemperature();

    void setCurrentTemperature(double currentTemperature);

    double getFeltTemperature();

    void setFeltTemperature(double feltTemperature);

    double getMinTemperature();

    void setMinTemperature(double minTemperature);

    double getMaxTemperature();

    void setMaxTemperature(double maxTemperature);

    Date getLastRefreshDate();

    void setLastRefreshDate(Date date);

    List<String> getStatus();

    void setStatus(List<String> status);
}
