/*
 * Forwards positioning requests to one PositionHandler, taken from
 * PositionHandler.getPositionHandler, and to the Core it exposes. The constructor first sets up
 * process-wide state: PRNG fixes, ThreeTen time-zone data and the logging context in
 * Configuration. It then starts the handler on Core.executor and publishes itself as INSTANCE.
 * shutdownCPS drops the handler, so afterwards any method that uses positionHandler without a null
 * check throws NullPointerException.
 */
package com.dratetro.cps;

import android.app.Activity;
import android.content.Context;

import com.dratetro.app.android.dratetro.base.persistence.Preferences;
import com.dratetro.cps.core.Core;
import com.dratetro.cps.handler.PositionHandler;
import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.interfaces.ICps;
import com.dratetro.cps.interfaces.ICpsConnector;
import com.dratetro.cps.interfaces.IWeather;
import com.dratetro.cps.interfaces.IWeatherProvider;
import com.dratetro.cps.listener.PositionController;
import com.dratetro.cps.listener.ProximityController;
import com.dratetro.cps.networking.PRNGFixes;
import com.dratetro.cps.settings.PluginSettingsManager;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.jakewharton.threetenabp.AndroidThreeTen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.checkerframework.checker.nullness.compatqual.NullableDecl;

/**
 * main class for user-library
 * 
 */
public class Cps implements ICps {

	private Context context;
	private PositionHandler positionHandler;

    private ArrayList<ProximityController> proximityControllers = new ArrayList<ProximityController>();

	public Cps(Context context) {

        PRNGFixes.apply();

        this.context = context;
		AndroidThreeTen.init(context);
        Configuration.loggingBaseContext = context;
        positionHandler = PositionHandler.getPositionHandler(this.context);
        Core.executor.execute(positionHandler);
        // INSTANCE is published last, after the handler is submitted, and each new Cps replaces
        // the previous one.
        INSTANCE = this;
	}
    public static Cps INSTANCE;

    @Override
	public Object clone() {
		throw new UnsupportedOperationException("Cloning is not supported at this point");
	}

	/**
	 * Methods guarded this way become no-ops after shutdownCPS.
	 */
	@Override
	public void disableOutsidePosition(boolean disable) {
		if (positionHandler != null) {
			positionHandler.disableOutsidePosition(disable);
		}
	}

	@Override
	public void downloadRadioStationsWithIdentifier(String id) {

		positionHandler.downloadRadioStationsWithIdentifier(id);
	}

	@Override
	public void forceFloor(int floor) {
		if (positionHandler != null) {
			positionHandler.forceFloor(floor);
		}
	}

	@Override
	public void forcePosition(LatLong initialPosition, boolean measureEnvironment) {
		if (positionHandler != null) {
			positionHandler.forcePositionOverride(initialPosition, measureEnvironment);
		}

	}

	@Override
	public void forcePosition(LatLong initialPosition, boolean measureEnvironment, int floor) {
		if (positionHandler != null) {
			positionHandler.forcePositionOverride(initialPosition, measureEnvironment);
			positionHandler.forceFloor(floor);
		}
	}

	@Override
	public void forceReinitialization(int timeout) {
		positionHandler.getCore().forceReinitialization(timeout);
	}

	@Override
	public void forceTelocateServerAddress(String uri) {
		if (positionHandler != null) {
			positionHandler.forceTelocateServerAddress(uri);
		}
	}

	@Override
	public List<Plugins> getActivePlugins() {
		return positionHandler.getCore().getActivePlugins();
	}

	@Override
	public PluginSettingsManager getPluginSettingsManager() {
		return PluginSettingsManager.getPluginSettingsManager(context);
	}

	@Override
	public boolean isRegistered(PositionController listener) {
		return positionHandler.isRegistered(listener);
	}

	/**
	 * Filters the requested plugins through their positioning preferences before handing them to
	 * Core. A plugin with no mapped preference always passes; a mapped one passes only when its
	 * preference reads TRUE, and null counts as off. For example, STEP_DETECTION with
	 * POSITIONING_STEP false, plus an unmapped plugin, loads only the unmapped one.
	 */
	@Override
	public void loadPlugins(Plugins... plugins) {

        //translate plugins to preferences
        final Map<Plugins, Preferences> pluginPreferences = new HashMap<Plugins, Preferences>() {{
            put(Plugins.BLUETOOTH_LE_SCANNER, Preferences.POSITIONING_BLE);
            put(Plugins.NETWORK_POSITION, Preferences.POSITIONING_GNSS);
        }};
        for(Plugins plugin : plugins) {
            if(plugin==Plugins.BLUETOOTH_LE_SCANNER){
                break;
            }
        }
        //step detection controls motion measurement
        pluginPreferences.put(Plugins.STEP_DETECTION, Preferences.POSITIONING_STEP);

        // plugins without a preference are always loaded, the others only when enabled
        Plugins[] enabledPlugins = FluentIterable.from(plugins).filter(new Predicate<Plugins>() {
            @Override
            public boolean apply(@NullableDecl Plugins input) {
                final boolean hasPreference = pluginPreferences.containsKey(input);
                if (!hasPreference) {
                    return true;
                }
                // The key was checked with containsKey and every stored value is an enum constant,
                // so requireNonNull cannot throw here.
                Preferences preference = Objects.requireNonNull(pluginPreferences.get(input));
                Boolean enabled = preference.getBoolean(context);
                return enabled != null && enabled;
            }
        }).toArray(Plugins.class);
        positionHandler.getCore().loadPlugins(enabledPlugins);
	}

	@Override
	public void pause() {
		if (positionHandler != null) {
			positionHandler.pause();
		}
	}

	@Override
	public void registerPositionController(PositionController listener) {
		positionHandler.registerPositionChangeListener(listener);
	}

    @Override
    public void registerProximityController(ProximityController proximityController){

        proximityControllers.add(proximityController);
        positionHandler.registerProximityController(proximityController);
    }

	@Override
	public void registerWeatherDataProvider(IWeatherProvider dataProvider) {
		positionHandler.getCore().registerWeatherDataProvider(dataProvider);
	}

	@Override
	public void resetPositionType() {
		if (positionHandler != null) {
			positionHandler.resetPositionType();
		}
	}

	@Override
	public void resetPressureRelativity() {
		if (positionHandler != null) {
			positionHandler.resetPressureRelativity();
		}
	}

	@Override
	public void resume() {
		if (positionHandler != null) {
			positionHandler.unpause();
		}
	}

    /**
     * Any NullPointerException from the call chain, including a null positionHandler after
     * shutdownCPS, is swallowed, so the context is then silently not set.
     */
    @Override
    public void setActivityContext(Context context) {

        Context activityContext = context;
        try {
            positionHandler.getCore().getComponentHolder().setContext(activityContext);
        } catch (NullPointerException e) {
        }
    }

	public void setConnector(ICpsConnector connector) {
        try {
            positionHandler.getCore().setConnector(connector);
        } catch (NullPointerException e) {
        }
	}

	/**
	 * Listeners are unregistered before the handler is nulled; in the reverse order that call
	 * would throw. A second call throws NullPointerException.
	 */
	@Override
	public void shutdownCPS() {
		positionHandler.unregisterAllPositionChangeListeners();
		positionHandler = null;
		INSTANCE = null;
	}

	@Override
	public void unloadPlugins(Plugins... plugins) {
		positionHandler.getCore().unloadPlugins(plugins);
	}

	@Override
	public void unregisterPositionController(PositionController listener) {
		positionHandler.unregisterPositionChangeListener(listener);

	}

    @Override
    public void unregisterProximityController(ProximityController proximityController){

        // Removal unregisters the controller's PositionController as a position-change listener,
        // then drops the controller from the local list.
        positionHandler.unregisterPositionChangeListener(proximityController.getPositionController());
        proximityControllers.remove(proximityController);
    }

	@Override
	public boolean unregisterWeatherDataProvider(IWeatherProvider dataProvider) {
		return positionHandler.getCore().unregisterWeatherDataProvider(dataProvider);
	}

	@Override
	public void updateWeatherData(IWeather weather) {
		positionHandler.getCore().setWeather(weather);
	}

    /**
     * Update speed
     * Slowest = 1.5s
     * Slower = 1.25s
     * Slow = 1.0s
     * Medium = .75s
     * Fast = .375s
     * Faster = .125s
     * Fastest = .075s
     */
    public enum UpdateSpeed{

        SLOWEST,    // 0
        SLOWER,     // 1
        SLOW,       // 2
        MEDIUM,     // 3
        FAST,       // 4
        FASTER,     // 5
        FASTEST;    // 6

        /**
         * Accepts 0 to 6 in declaration order; anything else throws IllegalArgumentException.
         */
        public static UpdateSpeed get(int i) throws IllegalArgumentException {
            if(i < 0 || UpdateSpeed.values().length <= i) {
                throw new IllegalArgumentException("Invalid UpdateSpeed index: " + i);
            } else {
                return UpdateSpeed.values()[i];
            }
        }

        /**
         * Returns milliseconds, for example FAST gives 375. The default branch returns MEDIUM's
         * 750, and a null argument throws NullPointerException at the switch.
         */
        public static long getInterval(UpdateSpeed updateSpeed) {
            switch(updateSpeed){
                case FASTEST:
                    return 75l;
                case FASTER:
                    return 125l;
                case FAST:
                    return 375l;
                case MEDIUM:
                    return 750l;
                case SLOW:
                    return 1000l;
                case SLOWER:
                    return 1250l;
                case SLOWEST:
                    return 1500l;
                default:
                    return getInterval(MEDIUM);

            }
        }
    }

    public Cps(Context context, Activity activityContext, ICpsConnector cpsConnector) {

        // Delegating first creates and starts the handler, so the activity context and connector
        // can then reach Core; each of those two steps is skipped silently on a
        // NullPointerException.
        this(context);
        setActivityContext(activityContext);
        setConnector(cpsConnector);
    }
}
