/*
 * Central hub of the positioning library: the constructor records the newest Core in the static
 * INSTANCE, wraps the context weakly and builds the cache database adapter, the network connector
 * and the Smelter that fuses all readings. start() must run before any plugin call, because it
 * creates the PluginLoader that loadPlugins, the pause and unpause methods and every reflective
 * communicate call dereference. loadPlugins hands each plugin one of Core's own callback methods,
 * found by reflection, and the plugins then call those methods to feed positions, floors, bearings
 * and validity flags into the Smelter. The query methods read the fused result back from the
 * Smelter, while plugin-specific actions reach a plugin by its class name through the loader. The
 * static handler stores WiFi hotspot replies from the network connector in the cache of INSTANCE,
 * and teardown uploads WiFi data, unloads the plugins, stops the weather refresh and clears the
 * context.
 */
package com.dratetro.cps.core;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dratetro.cps.Configuration;
import com.dratetro.cps.Cps;
import com.dratetro.cps.bluetooth.Beacon;
import com.dratetro.cps.database.CacheDBAdapter;
import com.dratetro.cps.database.Hotspot;
import com.dratetro.cps.helper.BeaconDataHelper;
import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.interfaces.IBeaconProximityCallback;
import com.dratetro.cps.interfaces.ICps;
import com.dratetro.cps.interfaces.ICps.Plugins;
import com.dratetro.cps.interfaces.ICpsConnector;
import com.dratetro.cps.interfaces.IDebuggable;
import com.dratetro.cps.interfaces.IOnPositionCallback;
import com.dratetro.cps.interfaces.IWeather;
import com.dratetro.cps.interfaces.IWeatherProvider;
import com.dratetro.cps.listener.PositionController;
import com.dratetro.cps.networking.NetworkConnector;
import com.dratetro.cps.plugins.NetworkPosition;
import com.dratetro.cps.weather.WeatherDataController;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class Core {

	/**
	 * Central ThreadPool that the CPS-lib uses internally
	 */
	public static final ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(5);

	private static final String logTag = Core.class.getSimpleName();

	/**
	 * Overwritten by every constructor call, so the static handler always writes hotspots into the
	 * cache of the most recently built Core.
	 */
	protected static Core INSTANCE = null;
	
	/**
	 * Held weakly so that Core does not keep the context alive; teardown clears it, after which
	 * getContext returns null.
	 */
	private final WeakReference<Context> contextRef;

	private final CacheDBAdapter cacheDbAdapter;
	
	/**
	 * Holds at most one entry per plugin name, because loadPlugins skips names already present; it
	 * is also the lock-free state that loadPlugins and unloadPlugins change while holding this
	 * object's monitor.
	 */
	final ArrayList<Plugins> activePlugins = new ArrayList<Plugins>();
	
	/**
	 * Null until start() runs, and null again after teardown, so every method that reaches a
	 * plugin needs start() to have run first.
	 */
	private PluginLoader pluginLoader = null;

    private ComponentHolder     componentHolder    = null;
    private IWeather            weather            = null;
    private IWeatherProvider    weatherDataProvider= null;

	private ICpsConnector connector;

	private final NetworkConnector networkConnector;

	private final Smelter smelter;
	/**
	 * Created on first use by getOrCreatePositionController, never in the constructor.
	 */
	private PositionController positionController;

	public Core(Context context) {
		Core.INSTANCE = this;

		this.contextRef = new WeakReference<Context>(context);
		// The adapter and connector are built before the Smelter and before requestWifiData, which
		// needs both the connector and, through getCurrentPosition, the Smelter.
		this.cacheDbAdapter = new CacheDBAdapter(context);
		this.networkConnector = new NetworkConnector(context);
		this.smelter = new Smelter(this);

		// Must follow the Smelter's construction, because requestWifiData reads the current
		// position from it to ask for fingerprints near that position.
		requestWifiData();

		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

		// The barometer flag is only ever set to true, and only when a pressure sensor exists;
		// otherwise the Smelter keeps its own default.
		if (sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) != null) {
			smelter.setBarometerAvailable(true);
		}
	}

	/**
	 * Called at the end of loadPlugins; it releases the Smelter's WiFi movement lock only when a
	 * WifiManager exists and reports WiFi as off, and does nothing when WiFi is on.
	 */
	private void disableWifiMovementLockIfWifiOff() {
		WifiManager wifiManager = (WifiManager) this.contextRef.get().getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);

		if (wifiManager != null && !wifiManager.isWifiEnabled()) {
			this.smelter.disableWifiMovementLock();
		}
	}

	/**
	 * Lazily builds one controller with FAST update speed; it is registered with Cps only at
	 * creation time, so if Cps.INSTANCE is still null then, later calls return the same controller
	 * without registering it.
	 */
	private PositionController getOrCreatePositionController() {
		if (this.positionController == null) {
			this.positionController = new PositionController();
			this.positionController.setUpdateSpeed(Cps.UpdateSpeed.FAST);
			
			Cps cps = Cps.INSTANCE;
			if (cps != null) {
				cps.registerPositionController(positionController);
			}
		}
		return this.positionController;
	}

	/**
	 * Invokes runWifiMeasurement(LatLong) on the WifiMeasurer plugin by reflection; any reflection
	 * failure only prints a stack trace, and the caller is not told.
	 */
	private void runWifiMeasurement(LatLong position) {
		try {
			this.pluginLoader.communicate(pluginClassName("WifiMeasurer"), "runWifiMeasurement", new Class[] { LatLong.class }, position);
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Compares by pluginName, so two enum values sharing a name would count as the same plugin.
	 */
	private boolean hasPlugin(String pluginName) {
		for (Plugins p : activePlugins) {
			if (p.pluginName.equals(pluginName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds the fully qualified plugin class name; for example, "WifiMeasurer" becomes
	 * "com.dratetro.cps.plugins.WifiMeasurer".
	 */
	private String pluginClassName(String pluginName) {
		return "com.dratetro.cps.plugins." + pluginName;
	}

	/**
	 * The reply arrives asynchronously in the static handler, which stores the returned hotspots
	 * in the cache.
	 */
	private void requestWifiData() {
		this.networkConnector.getWifiData(handler, getCurrentPosition(), Configuration.getDeviceName());
	}

	/**
	 * Passes a null position, unlike requestWifiData.
	 */
	private void sendWifiData() {
		this.networkConnector.sendWifiData(handler, null, Configuration.getDeviceName());
	}

	/**
	 * ******************************************************************
	 *
	 * Methods the Plugins call directly with position data
	 *
	 ******************************************************************
	 */
	/**
	 * Callback for IBeaconPositionCallback.
	 *
	 * @param pos
	 *            a LatLong
	 */

	public void BeaconPositionCallback(LatLong pos, Double deviation, Integer floor, Boolean ambiguous, Integer numberOfCandidates,
			Integer id) {
		String logMessage = "Got a Callback from IBeaconPositionCallback with new LatLong = " + pos + " and a deviation of " + deviation + "m";

		// A single candidate tightens the Smelter deadline to 10; numberOfCandidates must not be
		// null, since comparing it with 1 unboxes it.
		if (numberOfCandidates == 1)
			this.smelter.setDeadline(10);

		if (floor != null) {

			// A null ambiguous flag counts as not ambiguous, so only an explicit TRUE marks the
			// floor as ambiguous.
			boolean ambiguousFloor;
			if ((ambiguous != null) && (ambiguous.booleanValue())) {
				ambiguousFloor = true;
			} else {
				ambiguousFloor = false;
			}

			this.smelter.insertNewFloor(id, floor.intValue(), ambiguousFloor);
		}

		// A fix is used only when both the position and the deviation are present; the source is
		// marked valid first, then the beacon position is added with the deviation as a double.
		if ((pos != null) && (deviation != null)) {
			this.smelter.setValidPosition(id);
			this.smelter.addNewBeaconPosition(id, pos, deviation.doubleValue());
		}

	}


	/**
	 * The compass reports bearing and optional pressure, never a position, so its id is always
	 * marked invalid as a position source; bearing must not be null, because it is unboxed.
	 */
	public void CompassCallback(Double bearing, Double pressure, Integer id) {

		if (pressure != null)
			this.smelter.insertPressure(pressure.floatValue());

		this.smelter.setInvalidPosition(id);
		this.smelter.insertBearing(id, bearing.doubleValue());
	}

	public void NetworkPositionCallback(LatLong pos, Float accuracy, NetworkPosition.PositionType positionType, Boolean first, Integer id) {

		String logMessage = "Callback from NetworkPositionCallback, pos:" + pos + " accuracy: " + accuracy;

		// The reading is stored whatever its accuracy, so accuracy, first and id must be non-null,
		// since each is unboxed here or below.
		this.smelter.insertNewPositionAndDeviation(id.intValue(), pos, accuracy.floatValue(), positionType);

		// A network fix counts as valid when its accuracy is below 10 or when it is the first one;
		// for example, accuracy 8 is valid, while accuracy 25 on a later fix marks the source
		// invalid.
		if ((accuracy.floatValue() < 10) || (first.booleanValue())) {
			this.smelter.setValidPosition(id);
		} else {
			this.smelter.setInvalidPosition(id);
		}
	}

	public void StepDetectionCallback(Double distance, Integer id) {
		String logMessage = "Got a callback from step detection with distance = " + distance;
		this.smelter.setValidPosition(id);
		// The step length is combined with the Smelter's current bearing, so the movement goes in
		// whatever direction the compass last reported.
		this.smelter.insertBearingAndDistance(id, distance.doubleValue(), getBearing());
	}

	public void UltrasonicCallback(LatLong pos, Integer id) {
		String logMessage = "Got a Callback from UltrasonicCallback pos " + pos;

		// A null position is ignored; otherwise the fix is stored with a fixed deviation of 0.2
		// whatever the plugin measured.
		if (pos != null) {
			this.smelter.setValidPosition(id);
			this.smelter.insertNewPositionAndDeviation(id.intValue(), pos, 0.2D);
		}
	}

	public void WiFiPositionCallback(LatLong pos, Integer id) {

		String logMessage = "Got a Callback from WiFiPositionCallback with new LatLong = " + pos;

		// Unlike the beacon and ultrasonic callbacks, the WiFi position is marked valid and added
		// without a null check on pos.
		this.smelter.setValidPosition(id);

		this.smelter.addNewWifiPosition(id, pos);
	}



	public void WifiMeasurerCallback(Hotspot h, Integer id) {

		// A measured hotspot carries no position, so the measurer's id is marked invalid before
		// the hotspot is cached.
		this.smelter.setInvalidPosition(id);

		// The cache adapter takes arrays, so the single hotspot is wrapped in a one-element array.
		Hotspot[] array = { h };

		this.cacheDbAdapter.addHotSpot(array);
	}

	public void WifiMovementCallback(Integer id) {
		// Marks the controller invalid as a position source and reports the movement event to the
		// Smelter for that id.
		this.smelter.setInvalidPosition(id);
		this.smelter.hadWifiMovement(id);
	}

	public void WifiRttCallback(LatLong pos, Float deviation, Integer id) {

		String logMessage = "Got a Callback from WifiRttCallback pos " + pos+ " id: "+ id;

		// A null position is ignored, while a null deviation is passed on unchanged to the
		// Smelter.
		if (pos != null) {
			this.smelter.setValidPosition(id);
			this.smelter.addNewWifiRttPosition(id, pos, deviation);
		}
	}

	/**
	 @return a List<ICps.Plugins> holding all plugins requested for loading
	 */
	public List<Plugins> getActivePlugins() {
		// Returns the internal list itself, so callers see later loads and unloads, and changes
		// they make alter Core's own record.
		return this.activePlugins;
	}

	public Map<String, Beacon> getAllScannedBeacons() {
		Map<String, Beacon> beacons = null;
		try {
			// The plugin's return value must be a HashMap, or the cast throws; on a reflection
			// failure the method returns null instead of an empty map.
			beacons = Collections.synchronizedMap((HashMap<String, Beacon>) this.pluginLoader.communicate(pluginClassName("BluetoothLEScanner"), "getAllScannedBeacons",
					new Class[] {}));
		} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
			String errorMessage = "Error while fetching Beacons from BluetoothLEScanner" + e;
		}

		return beacons;
	}

	public BeaconDataHelper getBeaconData() {

		if (this.contextRef != null) {
			try {
				// Needs setConnector to have been called; a null array from the connector or a
				// ClassCastException both make the method return null.
				ICpsConnector.BeaconDataWrapper[] beaconData = this.connector.getBeaconData();
				if (beaconData != null)
					return new BeaconDataHelper(beaconData);
			} catch (ClassCastException e) {
			}
		}
		return null;
	}

	public double getBearing() {
		return this.smelter.getBearing();
	}

	public ComponentHolder getComponentHolder() {
		// Lazily creates one holder and returns that same instance on every later call.
		if (this.componentHolder == null) {
			this.componentHolder = new ComponentHolder();
		}
		return this.componentHolder;
	}

	public ICpsConnector getConnector() {
		return this.connector;
	}

	public Context getContext() {
		// May return null once the context has been collected or teardown has cleared it.
		return this.contextRef.get();
	}

	public LatLong getCurrentPosition() {
		return this.smelter.getCurrentPosition();
	}

	public IDebuggable getDebuggableObject() {
		return this.smelter.getDebuggableObject();
	}

	public Integer getFloor() {
		return this.smelter.getFloor();
	}

	public double getInaccuracy() {
		return this.smelter.getInaccuracy();
	}

	/**
	 *
	 * @return The preferred prediction type
	 */
	public IOnPositionCallback.PositionType getPositionType() {
		return this.smelter.getCurrentPositionType();
	}

	public double getRelativeHeight() {
		return this.smelter.getRelativeHeight();
	}

    /**
     ******************************************************************
     *
     * User defined interfaces for Weather calls
     *
     ******************************************************************
     */
    public IWeather getWeather()
    {
        return this.weather;
    }

    public IWeatherProvider getWeatherDataProvider()
    {
        return this.weatherDataProvider;
    }

	/**
	 *
	 * @param plugins
	 *            instances of ICps.Plugins
	 */

	public void loadPlugins(Plugins... plugins) {
		// Holds the same monitor as the synchronized unloadPlugins, so loading and unloading never
		// interleave on activePlugins.
		synchronized (this) {
			for (Plugins plug : plugins) {

				// Plugins already loaded by name are skipped, so repeating a call with the same
				// plugin does not load it twice.
				if (hasPlugin(plug.pluginName))
					continue;

				// Added before its callback is looked up, so a plugin whose callback lookup fails
				// still stays listed as active.
				this.activePlugins.add(plug);

				try {
					switch (plug) {
					case BLUETOOTH_LE_SCANNER:
						// Each case passes the loader the plugin's prepared name and the Core
						// callback it will invoke; the Class arrays must match the callback's
						// parameters exactly, or getDeclaredMethod throws NoSuchMethodException
						// and that plugin is skipped.
						this.pluginLoader.load(new String[] { plug.preparedName() }, this.getClass().getDeclaredMethod("BeaconPositionCallback",
								new Class[] { LatLong.class, Double.class, Integer.class, Boolean.class, Integer.class, Integer.class }));
						break;
					case COMPASS:
						this.pluginLoader.load(new String[] { plug.preparedName() },
								this.getClass().getDeclaredMethod("CompassCallback", new Class[] { Double.class, Double.class, Integer.class }));
						break;
					case NETWORK_POSITION:
						this.pluginLoader.load(new String[] { plug.preparedName() }, this.getClass().getDeclaredMethod("NetworkPositionCallback",
								new Class[] { LatLong.class, Float.class, NetworkPosition.PositionType.class, Boolean.class, Integer.class }));
						break;
					case STEP_DETECTION:
						this.pluginLoader.load(new String[] { plug.preparedName() },
								this.getClass().getDeclaredMethod("StepDetectionCallback", new Class[] { Double.class, Integer.class }));
						break;
					case WIFI_MEASURER:
						this.pluginLoader.load(new String[] { plug.preparedName() },
								this.getClass().getDeclaredMethod("WifiMeasurerCallback", new Class[] { Hotspot.class, Integer.class }));
						break;
					case WIFI_MOVEMENT_CONTROLLER:
						this.pluginLoader.load(new String[] { plug.preparedName() },
								this.getClass().getDeclaredMethod("WifiMovementCallback", new Class[] { Integer.class }));
						break;
					case WIFI_POSITION:
						this.pluginLoader.load(new String[] { plug.preparedName() },
								this.getClass().getDeclaredMethod("WiFiPositionCallback", new Class[] { LatLong.class, Integer.class }));
						break;
					case ULTRASONIC:
						this.pluginLoader.load(new String[] { plug.preparedName() },
								this.getClass().getDeclaredMethod("UltrasonicCallback", new Class[] { LatLong.class, Integer.class }));
						break;
					case WIFI_RTT:
						this.pluginLoader.load(new String[] { plug.preparedName() },
								this.getClass().getDeclaredMethod("WifiRttCallback", new Class[] { LatLong.class, Float.class, Integer.class }));
						break;
					// Any other plugin value is recorded as active but given no callback and not
					// loaded.
					default:
						break;
					}

				} catch (NoSuchMethodException e) {
					String errorMessage = "Could not load CPS plugin "+ plug.name();
				}
			}
			disableWifiMovementLockIfWifiOff();
			// Seeds the Smelter with the current position, or with 0,0 when it has none, without
			// starting a WiFi measurement.
			forcePositionOverride(getCurrentPosition() != null ? getCurrentPosition() : new LatLong(0.0, 0.0), false);
		}
	}

	public void pausePlugins() {
		// Needs start() to have run; this only forwards to the loader.
		this.pluginLoader.pausePlugins();
	}

	public void registerOnPositionCallback(IOnPositionCallback callback) {
		getOrCreatePositionController().setOnPositionCallback(callback);
	}

    /**
     * Add a WeatherDataProvider that will be queried at the rate which you define
     * @param dataProvider, the interface that provides the latest weather data
     */
    public void registerWeatherDataProvider(IWeatherProvider dataProvider)
    {
        // A previous, different provider is told it was unregistered; re-registering the same
        // provider skips that notice, and dataProvider must not be null, since its interval is
        // read below.
        if (this.weatherDataProvider != null && ! this.weatherDataProvider.equals(dataProvider))
            this.weatherDataProvider.providerWasUnregistered();
        this.weatherDataProvider=dataProvider;

        // Schedules the weather refresh at the interval the new provider reports.
        WeatherDataController.schedule(this,dataProvider.weatherUpdateInterval());
    }

	/**
	 * Unregisters the provider if it is the registered one: it is told so, and the weather
	 * refresh stops.
	 *
	 * @return true if it was the registered provider
	 */
	public boolean unregisterWeatherDataProvider(IWeatherProvider dataProvider) {
		if (this.weatherDataProvider == null || !this.weatherDataProvider.equals(dataProvider))
			return false;
		this.weatherDataProvider.providerWasUnregistered();
		this.weatherDataProvider = null;
		WeatherDataController.teardown();
		return true;
	}

	public void removeBeaconProximityCallback(IBeaconProximityCallback beaconProximityCallback) {
		try {
			// Reflection failures are swallowed, so a caller cannot tell whether the callback was
			// removed.
			this.pluginLoader.communicate(pluginClassName("BluetoothLEScanner"), "removeProximityCallback", new Class[] { IBeaconProximityCallback.class },
					beaconProximityCallback);
		} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException localIllegalAccessException) {
		}
	}

	public void resetPositionType() {
		this.smelter.resetPositionType();
	}

	public void resetPressureRelativity() {
		this.smelter.resetPressureRelativity();
	}

	public void setConnector(ICpsConnector connector) {
		this.connector = connector;
	}

    public void setWeather(IWeather pW)
    {
        this.weather = pW;
    }

	public void start() {
		// Uses whatever context the weak reference still holds and shares the same Smelter and
		// Core with the loader.
		this.pluginLoader = new PluginLoader(this.contextRef.get(), this.smelter,this);
	}

	public void teardown() {
		// Uploads WiFi data first, then unloads plugins, stops the weather refresh and finally
		// clears the context.
		sendWifiData();

		// The null check makes a second teardown skip the unloading and only resend WiFi data and
		// clear state again.
		if (this.pluginLoader != null) {
			this.pluginLoader.unloadAll();
			this.pluginLoader = null;
		}

		WeatherDataController.teardown();
		this.contextRef.clear();
	}

	public synchronized void unloadPlugins(Plugins... plugins) {
		for (Plugins p : plugins) {
			// Needs start() to have run; the plugin is unloaded by prepared name and removed from
			// the list by enum equality.
			this.pluginLoader.unloadPlugin(p.preparedName());
			this.activePlugins.remove(p);
		}
	}

	public void unpausePlugins() {
		this.pluginLoader.unpausePlugins();
		// Resuming also sets the Smelter deadline to 15, compared with 10 after a single-candidate
		// beacon fix.
		this.smelter.setDeadline(15);
	}

	public void unregisterOnPositionCallback() {
		// Clears the callback by setting null, creating the controller first if none exists yet.
		getOrCreatePositionController().setOnPositionCallback(null);
	}

	public void disableOutsidePosition(boolean disable) {
		// Writes a static configuration flag, so it affects every Core, not just this one.
		Configuration.IS_OUTSIDE_POSITION_DISABLED = disable;
	}

	/**
	 * Causes the CPS to download new WiFi fingerprints for the location
	 * specified.
	 *
	 * @param location
	 *            the identifier of the predefined location data or null. If it is
	 *            NULL, the fingerprints around the current location are being
	 *            downloaded.
	 */

	public void downloadRadioStationsWithIdentifier(String location) {
		if ((this.networkConnector != null) && (handler != null)) {
			// With a null location, fingerprints are fetched around the Smelter's current
			// position; otherwise they are fetched by the given identifier, and the reply comes
			// back through the static handler.
			if (location == null)
				this.networkConnector.getWifiData(handler, getCurrentPosition(), Configuration.getDeviceName());
			else
				this.networkConnector.getWifiData(handler, location, Configuration.getDeviceName());
		}
	}

	public void forceFloor(int floor) {
		// The smelter first: a Bluetooth plugin still starting has no positioner yet (the call below
		// fails) and takes its floor from the smelter once it has one.
		this.smelter.forceFloor(floor);
		try {
			this.pluginLoader.communicate(pluginClassName("BluetoothLEScanner"), "forceFloor", new Class[] { Integer.class }, Integer.valueOf(floor));
		} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
			String errorMessage = "Error while forcing floor in CPS" + e;
		}
	}

	/**
	 ******************************************************************
	 *
	 * Debugging methods for measuring the environment (DEBUGGING!)
	 *
	 ******************************************************************
	 */

	/**
	 *
	 * @param position
	 *            the current Position
	 * @param measureEnvironment
	 *            whether to start a measurement here or not
	 */
	public void forcePositionOverride(LatLong position, boolean measureEnvironment) {

		// The Smelter position is set before any measurement starts, so a measurement runs at the
		// position that was just forced.
		this.smelter.forceCurrentPosition(position);

		String entry = "Starting a Measurement due to users command. " + measureEnvironment;

		if (measureEnvironment) {

			runWifiMeasurement(position);

		}
	}

	public void forceReinitialization(int seconds) {
		// Sets the Smelter deadline to the given number of seconds, the same mechanism used with
		// 10 and 15 elsewhere in this class.
		this.smelter.setDeadline(seconds);
	}

	/**
	 ******************************************************************
	 *
	 *
	 * Public API-Methods to deal with the server address at runtime.
	 *
	 *
	 ******************************************************************
	 */
	public void forceTelocateServerAddress(String address) {
		if (address != null) {
			// The address is forwarded only when ULTRASONIC is listed as active, and the plugin is
			// addressed by its prepared name rather than through pluginClassName.
			if (getActivePlugins().contains(ICps.Plugins.ULTRASONIC)) {
				try {
					this.pluginLoader.communicate(ICps.Plugins.ULTRASONIC.preparedName(), "setServerAddress", new Class[] { String.class }, address);
				} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
					String errorMessage = "Exception while setting new telocate server address" + e;
				}
			}
		}

	}

    public void addProximityCallback(IBeaconProximityCallback beaconProximityCallback, ICpsConnector.BeaconDataWrapper beaconDataWrapper) {
        try {
            // Passes the beacon wrapper along with the callback to the scanner plugin; reflection
            // errors are only turned into a message and not reported to the caller.
            this.pluginLoader.communicate(pluginClassName("BluetoothLEScanner"),"addProximityCallback",
                    new Class[]{IBeaconProximityCallback.class, ICpsConnector.BeaconDataWrapper.class},
                    beaconProximityCallback,beaconDataWrapper);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            String errorMessage = "Error while registering a IBeaconProximityCallback: " + e.toString();
        }
    }

    public void addProximityCallback(IBeaconProximityCallback callback) {
        try {
            // The one-argument variant registers the callback without a beacon wrapper and, unlike
            // the other overload, logs failures.
            this.pluginLoader.communicate(pluginClassName("BluetoothLEScanner"),"addProximityCallback", new Class[]{IBeaconProximityCallback.class},callback);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            String errorMessage = "Error while registering a IBeaconProximityCallback: " + e.toString();
            Log.e(logTag, errorMessage, e);
        }
    }


    /**
	 ******************************************************************
	 *
	 *
	 * Handler definition. Catches Messages from the plugins
	 *
	 *
	 ******************************************************************
	 */
	public static Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// Only messages with arg1 equal to -1 are handled, and arg2 selects the message type;
			// the handler is bound to the looper of the thread that first loads Core.
			if (msg.arg1 == -1) {

				Configuration.MessageType type = Configuration.MessageType.get(msg.arg2);

				switch (type) {
				case GetWifiData:
					// Expects msg.obj to be a Hotspot array and stores it in the cache of
					// INSTANCE, so a Core must exist before such a reply arrives.
					INSTANCE.cacheDbAdapter.addHotSpot((Hotspot[]) msg.obj);
					return true;
				case WriteWiFiData:
					return true;
				}
			}

			// Unhandled messages return false, leaving them to the handler's default handling.
			return false;
		}

	});

}
