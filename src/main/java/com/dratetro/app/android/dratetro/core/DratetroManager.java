package com.dratetro.app.android.dratetro.core;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;

import com.dratetro.app.android.dratetro.base.data.Event;
import com.dratetro.app.android.dratetro.base.data.Frontend;
import com.dratetro.app.android.dratetro.base.persistence.Preferences;
import com.dratetro.app.android.dratetro.core.cache.Broadcast;
import com.dratetro.app.android.dratetro.core.cache.CacheMaintenanceEngine;
import com.dratetro.app.android.dratetro.core.cache.DataHub;
import com.dratetro.app.android.dratetro.core.cache.loader.ALoaderManagerCallback;
import com.dratetro.app.android.dratetro.core.cache.loader.MultiDestinationLoader;
import com.dratetro.app.android.dratetro.core.cache.loader.MultiDestinationLoaderCallback;
import com.dratetro.app.android.dratetro.core.data.EvictingStack;
import com.dratetro.app.android.dratetro.core.data.Tag;
import com.dratetro.app.android.dratetro.core.interfaces.ISettingsProvider;
import com.dratetro.app.android.dratetro.core.routing.OnRouteIsPrepared;
import com.dratetro.app.android.dratetro.core.routing.Route;
import com.dratetro.app.android.dratetro.core.routing.RouteNode;
import com.dratetro.app.android.dratetro.core.ui.ADratetroLifecycleController;
import com.dratetro.app.android.dratetro.core.utils.SimpleMaybeObserver;
import com.dratetro.cps.Cps;
import com.dratetro.cps.abstracts.AProximityEvent;
import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.interfaces.IBeaconProximityCallback;
import com.dratetro.cps.interfaces.ICps;
import com.dratetro.cps.interfaces.ICpsConnector;
import com.dratetro.cps.interfaces.IDebuggable;
import com.dratetro.cps.interfaces.IOnPositionCallback;
import com.dratetro.cps.interfaces.IProximityEvent;
import com.dratetro.cps.listener.PositionController;
import com.dratetro.cps.listener.ProximityController;
import com.dratetro.cps.proximity.BeaconProximityEvent;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.jakewharton.threetenabp.AndroidThreeTen;

import io.reactivex.MaybeObserver;
import io.reactivex.Observer;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import kotlin.Unit;

import net.sqlcipher.database.SQLiteDatabase;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import timber.log.Timber;

/**
 * Central manager class for the Dratetro API. This is a singleton - use {@link #getInstance()} to
 * access the instance.
 */
@SuppressWarnings("FieldCanBeLocal")
public class DratetroManager implements IDratetroManager, ICpsConnector, IBeaconProximityCallback {

    public static String ROUTING_PARCEL = "com_dratetro_routes_";

    private static final Logger logger = LoggerFactory.getLogger(DratetroManager.class);
    private static DratetroManager instance = null;
    protected DataHub dataHub = null;
    protected EvictingStack<Tag> storedTags = EvictingStack.create(5);
    /**
     * For better Destination routing
     */
    protected EvictingStack<Tag> destinationTags = EvictingStack.create(1);

    /**
     * A tupel containing destination's LatLong position and floor level.
     */
    protected EvictingStack<Pair<LatLong, Integer>> destinationLatLongFloorPairs = EvictingStack
            .create(1);


    private final Context context;
    private final IDratetroManagerUIO managerUIO;
    private final Configuration configuration;

    private IBeaconProximityCallback proximityCallback = null;
    private final EvictingStack<RouteNode[]> storedRoutes = EvictingStack.create(10);
    private final EvictingStack<Tag> currentTags = EvictingStack.create(5);
    private final EvictingStack<Uri> scannedPins = EvictingStack.create(1);
    private ADratetroLifecycleController lifecycleController = null;
    private LatLong position = null;
    private IDratetroManager.State currentState = null;
    private ArrayList<Integer> floors = null;
    private Tag markedLocation = null;
    private HashSet<ICps.Plugins> activePlugins = null;
    private IDratetroManager.AndroidState androidState = IDratetroManager.AndroidState.INITIALIZING;
    private PositioningSystemPreferenceChangeListener gnssListener;
    private PositioningSystemPreferenceChangeListener bleListener;
    private PositioningSystemPreferenceChangeListener stepListener;
    private PositioningSystemPreferenceChangeListener statisticsListener;
    private LocalePreferenceChangeListener localeListener;
    private StatisticsPositionCallback statisticsCallback;
    private PositionController statisticsController;
    private boolean statisticsEnabled = false;
    private int currentFloor = 0;
    private ProximityController proximityController;
    private ProximityController internalProximityController;
    private MapDataProvider mapDataProvider;

    /**
     * Default routing flavour is given by
     * {@link  Preferences#ACCESSIBILITY_ROUTING}. This is an override.
     */
    private Integer routingFlavour = null;

    /**
     * The last user-supplied API token.
     */
    private String userToken;

    private DratetroManager(
            final Context context,
            final IDratetroManagerUIO managerUIO,
            final Configuration configuration) {
        this.context = context;
        this.managerUIO = managerUIO;
        this.configuration = configuration;

        // Both set-ups happen in the constructor because initialize opens the DataHub right after
        // construction. The cache database is an SQLCipher database, so its libraries must already
        // be loaded by then.
        AndroidThreeTen.init(context);
        Utils.loadSqlite(context);
    }

    /**
     * Retrieve the instance of the {@link DratetroManager} singleton or {@code null} if
     * {@link #initialize(Context, IDratetroManagerUIO, Configuration)} has not been called
     * yet.
     */
    public static DratetroManager getInstance() {
        return instance;
    }

    /**
     * Gets the current locale.
     * <p>
     * This is the first system locale (or {@link Locale#GERMANY} if there is none). When
     * {@link Preferences#ACCESSIBILITY_LANGUAGE} is active, its country is replaced by
     * {@code "SP"}.
     * <p>
     * This is used to differentiate in the entire app which locale to use for strings, images and
     * everything else.
     *
     * @param context
     *         Context for accessing the locale of the system.
     *
     * @return The language of the system locale with either its country or {@code "SP"}.
     */
    @NonNull
    public static Locale getLocale(final Context context) {
        final Boolean languageSwitchEnabled =
                Preferences.ACCESSIBILITY_LANGUAGE.getBoolean(context);
        final LocaleListCompat localeList =
                ConfigurationCompat.getLocales(context.getResources().getConfiguration());
        // An empty system locale list falls back to Locale.GERMANY.
        final Locale systemLocale = localeList.isEmpty() ? Locale.GERMANY : localeList.get(0);

        // The accessibility language mode is marked by the country "SP"
        final String country = languageSwitchEnabled != null && languageSwitchEnabled
                ? "SP"
                : systemLocale.getCountry();
        // For example, a German Austrian system locale gives "de_AT" normally and "de_SP" with the
        // accessibility language enabled.
        return new Locale(systemLocale.getLanguage(), country);
    }

    private void storeStatistic(final LatLong position,
                                final double bearing,
                                final double inaccuracy) {
        // A statistic is stored only while the preference is on and a current tag provides the
        // building ID. The floor recorded is the manager's current floor.
        if (Preferences.STATISTICS_POSITION.getBoolean(context)) {
            final Tag tag = getCurrentTag();
            if (tag != null) {
                dataHub.storeStatisticDatum(
                        tag.getBuildingID(),
                        currentFloor,
                        position,
                        bearing,
                        inaccuracy,
                        isBLEEnabled()
                );
            }
        }
    }

    /**
     * Sets the destination from an {@link Uri} with exactly two path segments, using the first
     * segment as tag ID.
     *
     * @param tagID
     *         The URI of a tag.
     */
    private void setDestinationFromUri(final Uri tagID) {
        final List<String> segments = tagID.getPathSegments();
        // Any other segment count is ignored without changing the destination. For example, the
        // path "/abc/xyz" makes "abc" the destination tag ID.
        if (segments.size() == 2) {
            final Tag tag = new Tag(dataHub, segments.get(0));
            setDestination(tag);
        }
    }


    /**
     * Initializes the DratetroManager within the given {@code context}. After you called this
     * method, you can access the manager via {@link #getInstance()}.
     *
     * @param context
     *         The {@link Context}, this can be either a {@link android.app.Activity Activity} or
     *         {@link android.app.Service Service}.
     * @param managerUIO
     *         The service through which messages etc. should be displayed to the user.
     * @param configuration
     *         The configuration for this session. A configuration must be fully initialized before.
     */
    public static synchronized void initialize(
            final Context context,
            final IDratetroManagerUIO managerUIO,
            final Configuration configuration) {

        // Calling initialize again replaces the singleton and drops all state of the previous
        // instance. getInstance is not synchronized, so a concurrent caller can see the new
        // instance before dataHub is assigned.
        instance = new DratetroManager(context, managerUIO, configuration);

        instance.dataHub = DataHub.getDataHub(context);
        new CacheMaintenanceEngine(context).start();
    }

    /**
     * Is a CPS plugin active?
     *
     * @param plugin
     *         CPS enum value for a plugin.
     */
    private boolean isPluginActive(final ICps.Plugins plugin) {
        // Without a lifecycle controller there are no active plugins and the result is false.
        // Plugins are compared by name.
        if (getActiveCPSPlugins() != null) {
            for (final ICps.Plugins activePlugin : getActiveCPSPlugins()) {
                if (plugin.equalsName(activePlugin.pluginName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Gets the writable cache database.
     */
    private SQLiteDatabase getWritableDatabase() {
        return dataHub.getCacheDatabase().getWritableDatabase();
    }

    /**
     * Loads the Guide Content for a scanned tag.
     *
     * @param scannedTag
     *         The tag for which the guide should be loaded.
     */
    private void loadGuideForTag(final String scannedTag) {
        new GuideContentProvider(
                context,
                new GuideEventObserver(this)
        ).processTagID(
                lifecycleController.getActivity(),
                new ProcessTagIdCallback(this, scannedTag),
                Uri.parse(scannedTag).getLastPathSegment()
        );
    }

    /**
     * Initialize preference listeners who listen to value changes in the settings and toggle
     * the corresponding plugins, the statistics and react to locale changes. Listeners that were
     * already initialized are left as they are.
     */
    private void initPreferenceListeners() {
        // Each listener is created only once. setLifecycleController and onGuideLoaded can both
        // run this method without registering duplicate listeners.
        if (localeListener == null) {
            localeListener = new LocalePreferenceChangeListener(Preferences.ACCESSIBILITY_LANGUAGE, this);
        }
        if (gnssListener == null) {
            gnssListener = new PositioningSystemPreferenceChangeListener(this,
                    ICps.Plugins.NETWORK_POSITION, Preferences.POSITIONING_GNSS
            );
        }

        if (bleListener == null) {
            bleListener = new PositioningSystemPreferenceChangeListener(this,
                    ICps.Plugins.BLUETOOTH_LE_SCANNER, Preferences.POSITIONING_BLE
            );
        }

        if (stepListener == null) {
            stepListener = new PositioningSystemPreferenceChangeListener(this,
                    ICps.Plugins.STEP_DETECTION, Preferences.POSITIONING_STEP
            );
        }

        if (statisticsListener == null) {
            statisticsListener = new PositioningSystemPreferenceChangeListener(this,
                    null, Preferences.STATISTICS_POSITION
            ) {
                // The statistics preference starts and stops the statistics CPS instead of loading
                // a plugin.
                @Override
                void unloadPlugin() {
                    stopStatisticalCps();
                }

                @Override
                void loadPlugin() {
                    // The guard keeps a repeated on event from registering the statistics
                    // controller again and restarting the engine.
                    if (!statisticsEnabled) {
                        forceStartStatisticalCps();
                    }
                }
            };
        }
    }

    /**
     * Load CPS Plugins for current building.
     *
     * @param buildingID
     *         ID of the building to load plugins for.
     */
    private void loadCpsPluginsForBuilding(final Long buildingID) {
        // All six plugin kinds are unloaded first, so no plugin of a previously opened building
        // stays active. Only the set loaded below remains.
        lifecycleController.unloadCpsPlugins(
                ICps.Plugins.STEP_DETECTION,
                ICps.Plugins.WIFI_MEASURER,
                ICps.Plugins.WIFI_POSITION,
                ICps.Plugins.ULTRASONIC,
                ICps.Plugins.BLUETOOTH_LE_SCANNER,
                ICps.Plugins.NETWORK_POSITION
        );
        lifecycleController.resetPositionType();
        // activePlugins is replaced wholesale, so the plugin set of the previous building is gone
        // after this line.
        activePlugins = dataHub.getCPSPluginsFromBuilding(buildingID);


        // only enable GNSS if it was enabled in the preferences
        final HashSet<ICps.Plugins> enabledPlugins = (HashSet<ICps.Plugins>) activePlugins.clone();
        // A preference that is unset (null) counts as disabled.
        if (Preferences.POSITIONING_GNSS.getBoolean(context) != Boolean.TRUE) {
            enabledPlugins.remove(ICps.Plugins.NETWORK_POSITION);
        }

        // only enable bluetooth if it was enabled in the preferences
        if (Preferences.POSITIONING_BLE.getBoolean(context) != Boolean.TRUE) {
            enabledPlugins.remove(ICps.Plugins.BLUETOOTH_LE_SCANNER);
        }

        // Don't call lifecycle controller's load methods if the set is empty!
        logger.trace("load {} CPS plugins", activePlugins.size());
        // The size checked here is that of the building's full plugin set.
        if (activePlugins.size() > 0) {
            lifecycleController.loadCpsPlugins(
                    enabledPlugins.toArray(new ICps.Plugins[enabledPlugins.size()])
            );
        }

        // The current position and floor are passed to CPS after the plugins change, so newly
        // loaded plugins start from the known location.
        lifecycleController.updatePositionAndFloorInCPS();
    }

    /**
     * Is passed plugin part of active ones?
     *
     * @param plugin
     *         {@link com.dratetro.cps.interfaces.ICps.Plugins} to find in active plugins
     *         set.
     *
     * @return <code>true</code> if plugin was part of active plugin set.
     */
    private boolean matchesActivePlugin(final ICps.Plugins plugin) {
        boolean matchesActivePlugin = false;

        // Before any building's plugins are loaded, nothing matches. This includes step detection,
        // because the special case below is never reached.
        if (activePlugins == null) return false;

        // indicate the matching if the generic plugin equals any of active ones
        matchesActivePlugin = Iterables.tryFind(
                activePlugins,
                new Predicate<ICps.Plugins>() {
                    @Override
                    public boolean apply(@Nullable ICps.Plugins activePlugin) {
                        return activePlugin.equalsName(plugin.pluginName);
                    }
                }).isPresent();

        // Always add the Step detection, because it generally should be active.
        if (plugin.pluginName.equals(ICps.Plugins.STEP_DETECTION.pluginName)) {
            matchesActivePlugin = true;
        }

        return matchesActivePlugin;
    }


    /**
     * Applies a loaded guide: sets up the preference listeners and the CPS plugins of the tag's
     * building, loads the proximity data and the tag location and notifies the lifecycle
     * controller.
     *
     * @param tag
     *         The tag for the guide.
     */
    private void onGuideLoaded(final Tag tag) {
        Timber.d("Successfully loaded Guide %d for Tag '%s'", tag.getBuildingID(), tag.getTagID());

        // The listeners are created before the building's plugins are loaded.
        // loadCpsPluginsForBuilding then brings every plugin in line with the new building's set.
        initPreferenceListeners();
        loadCpsPluginsForBuilding(tag.getBuildingID());
        DataHub.getDataHub(context).loadAndApplyProximityJson(tag.getBuildingID().intValue());
        // weather for the campaigns' weather constraints, at the user's position
        getCps().registerWeatherDataProvider(DataHub.getDataHub(context));

        loadTagLocation(tag);
        // The state change is broadcast only after the tag position and destination are applied,
        // so receivers already see them.
        setState(IDratetroManager.State.DATA_AVAILABLE);

        if (lifecycleController != null) {
            lifecycleController.onGuideChange(tag);
        }
    }

    /**
     * Update the position on the map and the current floor number. This is only done while the
     * map data provider reports being inside the indoor map bounds.
     *
     * @param tag
     *         The tag with the reference coordinate
     */
    private void updateMapPosition(final Tag tag) {
        // Outside the indoor map bounds, or with no map data provider, neither the position nor
        // the floor is changed here.
        if (mapDataProvider != null && mapDataProvider.isInsideIndoorMapBounds()) {
            // reset position and set current floor
            lifecycleController.forceNewPosition(tag.getLocation(), tag.getFloor());
            setPosition(tag.getLocation());
            setCurrentFloor(tag.getFloor());
        }
    }

    /**
     * Load a location. Positions the user at the tag, sets the destination from the tag's URI and
     * forces the tag's location received from the backend as position.
     *
     * @param tag
     *         the location to set.
     */
    private void loadTagLocation(final Tag tag) {
        updateMapPosition(tag);
        setDestinationFromUri(tag.getUri());
        // Fetch the tag's location and force it as position
        new LocationProvider(context)
                .ofTag(tag.getUri().getLastPathSegment())
                .subscribe(
                        new SimpleMaybeObserver<Frontend.Location>() {
                            @Override
                            public void onSuccess(final @NonNull Frontend.Location it) {
                                getCps().forcePosition(
                                        new LatLong(it.getLatitude(), it.getLongitude()),
                                        false,
                                        it.getFloor());
                            }
                        });
    }

    /**
     * Computes multiple route segments to different destinations with given source - then finally
     * returns the calculated routes to the provided callback <code>routeCallback</code>.
     *
     * @param activity            where to restart the loader
     * @param multiDestinationUrl identifier of the destinations to load
     * @param routeCallback       callback which will be given the calculated routes.
     */
    public final void calculateMultiDestinationRoute(
            Activity activity,
            String multiDestinationUrl,
            OnRouteIsPrepared routeCallback,
            int routingFlavor) {
        Preconditions.checkNotNull(multiDestinationUrl);

        routeCallback.showLoadingInformation();

        // Load the list of destination tags so we can start routing
        MultiDestinationLoaderCallback loaderCallback =
                new MultiDestinationLoaderCallback(
                        new ALoaderManagerCallback.ALoaderCallback<List<String>>() {
                            @Override
                            public void onDataAvailable(@Nullable List<String> dest) {
                                try {
                                    if (dest != null && !dest.isEmpty()) {
                                        // Without a current tag, or with a null or empty
                                        // destination list, no route is requested and the callback
                                        // gets only the loading notice.
                                        if (getCurrentTag() != null) {
                                            if (routeCallback
                                                    instanceof
                                                    OnRouteIsPrepared.OnMultiRouteIsPrepared) {
                                                ((OnRouteIsPrepared.OnMultiRouteIsPrepared)
                                                        routeCallback).setDestinationCount(dest.size());
                                            }

                                            // The first leg starts at the current position and
                                            // floor. Each later leg i runs from dest[i - 1] to
                                            // dest[i] and carries id i. For example, for [A, B, C]
                                            // three routes are requested: position to A, A to B
                                            // (id 1) and B to C (id 2), all reported to the same
                                            // callback.
                                            String destID = dest.get(0);

                                            // calculate route from current position to first dest
                                            Route first = new Route(DratetroManager.this,
                                                    context,
                                                    getCurrentTag().getBuildingID());
                                            first.setRoutingFlavorId(routingFlavor);
                                            first.getRouteFromLatLong2Tag(
                                                            getPosition(),
                                                            getCurrentFloor(),
                                                            destID,
                                                            routeCallback);

                                            // calculate all other dest from previous to next dest
                                            for (int i = 1; i < dest.size(); i++) {
                                                Route r = new Route(DratetroManager.this,
                                                        context,
                                                        getCurrentTag().getBuildingID());
                                                r.setId(i);
                                                r.setRoutingFlavorId(routingFlavor);
                                                r.getRouteFromTag2Tag(dest.get(i - 1), dest.get(i), routeCallback);
                                            }
                                        }
                                    }
                                } catch (IOException | ExecutionException | InterruptedException e) {
                                    getClass().getCanonicalName();
                                    routeCallback.onRouteIsPrepared(null);
                                }
                            }

                            @Override
                            public void onDataUnavailable() {
                                Toast.makeText(context, "Oohoow", Toast.LENGTH_LONG).show();
                            }
                        }, context);


        // restartLoader drops any earlier load registered under the same id, so a new
        // multi-destination request replaces one that is still running.
        activity.getLoaderManager().restartLoader(
                65461,
                MultiDestinationLoader
                        .getLoaderParameters(
                                multiDestinationUrl
                        ),
                loaderCallback);

    }

    @Override
    public final void calculateRoute(
            String destination,
            final OnRouteIsPrepared callback) {
        calculateRoute(destination, callback, -1);
    }

    // [ CPS ] =======================================================================================

    /**
     * Start Statistical CPS ignoring if statistics are enabled or not.
     */
    public void forceStartStatisticalCps() {
        logger.trace("Statistics Enabled");
        if (statisticsCallback == null) {
            statisticsCallback = new StatisticsPositionCallback(this);
        }
        if (statisticsController == null) {
            statisticsController = new PositionController();
            // Statistics need only the slowest position update rate.
            statisticsController.setUpdateSpeed(Cps.UpdateSpeed.SLOWEST);
            statisticsController.setOnPositionCallback(statisticsCallback);
        }
        getCps().registerPositionController(statisticsController);

        // Start the statistics engine
        StatisticsEngine.Companion
                .getInstance(context)
                .start();
        // This flag guards the statistics listener's loadPlugin against starting twice.
        statisticsEnabled = true;
    }

    public List<ICps.Plugins> getActiveCPSPlugins() {
        if (lifecycleController != null) {
            return lifecycleController.getActivePlugins();
        }
        return null;
    }

    /**
     * Get latest scanned pin and remove it immediately.
     *
     * @return Latest scanned URI or <code>null</code>.
     */
    @Nullable
    public final Uri getAndRemoveCurrentPin() {
        // Returns null when nothing is stored.
        if (scannedPins == null || scannedPins.isEmpty()) {
            return null;
        }
        return scannedPins.remove();
    }

    /**
     * Gets the latest scanned tag and removes it from the cache.
     *
     * @return The tag of the current Guide or <code>null</code> if there is no one.
     */
    @Nullable
    public final Tag getAndRemoveCurrentTag() {
        // Returns null when nothing is stored.
        if (currentTags == null || currentTags.isEmpty()) {
            return null;
        }
        return currentTags.remove();
    }

    @Override
    public BeaconDataWrapper[] getBeaconData() {

        final IDratetroManager manager = this;
        final DataHub dataHub = DataHub.getDataHub(context);
        final Tag tag = manager.getCurrentTag();

        // Without a current tag there is no building, and null is returned.
        final Long buildingID = tag != null ? tag.getBuildingID() : null;
        if (dataHub != null && buildingID != null) {

            final BeaconDataWrapper[] beaconData = dataHub
                    .getBeaconData(buildingID);

            // Only beacons with a positive proximity range become proximity events. Every call
            // registers new events for those beacons on the internal controller.
            for (final BeaconDataWrapper beaconDataWrapper : beaconData) {
                if (beaconDataWrapper.getProximityRange() > 0) {
                    getInternalProximityController().registerProximityEvent(
                            new BeaconProximityEvent(this, beaconDataWrapper)
                    );
                }
            }
            return beaconData;
        }

        return null;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    @Override
    public ICps getCps() {
        // The CPS instance is obtained from the factory on each call.
        return ICps.Factory.getInstance(context, this);
    }

    public IDratetroManager.AndroidState getCurrentAndroidState() {
        return androidState;
    }

    /**
     * Retrieve the next destination tag on the stack. The next call to this method will repeatedly
     * work on the same location!
     *
     * @return The most recently received tag while running in a building.
     */
    @Deprecated
    public final Tag getCurrentDestination() {
        if (destinationTags.isEmpty()) {
            return null;
        }
        // Unlike getDestination, the destination stays on the stack, so repeated calls return the
        // same tag.
        return destinationTags.peek();
    }

    @Override
    public int getCurrentFloor() {
        return currentFloor;
    }

    @Override
    @Nullable
    public final Uri getCurrentPin() {
        return scannedPins.peek();
    }

    @Override
    public IDratetroManager.State getCurrentState() {
        return currentState;
    }

    /**
     * The currently active tag, influencing the current guide which is being displayed, the
     * destination route calculation and much more
     */
    @Nullable
    @Override
    public final Tag getCurrentTag() {
        return currentTags.peek();
    }

    @Override
    public final DataHub getDataHub() {
        return dataHub;
    }

    /**
     * Retrieve the next destination tag on the stack and mark it as consumed.
     */
    public final Tag getDestination() {
        if (destinationTags.isEmpty()) {
            return null;
        }
        // The tag is popped, so a second call returns the next one or null.
        return destinationTags.pop();
    }

    /**
     * Fetches the previously set {@link #setDestination(LatLong, int)}}
     *
     * @return A poppped location or {@code null}.
     */
    @Nullable
    public final Pair<LatLong, Integer> getDestinationLocation() {
        if (destinationLatLongFloorPairs.isEmpty()) {
            return null;
        }
        // The pair is popped, so a second call returns null unless a new location was set.
        return destinationLatLongFloorPairs.pop();
    }

    /**
     * Retrieve the estimated Routing length from one Tag to another Tag by using the shortest route
     * (Normal Flavor).
     *
     * @param startTag
     *         The start tag ID.
     * @param destTag
     *         The destination tag ID.
     *
     * @return The length of the shortest Route for Normal Flavor between both tags. <b>-1.0</b> if
     * the route calculation failed.
     */
    @Override
    public double getEstimatedDistanceFromTag2Tag(String startTag, String destTag) {

        try {
            // Without a current tag, the NullPointerException falls into the catch block and -1 is
            // returned.
            Route r = new Route(this, context, getCurrentTag().getBuildingID());

            return r.getEstimatedDistanceFromTag2Tag(startTag, destTag);

        } catch (Exception e) {

            logger.error("Failed to create routing engine", e);
            return -1;
        }

    }

    /**
     * Looks up the list of floors for the current tag.
     *
     * @return List of floors, or the previously set list if there is no current tag.
     *
     * @see #setFloors(ArrayList)
     */
    public final ArrayList<Integer> getFloors() {
        // With a current tag, the floors are looked up again on every call and overwrite any list
        // given to setFloors. The stored list is returned only when there is no current tag.
        if (getCurrentTag() != null) {
            logger.trace("Looking list of floors up");
            floors = dataHub.getFloors(getCurrentTag());
        }
        return floors;
    }

    @Override
    public WifiDataWrapper[] getHotspotData() {
        final IDratetroManager manager = this;
        final DataHub dataHub = DataHub.getDataHub(context);
        final Tag tag = manager.getCurrentTag();

        // Without a current tag there is no building, and null is returned.
        final Long buildingID = tag != null ? tag.getBuildingID() : null;
        if (dataHub != null && buildingID != null) {
            return dataHub.getHotspotData(buildingID);
        }

        return null;
    }

    public ProximityController getInternalProximityController() {
        // The controller is created on first use and registered with CPS only at that point. It is
        // kept separate from the controller returned by getProximityController.
        if (internalProximityController == null) {
            internalProximityController = new ProximityController();
            getCps().registerProximityController(internalProximityController);
        }
        return internalProximityController;
    }

    @Override
    public ADratetroLifecycleController getLifecycleController() {
        return lifecycleController;
    }

    public IDratetroManagerUIO getManagerUIO() {
        return managerUIO;
    }

    public MapDataProvider getMapDataProvider() {
        return mapDataProvider;
    }

    @Nullable
    public Tag getMarkedLocation() {
        return markedLocation;
    }

    @Override
    public LatLong getPosition() {
        // With no explicit position, the current tag's location is used. With neither, the result
        // is null.
        if (position == null && getCurrentTag() != null) {
            return getCurrentTag().getLocation();
        } else {
            return position;
        }
    }

    @Override
    public ProximityController getProximityController() {
        // The controller is created on first use and registered with CPS only at that point.
        if (proximityController == null) {
            proximityController = new ProximityController();
            getCps().registerProximityController(proximityController);
        }
        return proximityController;

    }

    public Integer getRoutingFlavour() {
        // An explicit override takes precedence. Passing null to setRoutingFlavour goes back to
        // the preference value.
        return routingFlavour == null
                ? Preferences.ACCESSIBILITY_ROUTING.getInteger(context)
                : routingFlavour;
    }

    /**
     * Gets the settings provider of the configuration.
     */
    public ISettingsProvider getSettingsProvider() {
        return configuration.getApi();
    }

    public String getUUID() {
        return Preferences.STATISTICS_UUID.getString(context);
    }

    /**
     * @return {@code true} if there is a current tag.
     */
    public boolean hasBuildingContext() {
        return getCurrentTag() != null;
    }

    @Override
    public boolean isBLEEnabled() {
        return isPluginActive(ICps.Plugins.BLUETOOTH_LE_SCANNER);
    }

    @Override
    public boolean isBluetoothAdapterEnabled() {
        boolean adapterEnabled = isBLEEnabled();
        // When the BLE plugin is inactive the result is false, whatever the adapter state.
        if (adapterEnabled) {
            final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null) {
                adapterEnabled = bluetoothAdapter.isEnabled();
            }
        }
        return adapterEnabled;
    }

    /**
     * @return {@code true} if the {@link ICps.Plugins#STEP_DETECTION} plugin is active.
     */
    public boolean isStepDetectionEnabled() {
        return isPluginActive(ICps.Plugins.STEP_DETECTION);
    }

    public void markLocation(@Nullable final Tag tag) {
        markedLocation = tag;

        // A null tag clears the mark without notifying the controller.
        if (lifecycleController != null && tag != null) {
            lifecycleController.atMarkLocation();
        }
    }

    @Override
    public void onNewPosition(AProximityEvent event) {
        // Proximity events are dropped while no callback is set.
        if (proximityCallback != null) {
            proximityCallback.onNewPosition(event);
        }
    }

    @Override
    public void onProximityCallback(IProximityEvent event, boolean userEntered) {
        // Proximity events are dropped while no callback is set.
        if (proximityCallback != null) {
            proximityCallback.onProximityCallback(event, userEntered);
        }
    }

    /**
     * Restore the class's internal state, typically at the beginning of a new {@link
     * android.app.Activity} / {@link android.app.Fragment} lifecycle.
     */
    public final void onRestoreState(final Bundle inState) {
        if (inState == null) {
            logger.info("There was no stored InstanceState to recover");
            return;
        }

        // Only a destination tag stored as a Uri under "destinationTag" is restored.
        final Uri tagUri = inState.getParcelable("destinationTag");
        if (tagUri != null) {
            setDestination(new Tag(dataHub, tagUri));
        }
    }

    /**
     * Save the class's internal state, typically during {@link
     * android.app.Activity#onSaveInstanceState(Bundle)}.
     *
     * @param outState
     *         The {@link Bundle} to copy data into.
     */
    public final void onSaveState(final Bundle outState) {
        logger.trace("Saving app state");
    }

    // [ STATE AND DATA LOADING ] ===================================================================

    @Override
    public void openGuide(final Uri uri,
                          @Nullable final Observer<Frontend.Guide> guideObserver,
                          final ADratetroLifecycleController.Callback downloadNotification) {
        Timber.i("Opening Guide for '%s'", uri);

        final Tag tag = new Tag(dataHub, uri);
        // Will set the scanned tag, while preserving the previously scanned tag.
        setScannedTag(tag);

        final Observer<Event> eventObserver = new Observer<Event>() {

            @Override
            public void onSubscribe(final @NonNull Disposable d) {

            }

            @Override
            public void onNext(final @NonNull Event event) {
                throw new RuntimeException("TODO: Handle this event! " + event);
            }

            @Override
            public void onError(final @NonNull Throwable e) {
                throw new RuntimeException("TODO: Handle this error event!", e);
            }

            @Override
            public void onComplete() {

            }
        };

        final GuideContentProvider guideContentProvider =
                new GuideContentProvider(context, eventObserver);
        guideContentProvider
                .openGuideObservable(
                        uri.getLastPathSegment(),
                        this::getWritableDatabase,
                        () -> {
                            if (downloadNotification != null) {
                                downloadNotification.invoke();
                            }
                            // The callback is a Kotlin function type and must return
                            // Unit.INSTANCE.
                            return Unit.INSTANCE;
                        })
                .subscribe(
                        new MaybeObserver<Frontend.Guide>() {

                            @Override
                            public void onSubscribe(final @androidx.annotation.NonNull Disposable disposable) {
                                if (guideObserver != null) {
                                    guideObserver.onSubscribe(disposable);
                                }
                            }

                            @Override
                            public void onSuccess(final @androidx.annotation.NonNull Frontend.Guide guide) {
                                // The manager state (listeners, plugins, position, DATA_AVAILABLE)
                                // is applied before the guide is passed on, so the observer sees a
                                // fully set-up manager.
                                onGuideLoaded(tag);
                                if (guideObserver != null) {
                                    guideObserver.onNext(guide);
                                }
                            }

                            @Override
                            public void onError(final @androidx.annotation.NonNull Throwable throwable) {
                                Timber.w(throwable, "Failed to load Guide for Tag '%s'", uri);
                                if (guideObserver != null) {
                                    guideObserver.onError(throwable);
                                }
                            }

                            @Override
                            public void onComplete() {
                                if (guideObserver != null) {
                                    guideObserver.onComplete();
                                }
                            }
                        }
                );
    }

    public void quit() {
        getLifecycleController().getActivity().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // Die a horrendious death
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(0);
                    }
                }
        );
    }

    /**
     * Clears the stored tags from the preferences and removes all scanned tags.
     */
    @Nullable
    public final void removeAllTags() {
        // The preferences are cleared even when no tags are held. A lifecycle controller is
        // required.
        getLifecycleController().clearTagsFromPreferences();
        if (currentTags == null || currentTags.isEmpty()) {
            return;
        }
        currentTags.clear();
    }

    /**
     * Removes all destination tags. This is a no-operation if there is no destination.
     */
    public final void removeDestination() {
        logger.trace("removing destination");
        try {
            destinationTags.clear();
        } catch (NoSuchElementException e) {
            // This error is completely harmless
        }
    }

    public void removeProximityCallback() {
        proximityCallback = null;
    }

    public final void restoreLastAppState() {
        logger.trace("Restoring app state");
        final String lastGuideTag = Preferences.APP_STATE_LAST_TAG.getString(context);
        // A restore happens when either a stored tag or an active tag exists. Only the stored tag
        // ID is passed to updateGuide.
        final Tag tag = getCurrentTag();

        // restore guide content if there is a stored tag or an active one
        if (lastGuideTag != null || tag != null) {
            updateGuide(lastGuideTag);
        }
    }

    /**
     * Sets the current android state.
     */
    public void setCurrentAndroidState(final IDratetroManager.AndroidState maybeReady) {
        androidState = maybeReady;
    }

    /**
     * Set the current floor number.
     *
     * @param currentFloor
     *         The current floor number to set, not necessarily matching the tag's floor number.
     */
    public void setCurrentFloor(final int currentFloor) {
        logger.trace("Setting floor to {}", currentFloor);
        this.currentFloor = currentFloor;
        // [ UPDATE UI - RE-TRIGGER ] ===================================================================
        if (lifecycleController != null) {
            // The floor is stored before the UI is triggered, so the update reads the new value.
            lifecycleController.tryTriggerFloorUpdateEvent();
        }
    }

    /**
     * Sets the current state and broadcasts the change if the state differs from the previous one.
     */
    public void setCurrentState(final IDratetroManager.State newState) {
        // The change is broadcast with the old and new state only when the state actually changes.
        if (currentState != newState) {
            final Broadcast.StateChanged message = new Broadcast.StateChanged(currentState, newState);
            message.send(context);
        }

        currentState = newState;
    }

    /**
     * Sets the current destination. A destination can be any tag which is available
     */
    public final void setDestination(@androidx.annotation.NonNull final Tag tag) {
        logger.trace("Setting destination to '{}'", tag);
        // Tag destinations and LatLong destinations are kept on separate stacks. getDestination
        // and getDestinationLocation each read only their own stack.
        destinationTags.add(tag);
        if (lifecycleController != null) {
            lifecycleController.atSetDestination();
        }
    }

    /**
     * Set the new list of floors for routing/The list should simply contain all floor number which
     * are available for routing.
     *
     * @param newFloors
     *         New list of routing enabled floor numbers.
     */
    public synchronized void setFloors(final ArrayList<Integer> newFloors) {
        // A null list empties the old list in place before dropping it, so callers still holding
        // the list from getFloors see it become empty.
        if (newFloors == null && floors != null) {
            floors.clear();
        }
        floors = newFloors;
    }

    public void setLifecycleController(final ADratetroLifecycleController lifecycleController) {
        this.lifecycleController = lifecycleController;
        // Listeners are created only when a controller is set, because loading and unloading
        // plugins goes through the controller. A null controller is accepted and just detaches it.
        if (lifecycleController != null) {
            initPreferenceListeners();
        }
    }

    /**
     * Sets the map data provider, which is asked whether a tag lies inside the indoor map bounds.
     */
    public void setMapDataProvider(final MapDataProvider mapDataProvider) {
        this.mapDataProvider = mapDataProvider;
    }

    public void setPosition(final LatLong position) {
        this.position = position;
    }

    public void setProximityCallback(final IBeaconProximityCallback proximityCallback) {
        this.proximityCallback = proximityCallback;
    }

    public void setRoutingFlavour(final Integer routingFlavour) {
        this.routingFlavour = routingFlavour;
    }

    /**
     * Manually set the active pin.
     *
     * @param uri
     *         Scanned URI for a pin.
     *
     * @see #getAndRemoveCurrentPin()
     */
    public final void setScannedPin(final Uri uri) {
        scannedPins.add(uri);
    }

    /**
     * Manually set the active guide.
     *
     * @param tag
     *         Scanned URI for a tag.
     *
     * @see #getAndRemoveCurrentTag()
     */
    protected final void setScannedTag(final Tag tag) {
        currentTags.add(tag);
    }

    /**
     * Set current state of app.
     *
     * @param newState
     *         The state to set.
     */
    protected final void setState(final IDratetroManager.State newState) {
        // Setting the current state again sends no broadcast.
        if (currentState == newState) return;

        final IDratetroManager.State previousState = currentState; // copy old state
        // The field is updated before sending, so the message and getCurrentState agree.
        currentState = newState; // set new state
        final Broadcast.StateChanged message = new Broadcast.StateChanged(previousState, currentState);
        message.send(context);
    }

    /**
     * Store a the information from a tag scan into a cache.
     */
    protected final void setStoredTag(final Tag tag) {
        // The tag is kept both in memory and in the DataHub.
        storedTags.add(tag);
        dataHub.storeTag(tag);
    }

    /**
     * Sets a new user token for the current API session. This will not check at all whether the
     * token actually correct. A non-null token is also stored in the preferences.
     */
    public final void setUserToken(final String token) {
        // A null token clears only the in-memory value. The stored preference is kept, so the next
        // getUserToken call reads the old token back.
        userToken = token;
        if (token != null) {
            Preferences.APP_STATE_API_TOKEN.setValue(context, token);
        }
    }

    /**
     * Get the last used user token.
     *
     * @return A previously set token or {@code null}.
     */
    public final String getUserToken() {
        // The token is read from the preferences lazily, on the first call or after a null was
        // set. Writing the same value back through setUserToken is harmless. If nothing is stored,
        // the token stays null and the preference is read again on each call.
        if (userToken == null) {
            setUserToken(Preferences.APP_STATE_API_TOKEN.getString(context));
        }
        return userToken;
    }

    @Override
    public boolean showAmbiguousFloorDialog(
            AmbiguousFloorDialogCallback ambiguousFloorDialogCallback,
            int proposedFloor) {
        // Forwards to the UI service; its return value is passed through unchanged.
        return managerUIO.showAmbiguousFloorDialog(ambiguousFloorDialogCallback, proposedFloor);
    }

    /**
     * Stops statistical CPS if it is running.
     */
    public void stopStatisticalCps() {
        logger.trace("Statistics Disabled");
        ICps.Factory.getInstance(context, this)
                .unregisterPositionController(statisticsController);
        // Cleared so that the statistics preference can start statistics again later.
        statisticsEnabled = false;
    }

    /**
     * Stores a route; the last 10 routes are kept.
     */
    public void storeRoute(RouteNode[] routeNode) {
        // The last 10 routes are kept.
        storedRoutes.add(routeNode);
    }

    /**
     * Puts the entered tag into the cache. This will not cancel any ongoing processing.
     *
     * @param tag
     *         The tag to store
     */
    public final void storeTag(@NonNull final Tag tag) {
        logger.trace("Storing tagID '{}'", tag);

        // put into queue and update child management information
        setStoredTag(tag);
    }

    /**
     * The list is cleared in place first, so earlier holders of the list returned by getFloors see
     * it empty.
     */
    public void unsetFloors() {
        if (floors != null) {
            floors.clear();
        }
        floors = null;
    }

    /**
     * Loads the guide content for a scanned tag on a new thread. Does nothing if the tag is
     * {@code null}.
     *
     * @param scannedTag
     *         The scanned tag to load into the DratetroManager.
     */
    public void updateGuide(final String scannedTag) {
        // The guide is loaded off the calling thread. loadGuideForTag needs a lifecycle controller
        // with an activity, so one must be set before this is called.
        if (scannedTag != null) {
            new Thread(
                    () -> loadGuideForTag(scannedTag)
            ).start();
        }
    }

    public void writeRandomUUID() {
        Preferences.STATISTICS_UUID.setValue(context, UUID.randomUUID().toString());
    }

    /**
     * Computes a route with given source - then finally returns the calculated route to the
     * provided callback <code>callback</code>.
     *
     * @param pos
     *         Start position
     * @param floor
     *         Start floor
     * @param destination
     *         Destination guide pin tag ID.
     * @param callback
     *         callback which will be given the calculated route.
     */
    @Override
    public final void calculateRoute(
            LatLong pos,
            int floor,
            String destination,
            final OnRouteIsPrepared callback,
            int routingFlavour) {

        Preconditions.checkNotNull(destination);

        callback.showLoadingInformation();

        // A single route counts as one destination for multi-route callbacks.
        if (callback instanceof OnRouteIsPrepared.OnMultiRouteIsPrepared) {
            ((OnRouteIsPrepared.OnMultiRouteIsPrepared) callback)
                    .setDestinationCount(1);
        }

        logger.trace(
                "Calculating route to '{}' starting on floor {}",
                destination,
                getCurrentFloor());
        Route r = null;
        try {
            // A current tag is required, because its building ID selects the routing data.
            r = new Route(this, context, getCurrentTag().getBuildingID());
            r.setRoutingFlavorId(routingFlavour);
            r.getRouteFromLatLong2Tag(pos, floor, destination, callback);
        } catch (IOException | InterruptedException | ExecutionException e) {
            // Simply callback with "null"
            callback.onRouteIsPrepared(null);
        }
    }

    /**
     * Sets the current destination for routing. This takes a {@link LatLong location} which is
     * directly used to build a routing service url the calculate a route.
     */
    public final void setDestination(@androidx.annotation.NonNull final LatLong location, int floor) {
        logger.trace("Setting destination to '{}'", location);
        destinationLatLongFloorPairs.add(new Pair<>(location, floor));
        if (lifecycleController != null) {
            lifecycleController.atSetDestination();
        }
    }

    @Override
    public final void calculateRoute(String destination, final OnRouteIsPrepared callback,
                                     int routingFlavour) {
        calculateRoute(getPosition(), getCurrentFloor(), destination, callback, routingFlavour);
    }

    /**
     * Computes a route with given source - then finally returns the calculated route to the
     * provided callback <code>callback</code>.
     *
     * @param source
     *         Start guide pin tag ID.
     * @param destination
     *         Destination guide pin tag ID.
     * @param callback
     *         callback which will be given the calculated route.
     */
    @Override
    public final void calculateRoute(
            String source,
            String destination,
            final OnRouteIsPrepared callback,
            int routingFlavour
    ) {

        Preconditions.checkNotNull(destination);

        callback.showLoadingInformation();

        if (callback instanceof OnRouteIsPrepared.OnMultiRouteIsPrepared) {
            ((OnRouteIsPrepared.OnMultiRouteIsPrepared) callback)
                    .setDestinationCount(1);
        }

        logger.trace(
                "Calculating route to '{}' starting on floor {}",
                destination,
                getCurrentFloor());
        Route r = null;
        try {
            // A current tag is required, because its building ID selects the routing data.
            r = new Route(this, context, getCurrentTag().getBuildingID());
            r.setRoutingFlavorId(routingFlavour);
            r.getRouteFromTag2Tag(source, destination, callback);
        } catch (IOException | InterruptedException | ExecutionException e) {
            // Simply callback with "null"
            callback.onRouteIsPrepared(null);
        }
    }

    @Override
    public final void calculateRoute(
            LatLong destination,
            final int destinationFloor,
            final OnRouteIsPrepared callback) {

        Preconditions.checkNotNull(destination);

        callback.showLoadingInformation();

        logger.trace("Calculating route to '{}'", destination);
        try {
            // Routes from the current position and floor, which fall back to the current tag's
            // location when no position is set.
            new Route(this, context, getCurrentTag().getBuildingID())
                    .getRouteFromTag2Location(
                            getPosition(),
                            getCurrentFloor(),
                            destination,
                            destinationFloor,
                            callback
                    );
        } catch (IOException | InterruptedException | ExecutionException e) {
            // Simply callback with "null"
            callback.onRouteIsPrepared(null);
        }
    }

    /**
     * @return Always {@code null}.
     */
    @Deprecated
    public final Route getCurrentRoute() {
        return null;
    }

    private static class LocalePreferenceChangeListener implements Preferences.OnPreferenceChangeListener {
        private final DratetroManager manager;

        @Override
        public void onPreferenceChanged(@NotNull Preferences preference) {
            // Any change of the accessibility language triggers the cache deletion step of the
            // lifecycle controller.
            manager.lifecycleController.confirmedCacheDeletion();
        }

        private LocalePreferenceChangeListener(Preferences preference,
                                               final DratetroManager manager) {
            this.manager = manager;
            preference.addChangeListener(manager.context, this);
        }
    }

    /**
     * Loads or unloads a CPS plugin when its preference changes.
     */
    private static class PositioningSystemPreferenceChangeListener
            implements Preferences.OnPreferenceChangeListener {
        private final DratetroManager manager;
        private final ICps.Plugins plugin;
        private final Preferences preference;

        /**
         * A plugin that is not active is never unloaded, so repeated off events are no-ops.
         */
        void unloadPlugin() {
            if (manager.isPluginActive(plugin)) {
                manager.lifecycleController.unloadCpsPlugins(plugin);
            }
        }

        void loadPlugin() {
            if (!manager.isPluginActive(plugin)) {
                manager.lifecycleController.loadCpsPlugins(plugin);
                // A plugin loaded at runtime gets the current position and floor, just as after a
                // building change.
                manager.lifecycleController.updatePositionAndFloorInCPS();
            }
        }

        private PositioningSystemPreferenceChangeListener(final DratetroManager manager,
                                                          final ICps.Plugins plugin,
                                                          final Preferences preference) {
            this.manager = manager;
            this.plugin = plugin;
            this.preference = preference;
            // The current preference value is applied before the listener is registered, so the
            // plugin already matches the setting when the listener is built. In the anonymous
            // statistics subclass this call already runs the overridden loadPlugin and
            // unloadPlugin, so those overrides may only rely on the outer manager and not on
            // fields of their own.
            onPreferenceChanged(preference);
            preference.addChangeListener(manager.context, this);
        }

        @Override
        protected void finalize() throws Throwable {
            preference.removeChangeListener(manager.context, this);
            super.finalize();
        }

        @Override
        public void onPreferenceChanged(@NotNull Preferences preference) {
            // A change reported for a preference other than the one this listener was built for
            // leaves the plugin untouched.
            if (preference != this.preference) {
                getClass().getSimpleName();
                String.format(
                        "Registering preference change listener to wrong preference! " +
                                "Should be '%s' but was '%s'",
                        this.preference,
                        preference
                );
            } else {
                if (preference.getBoolean(manager.context) == Boolean.TRUE) {
                    // A null plugin marks the statistics listener, which has no CPS plugin and
                    // always follows its preference. A real plugin is loaded only if the current
                    // building lists it. Step detection is the exception, and matchesActivePlugin
                    // always accepts it.
                    if (plugin == null || (manager.matchesActivePlugin(plugin))) {
                        loadPlugin();
                        return;
                    }
                }
                // Reached when the preference is off, unset, or names a plugin the building does
                // not provide. The plugin is unloaded in all three cases.
                unloadPlugin();
            }
        }
    }

    private static class StatisticsPositionCallback implements IOnPositionCallback {
        private final DratetroManager manager;

        @Override
        public void bearingChanged(double bearing) {

        }

        @Override
        public void onDebuggableObject(IDebuggable debuggable) {

        }

        @Override
        public void onFloorChanged(int floor) {

        }

        @Override
        public void positionChanged(LatLong latLong, double bearing, double inaccuracy, PositionType positionType) {
            // The statistic gets its own LatLong built from the coordinates, not the instance
            // passed in by CPS.
            final LatLong ll = new LatLong(latLong.latitude, latLong.longitude);
            manager.storeStatistic(ll, bearing, inaccuracy);
        }

        @Override
        public void relativeHeightChanged(double relativeHeight) {

        }

        private StatisticsPositionCallback(final DratetroManager manager) {
            this.manager = manager;
        }
    }

    /**
     * Receives the events of a {@link GuideContentProvider} started by
     * {@link #loadGuideForTag(String)}: an invalid tag is reported to the lifecycle controller as
     * an unknown tag; every other event is logged.
     */
    private static class GuideEventObserver implements Observer<Event> {
        private final DratetroManager manager;

        private GuideEventObserver(final DratetroManager manager) {
            this.manager = manager;
        }

        @Override
        public void onSubscribe(final @NonNull Disposable d) {

        }

        @Override
        public void onNext(final @NonNull Event event) {
            Timber.d("Guide event %s", event);
            if (event.getKey() == Event.Key.ERROR_INVALID_TAG && manager.lifecycleController != null) {
                manager.lifecycleController.atUnknownTagScanned();
            }
        }

        @Override
        public void onError(final @NonNull Throwable e) {
            Timber.w(e, "Guide event error");
        }

        @Override
        public void onComplete() {

        }
    }

    /**
     * Receives the guide of a tag processed by {@link #loadGuideForTag(String)} and applies it to
     * the manager, as {@link #openGuide} does.
     */
    private static class ProcessTagIdCallback implements Observer<Frontend.Guide> {
        private final DratetroManager manager;
        private final String scannedTag;

        private ProcessTagIdCallback(final DratetroManager manager, final String scannedTag) {
            this.manager = manager;
            this.scannedTag = scannedTag;
        }

        @Override
        public void onSubscribe(final @NonNull Disposable d) {

        }

        @Override
        public void onNext(final @NonNull Frontend.Guide guide) {
            manager.onGuideLoaded(new Tag(manager.dataHub, scannedTag));
        }

        @Override
        public void onError(final @NonNull Throwable e) {
            Timber.w(e, "Failed to load Guide for Tag '%s'", scannedTag);
        }

        @Override
        public void onComplete() {

        }
    }

}
