package com.dratetro.cps.interfaces;

import android.content.Context;

import com.dratetro.cps.Cps;
import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.listener.PositionController;
import com.dratetro.cps.listener.ProximityController;
import com.dratetro.cps.settings.PluginSettingsManager;

import java.util.List;

/**
 * Entry point for listener registration, plugin loading, forced positions and lifecycle calls.
 * Instances come from Factory below.
 */
public interface ICps {

    /**
     * This enum represents all public plug-ins. If a new plug-in is created, then its
     * name should be added to this list.
     */
    enum Plugins {
        /**
         * Each constant holds the plugin name that equalsName, preparedName and toString use. The
         * constant's own name is never used in them, so changing one of these strings changes
         * every lookup built on it.
         */
        BLUETOOTH_LE_SCANNER("BluetoothLEScanner"),
        COMPASS("Compass"),
        NETWORK_POSITION("NetworkPosition"),
        STEP_DETECTION("StepDetection"),
        WIFI_MEASURER("WifiMeasurer"),
        WIFI_MOVEMENT_CONTROLLER("WifiMovementController"),
        WIFI_POSITION("WifiPosition"),
        /**
         * The string differs from the constant name. ULTRASONIC.equalsName("Ultrasonic") is false,
         * and preparedName() gives com.dratetro.cps.plugins.TelocatePlugin.
         */
        ULTRASONIC("TelocatePlugin"),
        WIFI_RTT("WifiRTT"),
        /**
         * As with ULTRASONIC, the string is not derived from the constant name; preparedName()
         * gives com.dratetro.cps.plugins.AccGyroKal.
         */
        KALMAN_GYROSCOPE("AccGyroKal");

        public final String pluginName;

        Plugins(String name) {
            pluginName = name;
        }

        /**
         * A null name yields false instead of throwing. The match is exact and case-sensitive, so
         * "compass" does not match COMPASS.
         */
        public boolean equalsName(String otherName) {
            return otherName != null && pluginName.equals(otherName);
        }

        /**
         * Builds the fully qualified name in the plugins package; for example, WIFI_RTT gives
         * com.dratetro.cps.plugins.WifiRTT.
         */
        public String preparedName() {
            return "com.dratetro.cps.plugins." + pluginName;
        }

        /**
         * Returns the plugin name, not the constant name, so Plugins.valueOf(p.toString()) throws
         * IllegalArgumentException for every constant. Use name() for that round trip.
         */
        @Override
        public String toString() {
            return pluginName;
        }
    }

    /**
     * Both methods return Cps.INSTANCE whenever it is already set. They construct a new Cps only
     * when it is null.
     */
    class Factory {
        /**
         * When an instance already exists, the given context is ignored here. The context only
         * reaches a newly constructed Cps.
         */
        public static Cps getInstance(Context activity) {
            // INSTANCE is being initiated as soon as this is a valid instance
            if (Cps.INSTANCE != null) {
                return Cps.INSTANCE;
            } else {
                Cps cps = new Cps(activity);
                return cps;
            }
        }

        /**
         * Returns instance in which CPSConnector instance should be set
         *
         * @param activity     current activity as context
         * @param cpsConnector connector for CPS
         * @return Cps instance
         */
        public static Cps getInstance(Context activity, ICpsConnector cpsConnector) {
            // An existing instance is reused but has its context and connector replaced, so each
            // call here overrides what earlier callers set.
            if (Cps.INSTANCE != null) {
                Cps.INSTANCE.setActivityContext(activity);
                Cps.INSTANCE.setConnector(cpsConnector);
                return Cps.INSTANCE;
            } else {
                Cps cps = new Cps(activity);
                cps.setConnector(cpsConnector);
                return cps;
            }
        }
    }

    /**
     * Used to add a listening class to the position. If the position listener should be added again during the run
     * the listener is replaced by the newer entry.
     */
    void registerPositionController(PositionController positionListener);

    /**
     * Used to remove a listening class from the position
     */
    void unregisterPositionController(PositionController positionListener);

    /**
     * Adds a new Proximity Controller that listens on new entered beacons regions
     */
    void registerProximityController(ProximityController proximityListener);

    /**
     * Removes a Proximity Controller
     */
    void unregisterProximityController(ProximityController proximityListener);

    /**
     * This method registers the weather provider in order to provide weather data. It unregisters any weather provider and calls @see{@link IWeatherProvider#providerWasUnregistered()}, before registering the new weather provider.
     * @param weatherListener the one and only weather provider
     */
    void registerWeatherDataProvider(IWeatherProvider weatherListener);

    /**
     * This method unregisters the weather provider, if it is the same as the registered one and returns true
     * @param weatherListener weather provider to unregister
     * @return true if provider was unregistered, otherwise false
     */
    boolean unregisterWeatherDataProvider(IWeatherProvider weatherListener);


    /**
     * Checks if a position listener is registered
     */
    boolean isRegistered(PositionController listener);

    /**
     * This method can be used to pause all plugins
     */
    public void pause();

    /**
     * This method can be used to resume all plugins
     */
    public void resume();

    /**
     * Sets current floor by hand for forcing a specified floor.
     *
     * @param floorIndex {@code int} specifies current floor
     */
    void forceFloor(int floorIndex);

    /**
     * Sets force position for center of floor as indoor position, hence, resets outdoor {@code PositionType}. Additionally sets precision for position to the floor level.
     * @param position {@code LatLong} of new position to set
     * @param snapToRoads {@code true} if position is not on outdoor position
     */
    void forcePosition(LatLong position, boolean snapToRoads);


    /**
     * Sets force position with given floor, snap to roads and precision
     *
     * @param position       LatLong of new position to set
     * @param snapToRoads    true if a custom position should be set
     * @param forcedPrecision smaller than 2 is used directly as position precision [m] otherwise previous position precision is used
     */
    void forcePosition(LatLong position, boolean snapToRoads, int forcedPrecision);

    /**
     * Takes the current position object (from CPSDataContainerCenter) and sets it as the current position.
     * Similar to: {@code CPSDataContainerCenter.getInstance().getCurrentPosition()}.
     */
    void resetPositionType();

    /**
     * This method resets the relativity (pressure value) of outside. Afterwards the app needs to be forced to update the height once (e.g. by calling {@link Cps#forceFloor(int floor)})
     *
     * @see com.dratetro.cps.plugins.StepDetection
     */
    void resetPressureRelativity();


    /**
     * This method retrieves first bluetooth beacon, wifi hotspot and groundfloor from the server and inserts it into the database. Hence, UUID, major and minor are needed. Additionally, the UUID must be of the form "xxxxxxxx-yyyy-zzzz-rrrr-ssssssssssss" where x,y,z,r,s are in hexadecimal format. Major and minor should be in range [0,...,99]
     *
     * @param uuid has the form "xxxxxxxx-yyyy-zzzz-rrrr-ssssssssssss" where x,y,z,r,s are in hexadecimal format
     */
    void downloadRadioStationsWithIdentifier(String uuid);

    /**
     * This method should be called, before application is destroyed, in order to close all Connections to database etc.
     */
    void shutdownCPS();

    /**
     * This method should be called, if this CPS Instance is not going to be used anymore. Note that this
     * method does not unsubscribe listeners, but closes all connections and background threads.
     */
    void forceReinitialization(int delay);

    /**
     * Forces server address, when using network positionService. Set to empty string, if you want to use default
     * network positionService server.
     * Note: This method requires the method shutdownCPS, before it can be used again.
     * @param address empty string will delete the server address
     */
    void forceTelocateServerAddress(String address);

    /**
     * This method disables a jump of the position to the outside position. Default value is false.
     * @param flag returns true if outside position wont be used anymore
     */
    void disableOutsidePosition(boolean flag);

    /**
     * Set the activity context, which is needed to use some of the plugins.
     */
    void setActivityContext(Context activity);

    /**
     * Returns the settingsManager, which is being used by the currently plugins.
     * @return PluginSettingsManager instance
     */
    PluginSettingsManager getPluginSettingsManager();

    /**
     * Returns a list of all plugins, which currently are active.
     * @return a list of Cps.plugins
     */
    List<Plugins> getActivePlugins();

    /**
     * Enables given plugins.
     * @param plugins list of plugins, e.g. {@code loadPlugins(Cps.Plugins.STEP_DETECTION, ...)}
     */
    void loadPlugins(Plugins... plugins);

    /**
     * Removes given list of plugins.
     * @param plugins list of plugins
     */
    void unloadPlugins(Plugins... plugins);


    /**
     * This method updates the weather data globally in CPS for all registered listeners. The weather data is saved in CPSDataContainerCenter.weatherData and does not get exported OR used to directly calculate relative height OR temperature.
     * @param weatherData is applied to weatherData variable in DataContainerCenter
     */
    void updateWeatherData(IWeather weatherData);
}
