/*
 * Runs a React Native map view built on VTM, with an outdoor tile map, a per-floor indoor map
 * file, building extrusion, room polygons, clustered POI markers, a named-marker layer and a
 * routing layer group, all stacked by zIndex. createViewInstance builds the view and calls init,
 * which sets up the outdoor map and fixed layers and then loads floor 0. loadMap(int) is the floor
 * switch: it clears the floor's layers and then draws either rooms and POIs or the stored route.
 * Most later changes arrive as event-bridge events in onEvent; floor changes are themselves sent
 * as MAP_FLOOR_CHANGE events. The shared state that ties these steps together is floor, route,
 * multiRoute, deferredMarker and firstStart.
 */
package com.bririrex;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.dratetro.app.android.dratetro.base.data.Frontend;
import com.dratetro.app.android.dratetro.base.persistence.Preferences;
import com.dratetro.app.android.dratetro.base.persistence.database.Tables;
import com.dratetro.app.android.dratetro.base.simplification.Databases;
import com.dratetro.app.android.dratetro.core.DratetroManager;
import com.dratetro.app.android.dratetro.core.DestinationsListProvider;
import com.dratetro.app.android.dratetro.core.ImageProvider;
import com.dratetro.app.android.dratetro.core.MapDataProvider;
import com.dratetro.app.android.dratetro.core.PoiListProvider;
import com.dratetro.app.android.dratetro.core.RoomProvider;
import com.dratetro.app.android.dratetro.core.RouteEngine;
import com.dratetro.app.android.dratetro.core.cache.CacheUtils;
import com.dratetro.app.android.dratetro.core.cache.DataHub;
import com.dratetro.app.android.dratetro.core.data.Tag;
import com.dratetro.app.android.dratetro.core.utils.DisposingSimpleObserver;
import com.dratetro.app.android.dratetro.core.utils.DisposingSimpleSingleObserver;
import com.dratetro.app.android.dratetro.core.utils.ImageUtils;
import com.dratetro.app.android.dratetro.core.utils.SimpleObserver;
import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.interfaces.IOnPositionCallback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.google.common.base.Preconditions;
import com.bririrex.components.AnimationObserver;
import com.bririrex.components.LongPressController;
import com.bririrex.components.POIGestureRecognizer;
import com.bririrex.components.RoomGestureRecognizer;
import com.bririrex.components.TouchableVTMMarker;
import com.bririrex.components.UserLocationController;
import com.bririrex.components.VTMMarker;
import com.bririrex.components.ZoomdependentClusteredItemizedLayer;
import com.bririrex.interfaces.RoomImageLoaded;
import com.bririrex.util.ImageFactory;
import com.bririrex.util.TicketTouchEmitter;
import com.bririrex.util.VTMMarkerFilter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import net.mischneider.MSREventBridgeEventReceiver;
import net.mischneider.MSREventBridgeModule;
import net.mischneider.MSREventBridgeReceiverCallback;

import org.jetbrains.annotations.NotNull;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Point;
import org.oscim.android.MapView;
import org.oscim.android.cache.TileCache;
import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.backend.canvas.Paint;
import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;
import org.oscim.event.Event;
import org.oscim.event.eventInterfaces.VTMMapPositionInterface;
import org.oscim.layers.GlobalLabelLayer;
import org.oscim.layers.GroupLayer;
import org.oscim.layers.Layer;
import org.oscim.layers.PathLayer;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.layers.markercluster.ClusteredItemizedLayer;
import org.oscim.layers.markercluster.ClusteredMarkerItem;
import org.oscim.layers.tile.building.JtsBuildingLayer;
import org.oscim.layers.tile.buildings.BuildingLayer;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.layers.tile.vector.labeling.LabelLayer;
import org.oscim.layers.vector.geometries.Style;
import org.oscim.layers.vector.local.LocalVectorTileLayer;
import org.oscim.layers.vector.local.LocalVectorTileSource;
import org.oscim.map.Map;
import org.oscim.map.ViewController;
import org.oscim.renderer.other.VTMTextItemWrapper;
import org.oscim.theme.IRenderTheme;
import org.oscim.theme.ThemeFile;
import org.oscim.theme.ThemeLoader;
import org.oscim.theme.VtmExternalThemes;
import org.oscim.theme.VtmThemes;
import org.oscim.theme.styles.AreaStyle;
import org.oscim.theme.styles.LineStyle;
import org.oscim.theme.styles.TextStyle;
import org.oscim.tiling.source.OkHttpEngine;
import org.oscim.tiling.source.mapfile.MapFileTileSource;
import org.oscim.tiling.source.mapfile.MapInfo;
import org.oscim.tiling.source.oscimap4.OSciMap4TileSource;
import org.oscim.utils.Parameters;
import org.oscim.utils.ThreadUtils;
import org.oscim.utils.Utils;
import org.oscim.utils.animation.Easing;

import timber.log.Timber;

public class MapviewManager extends SimpleViewManager<MapView> implements MSREventBridgeEventReceiver, VTMMapPositionInterface, Map.UpdateListener, LifecycleEventListener, MapDataProvider {

    /**
     * Static, so it is shared by every manager instance. createViewInstance adds one and
     * onDropViewInstance removes one, and teardown only runs when the count is exactly 1, so only
     * the last view being dropped calls drop().
     */
    private static int INSTANCE_COUNT = 0;

    private static final String REACT_CLASS = "DratetroMapview";
    /**
     * Tilt in degrees set on the target position in animateRoutingStart, so the map leans to this
     * angle when a route starts.
     */
    private static final float DRATETRO_VTM_ROUTING_TILT = 55;
    /**
     * Passed to the viewport as its tilt limit in initViewPort; the same value as the routing
     * tilt.
     */
    private static final float DEFAULT_MAX_TILT = 55;
    /**
     * Lowest zoom for the map file tile source, for marker layers made by createMarkerLayer and
     * for the POI layer.
     */
    private static final int DEFAULT_MIN_ZOOM_LEVEL = 14;
    private static final int DEFAULT_MAX_ZOOM_LEVEL = 21;
    /**
     * Mutable and static, so the complexExtrusion prop changes it for every manager.
     * addIndoorExtrusionLayer reads it, so a new value only takes effect on the next floor load.
     */
    private static boolean BUILDING_COMPLEX_INDOOR_EXTRUSION = true;

    private static final boolean DEFAULT_HAS_SURROUNDING = true;
    private static final boolean DEFAULT_HAS_SCALE = false;
    private static final boolean DEFAULT_IS_MOVABLE = true;
    private static final boolean ICON_CROP_CIRCLE = false;
    private static final int ICON_FAVORITE_OFFSET = 15;

    /**
     * Stroke width of the inner route line in addRoute; the outline drawn under it is 35 wide, so
     * about 7.5 units show on each side as a border.
     */
    private static final int ROUTING_PATH_WIDTH = 20;

    public static final int ZOOM_LEVEL_FOR_SELECTED_POI = 19;

    private final boolean USE_CACHE = true;

    /**
     * Tilts the map from the device's rotation vector while the MAP_TILT preference is on. It
     * registers itself with the React lifecycle and with the preference. Each manager creates
     * one and reuses it for later views.
     */
    private static class TiltSensorListener implements SensorEventListener, LifecycleEventListener, Preferences.OnPreferenceChangeListener {

        private final ReactApplicationContext reactContext;
        private final MapviewManager mapviewManager;

        private final SensorManager sensorManager;
        /**
         * Turns a rotation-vector reading into a pitch in degrees. getRotationMatrixFromVector
         * gives a 3x3 matrix, remapCoordinateSystem keeps X and reverses Y, and getOrientation
         * fills azimuth, pitch and roll in radians; index 1 (the pitch) is converted, so a pitch
         * of -π/4 rad becomes -45.
         */
        private float getTiltAngle(float[] rotationVector) {
            float[] rotationMatrix = new float[9];
            SensorManager.getRotationMatrixFromVector(rotationMatrix, rotationVector);

            float[] remappedR = new float[9];
            SensorManager.remapCoordinateSystem(rotationMatrix,
                    SensorManager.AXIS_X,
                    SensorManager.AXIS_MINUS_Y,
                    remappedR);

            float[] orientations = new float[3];
            SensorManager.getOrientation(remappedR, orientations);
            float xTilt = (float) Math.toDegrees(orientations[1]);
            return xTilt;
        }

        // --- Tilt tracking ------------------------------------------------------------------------------
        private boolean paused = false;

        /**
         * Called when the preference turns off; it marks the listener paused and stops sensor
         * delivery.
         */
        void suspendTracking() {
            this.paused = true;
            unregisterSensor();
        }

        /**
         * Called when the preference turns on; registerSensor still checks the preference and the
         * registration flag before registering.
         */
        void resumeTracking() {
            this.paused = false;
            registerSensor();
        }

        /**
         * Guards against registering twice, since both onHostResume and resumeTracking call
         * registerSensor.
         */
        private boolean sensorRegistered = false;

        private void registerSensor() {
            // A null preference value counts as off, so the sensor is only registered when the
            // value is exactly TRUE.
            if (!sensorRegistered && (Boolean.TRUE == Preferences.MAP_TILT.getBoolean(reactContext))) {
                // Uses the rotation-vector sensor at the UI delay rate, which is the only sensor
                // type onSensorChanged accepts.
                this.sensorManager.registerListener(TiltSensorListener.this, this.sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_UI);
                this.sensorRegistered = true;
            }
        }

        private void unregisterSensor() {
            // Unregisters without checking the flag, then clears it so that the next resume can
            // register again.
            this.sensorManager.unregisterListener(TiltSensorListener.this);
            this.sensorRegistered = false;
        }

        // --- React lifecycle bindings -------------------------------------------------------------------
        @Override
        public void onHostResume() {
            // Registers again after the host returns, if the preference still allows it.
            registerSensor();
        }

        @Override
        public void onHostPause() {
            // Stops sensor events while the React host is paused.
            unregisterSensor();
        }

        @Override
        public void onHostDestroy() {

        }

        // --- Preference change binding ------------------------------------------------------------------
        @Override
        public void onPreferenceChanged(@NotNull Preferences preference) {
            // Only the MAP_TILT preference matters here; changes to other preferences are ignored.
            if (preference == Preferences.MAP_TILT) {
                if (Boolean.TRUE == preference.getBoolean(reactContext)) {
                    resumeTracking();
                } else {
                    suspendTracking();
                }
            }
        }

        // --- Sensor manager listener event and accuracy change listener ---------------------------------
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Ignores events from any other sensor that might share this listener.
            if (event.sensor.getType() != Sensor.TYPE_ROTATION_VECTOR) return;
            // Tilt is applied only while the React host is resumed and tracking is not paused.
            if (reactContext.getLifecycleState() != LifecycleState.RESUMED || this.paused) return;

            if (this.mapviewManager != null && this.mapviewManager.userLocationController != null) {
                // The device tilt drives the map only until the user moves the map by hand, as
                // reported by the user location controller.
                if (!this.mapviewManager.userLocationController.getUserDidMoveTheMap()) {
                    float xTilt = getTiltAngle(event.values);
                    // setTilt copies the current map position, changes only the tilt and posts a
                    // 500 ms animation to the map.
                    this.mapviewManager.setTilt(xTilt);
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        // --- Constructor --------------------------------------------------------------------------------
        private TiltSensorListener(MapviewManager mapviewManager, ReactApplicationContext reactContext) {
            this.reactContext = reactContext;
            this.mapviewManager = mapviewManager;
            reactContext.addLifecycleEventListener(this);
            Preferences.MAP_TILT.addChangeListener(reactContext, this);
            this.sensorManager = (SensorManager) reactContext.getSystemService(Context.SENSOR_SERVICE);
            registerSensor();
        }
    }


    /**
     * The application context. getContext and the event emits use its current activity, which is
     * null when no activity is attached.
     */
    private final ReactApplicationContext context;

    // layer used in outdoor mode
    private Layer surroundingLabelLayer = null;
    /**
     * OSciMap4 tile source for the outdoor map, fetched over OkHttp and cached in mCache.
     */
    private OSciMap4TileSource surroundingTileSource = null;

    /**
     * Layer of the floor now shown. For floor 0 it is the same object as dratetroBaseMap.
     */
    private VectorTileLayer dratetroMap = null;
    /**
     * Ground-floor layer kept between floor changes so floor 0 can be shown again without reading
     * its map file.
     */
    private VectorTileLayer dratetroBaseMap = null;
    private LabelLayer dratetroLabelLayer = null;
    private BuildingLayer dratetroBuildings = null;

    // layer for pois
    private ZoomdependentClusteredItemizedLayer<VTMMarker> poiLayer = null;
    /**
     * Rebuilt by drawRooms each time a room list arrives.
     */
    private LocalVectorTileLayer roomLayer = null;

    // CACHE
    private TileCache mCache = null;

    /**
     * Holds the named markers from getDefaultMarker and showMarker. It sits at zIndex 26, the
     * highest of the marker layers here, and drop() does not clear it.
     */
    private ClusteredItemizedLayer<VTMMarker> defaultMarkerLayer = null;

    // maps id to image resource name
    private final java.util.Map<String, Pair<String, VTMMarker>> namedMarker = new HashMap<>();
    /**
     * Path layers whose zIndex was raised by 2. unhighlightLayers lowers each one again and then
     * empties the set.
     */
    private final Set<PathLayer> highlightedLayers = new HashSet<>();
    /**
     * Route style put back by unhighlightLayers once a layer's zIndex is back to 7.
     */
    private final LineStyle defaultRouteLineStyle = LineStyle.builder()
            .fixed(true)
            .color(Color.parseColor("#d13f31"))
            .join(Paint.Cap.ROUND)
            .cap(Paint.Cap.ROUND)
            .strokeWidth(ROUTING_PATH_WIDTH)
            .build();

    /**
     * Style of the inner route line in addRoute; its values are the same as defaultRouteLineStyle.
     */
    private final LineStyle highlightStyle = LineStyle.builder()
            .fixed(true)
            .color(Color.parseColor("#d13f31"))
            .join(Paint.Cap.ROUND)
            .cap(Paint.Cap.ROUND)
            .strokeWidth(ROUTING_PATH_WIDTH)
            .build();

    /**
     * Maps room geometries to their overlays for taps. addRoom does nothing while it is null, so
     * it has to be set before the first room list arrives.
     */
    private RoomGestureRecognizer gestureRecognizer = null;

    /**
     * Marker layer for multi-route legs, created on first use by addRoute(List) and emptied by
     * removeAndClearRoutingGroupLayer.
     */
    private ClusteredItemizedLayer<VTMMarker> multiDestinationRouteLayer = null;


    public MapView mapView = null;
    /**
     * Current floor. Only loadMap(int) assigns it, and marker layers, path layers and vertical
     * offsets all read it.
     */
    private int floor = 0;
    /**
     * Group that holds the route path layers and route marker layers. addRoute removes it and adds
     * it back to the map each time.
     */
    private GroupLayer routingGroup;
    private DratetroManager clientManager = null;
    private UserLocationController userLocationController = null;
    /**
     * Single route. While it is non-null, loadMap(int) draws the route instead of rooms and POIs.
     */
    private Frontend.Route route = null;
    /**
     * Info of the first map file loaded for the current view. Bounds checks, the map-center
     * fallback and getMapBoundingBox use it.
     */
    private MapInfo mapInfo;
    /**
     * True until loadMap(String, ThemeFile) opens its first map file. That load fits the viewport
     * to the file's bounding box and sends MAP_COMPLETE. drop() does nothing while this is true.
     */
    private boolean firstStart = true;
    /** Runs each time MAP_COMPLETE is sent: the module's calls that waited for the map. */
    private Runnable onMapComplete = null;
    /**
     * Legs of a multi-destination route. drawRouteOnMap draws the entry with key size() - 1, which
     * is the last leg when the keys run from 0 without gaps.
     */
    private HashMap<Integer, List<Frontend.Waypoint>> multiRoute = null;
    private VectorTileLayer surroundingTileLayer = null;
    /**
     * True from ROUTE_STARTED until the route finishes, is cancelled or fails.
     */
    private boolean routingIsActive = false;
    /**
     * Per-building image type, read in createViewInstance. drawPOIs uses it for POIs that have no
     * type of their own, and drawRoomImage uses it for rooms without POIs.
     */
    private DataHub.MapImageType mapImageType = DataHub.MapImageType.ROOM;
    /**
     * Category handle last passed to filterPOIsByCategory. When it is set, addPoiLayer disables
     * the POI layer, and drawRooms applies the filter again after the deferred markers are
     * flushed.
     */
    private String activeFilter = null;
    /**
     * Remembered so that a room layer rebuilt by drawRooms keeps labels hidden while a route is
     * shown.
     */
    private boolean roomTextLayerEnabled = true;
    private GlobalLabelLayer globalLabelLayer = null;

    /**
     * onBearingChanged sends MAP_ROTATED only when the bearing differs from this value, so
     * repeated rotate events with the same bearing are not sent again.
     */
    private float lastSentBearing = 0;

    private AnimationObserver animationObserver;

    private TiltSensorListener tiltSensorListener = null;

    /**
     * Marker size in dp, used when a marker has no targetIconSize. loadDefaultIconSize replaces it
     * from the building's settings.
     */
    private int defaultIconSize = 30;

    /**
     * Room-type POI markers waiting for their room image, keyed by dratetro id, with the favourite
     * flag as the second value. drawPOIs fills it. An entry leaves when a room image replaces it,
     * when it is drawn as a fallback, or when every room has reported.
     */
    private final java.util.Map<String,Pair<VTMMarker, Boolean>> deferredMarker = Collections.synchronizedMap(new HashMap<String,Pair<VTMMarker, Boolean>>());

    /**
     * Holds the POI and favourites loads. loadMap(int) clears it, so results for a floor that is
     * no longer shown are dropped.
     */
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    MapviewManager(final ReactApplicationContext context) {
        this.context = context;
        // Sets a global VTM parameter, so it applies to every map in the process and not just this
        // view.
        Parameters.MAP_EVENT_LAYER2 = false;
    }

    /**
     * Builds the extrusion layer on the current floor layer. Any previous building layer is
     * removed first; when the flag is off, the field keeps pointing to the removed layer.
     */
    private void addIndoorExtrusionLayer() {
        if (this.dratetroBuildings != null) {
            this.mapView.map().layers().remove(this.dratetroBuildings);
        }
        if (BUILDING_COMPLEX_INDOOR_EXTRUSION) {
            // Extrudes buildings from dratetroMap for zoom levels 18 to 21.
            this.dratetroBuildings = new JtsBuildingLayer(mapView.map(), this.dratetroMap, 18, 21, false, true);
            // Turns off shading that follows the current sun position.
            this.dratetroBuildings.getExtrusionRenderer().enableCurrentSunPos(false);
            // zIndex 400 puts the extrusion above the other layers added here.
            this.dratetroBuildings.setzIndex(400);
            this.mapView.map().layers().add(this.dratetroBuildings);
            // Both the layer and its renderer properties get the floor offset, so the extruded
            // shapes sit at the same height as the floor.
            Utils.applyVerticalOffset(this.floor, this.dratetroBuildings);
            Utils.applyVerticalOffset(this.floor, this.dratetroBuildings.getExtrusionRenderer().rendererProperties);
        }
    }

    /**
     * Waypoints on any other floor than the current one are skipped, so a caller can pass any
     * waypoint and only the current floor's markers appear.
     */
    private void addMarkerToLayer(ClusteredItemizedLayer l, Frontend.Waypoint wp, Drawable d, MarkerSymbol.HotspotPlace hotspot, boolean billboard) {
        if (wp.getLocation().getFloor() == this.getFloor()) {
            Object test = new Object();
            VTMMarker m = new VTMMarker(test, "", "", new GeoPoint(wp.getLocation().getLatitude(), wp.getLocation().getLongitude()), false, true, wp.getLocation().getFloor(), wp.getTag());
            m.setMarker(new MarkerSymbol(new AndroidBitmap(com.dratetro.app.android.dratetro.core.Utils.drawableToBitmap(d)), hotspot, billboard));
            // Made fully visible at once instead of fading in.
            m.setFadeState(ClusteredMarkerItem.FadeState.VISIBLE);
            m.resetAlpha();
            l.addItem(m);
        }
    }


    /**
     * Makes sure the POI layer exists and is in the map's layer list. The list check matters
     * because a layer created earlier may have been left out of the current list.
     */
    private void addPoiLayer() {
        if (poiLayer == null) {
            // The top zoom follows the viewport's current maximum, not DEFAULT_MAX_ZOOM_LEVEL.
            poiLayer = new ZoomdependentClusteredItemizedLayer<>(this.mapView.map(), DEFAULT_MIN_ZOOM_LEVEL, this.mapView.map().viewport().getMaxZoomLevel(), new POIGestureRecognizer());
            poiLayer.setzIndex(5);
            mapView.map().layers().add(poiLayer);
        }

        if (!this.mapView.map().layers().contains(this.poiLayer)) {
            this.mapView.map().layers().add(poiLayer);
        }
        // An active category filter hides the layer until filterPOIsByCategory applies the filter
        // and enables it again.
        if (this.activeFilter != null) {
            poiLayer.setEnabled(false);
        }
        // Runs on every call, so a reused layer follows the floor that loadMap just set.
        Utils.applyVerticalOffset(this.floor, this.poiLayer);
    }

    /**
     * Adds one room polygon to the local tile source, registers it for taps, and starts loading
     * the room's image or label at the polygon's centroid. It needs at least two corners and a
     * gesture recognizer; otherwise it returns without calling roomImageLoaded.
     */
    private void addRoom(@NonNull final LocalVectorTileSource tiles, @NonNull final Frontend.RoomOverlay roomOverlay, @NonNull final Style.Builder styleBuilder, @NonNull final TextStyle textStyle, List<Frontend.Favourite> favorites, @NonNull final RoomImageLoaded roomImageLoaded) {
        if (this.gestureRecognizer == null || roomOverlay.getCorners().size() <= 1) {
            return;
        }

        int polyColour;
        try {
            // A color string that cannot be parsed falls back to the light_gray resource instead
            // of failing the room.
            polyColour = org.oscim.backend.canvas.Color.parseColor(roomOverlay.getColor());
        } catch (IllegalArgumentException e) {
            String message = "Invalid color: " + roomOverlay.getColor() + ", falling back to default.";
            polyColour = ContextCompat.getColor(context, R.color.light_gray);
        }

        List<GeoPoint> geoPoints = new LinkedList<>();
        for (Frontend.Location corner : roomOverlay.getCorners()) {
            geoPoints.add(new GeoPoint(corner.getLatitude(), corner.getLongitude()));
        }

        // The geometry returned by the tile source is used for both the centroid and the tap
        // mapping.
        Geometry geom = tiles.add(geoPoints, roomOverlay.getTag(), new AreaStyle(polyColour)).getGeometry();

        final Point centroid = geom.getCentroid();
        // JTS stores longitude in X and latitude in Y, so they swap places here to build
        // GeoPoint(lat, lon).
        GeoPoint pgPoint = new GeoPoint(centroid.getY(), centroid.getX());
        this.gestureRecognizer.addGeometryRoomMapEntry(geom, roomOverlay);

        // The current tag's building id is passed as the guide id for the image lookup.
        this.drawRoomImage(pgPoint, DratetroManager.getInstance().getCurrentTag().getBuildingID().intValue(), roomOverlay, textStyle, favorites, roomImageLoaded);

    }

    /**
     * Encodes a screenshot as JPEG at quality 90 and then Base64 with Android's DEFAULT flags,
     * which add line breaks to the output.
     */
    private String bitmapToString(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
        byte[] imageBytes = baos.toByteArray();
        return Base64.encodeToString(imageBytes, Base64.DEFAULT);
    }

    /**
     * Takes the current floor's layers off the map before another floor loads. POI items, rooms
     * and route layers are cleared, but the POI layer itself stays.
     */
    private void clearCurrentDratetroMapLayers() {
        if (mapView == null) {
            return;
        }

        // The ground-floor layer is not removed here, so loadMap(int) can switch it back on for
        // floor 0.
        if (this.dratetroMap != null && !this.dratetroMap.equals(this.dratetroBaseMap)) {
            this.dratetroMap.setEnabled(false);
            this.mapView.map().layers().remove(this.dratetroMap);
        }
        if (this.dratetroLabelLayer != null) {
            this.dratetroLabelLayer.setEnabled(false);
            this.mapView.map().layers().remove(this.dratetroLabelLayer);
        }
        if (this.dratetroBuildings != null) {
            this.dratetroBuildings.setEnabled(false);
            this.mapView.map().layers().remove(this.dratetroBuildings);
        }
        removePOIs(true);
        removeRooms();
        removeAndClearRoutingGroupLayer();
    }

    /**
     * Marker layers made here show from zoom 14 to 21 and have no gesture listener.
     */
    private ClusteredItemizedLayer<VTMMarker> createMarkerLayer() {
        return new ZoomdependentClusteredItemizedLayer<>(mapView.map(), DEFAULT_MIN_ZOOM_LEVEL, DEFAULT_MAX_ZOOM_LEVEL, null);
    }

    /**
     * Deferred markers are keyed by dratetro id, so a second marker with the same id replaces the
     * first. They are not in poiLayer until flushed.
     */
    private void deferMarker(VTMMarker marker, boolean is_favorite) {
        this.deferredMarker.put(marker.getDratetroId(), new Pair<VTMMarker, Boolean>(marker, is_favorite));
    }

    /**
     * Places the icon at thisWP, the last waypoint before the route leaves the current floor. The
     * icon depends on how nextWP is reached and in which direction. Only elevators have a third
     * icon, for equal floors; for stairs, escalators and hills, equal floors count as up. Example:
     * thisWP on floor 1 and nextWP on floor 0 by stairs gives stairs_down at thisWP.
     */
    private void drawFloorSwitchingIcon(Frontend.Waypoint thisWP, Frontend.Waypoint nextWP, ClusteredItemizedLayer<?> l) {
        if (nextWP.isElevator()) {
            if (thisWP.getLocation().getFloor() > nextWP.getLocation().getFloor()) {
                addMarkerToLayer(l, thisWP, ContextCompat.getDrawable(context, R.drawable.ic_routing_svg_elevator_down), MarkerSymbol.HotspotPlace.CENTER, true);
            } else if (thisWP.getLocation().getFloor() < nextWP.getLocation().getFloor()) {
                addMarkerToLayer(l, thisWP, ContextCompat.getDrawable(context, R.drawable.ic_routing_svg_elevator_up), MarkerSymbol.HotspotPlace.CENTER, true);
            } else {
                addMarkerToLayer(l, thisWP, ContextCompat.getDrawable(context, R.drawable.ic_routing_svg_elevator_leave), MarkerSymbol.HotspotPlace.CENTER, true);
            }
        } else if (nextWP.isStairs()) {
            if (thisWP.getLocation().getFloor() > nextWP.getLocation().getFloor()) {
                addMarkerToLayer(l, thisWP, ContextCompat.getDrawable(context, R.drawable.ic_routing_svg_stairs_down), MarkerSymbol.HotspotPlace.CENTER, true);
            } else {
                addMarkerToLayer(l, thisWP, ContextCompat.getDrawable(context, R.drawable.ic_routing_svg_stairs_up), MarkerSymbol.HotspotPlace.CENTER, true);
            }
        } else if (nextWP.isEscalator()) {
            if (thisWP.getLocation().getFloor() > nextWP.getLocation().getFloor()) {
                addMarkerToLayer(l, thisWP, ContextCompat.getDrawable(context, R.drawable.ic_routing_escalator_down), MarkerSymbol.HotspotPlace.CENTER, true);
            } else {
                addMarkerToLayer(l, thisWP, ContextCompat.getDrawable(context, R.drawable.ic_routing_escalator_up), MarkerSymbol.HotspotPlace.CENTER, true);
            }
        } else if (nextWP.isHill()) {
            if (thisWP.getLocation().getFloor() > nextWP.getLocation().getFloor()) {
                addMarkerToLayer(l, thisWP, ContextCompat.getDrawable(context, R.drawable.ic_routing_svg_hill_down), MarkerSymbol.HotspotPlace.CENTER, true);
            } else {
                addMarkerToLayer(l, thisWP, ContextCompat.getDrawable(context, R.drawable.ic_routing_svg_hill_up), MarkerSymbol.HotspotPlace.CENTER, true);
            }
        }
    }


    /**
     * Draws one leg through addRoute, which adds it to the multi-destination marker layer.
     */
    synchronized private void drawMultiRoute(List<Frontend.Waypoint> route) {
        if (route != null) {
            this.addRoute(route);
        }
    }

    /**
     * Places the symbol at nextWP, the first waypoint back on the current floor. An elevator
     * always gets the leave icon here; the other types compare floors as in
     * drawFloorSwitchingIcon.
     */
    private void drawOtherFloorSwitchingSymbol(Frontend.Waypoint thisWP, Frontend.Waypoint nextWP, ClusteredItemizedLayer<?> l) {
        if (nextWP.isElevator()) {
            addMarkerToLayer(l, nextWP, ContextCompat.getDrawable(context, R.drawable.ic_routing_svg_elevator_leave), MarkerSymbol.HotspotPlace.CENTER, true);
        } else if (nextWP.isStairs()) {
            if (thisWP.getLocation().getFloor() > nextWP.getLocation().getFloor()) {
                addMarkerToLayer(l, nextWP, ContextCompat.getDrawable(context, R.drawable.ic_routing_svg_stairs_down), MarkerSymbol.HotspotPlace.CENTER, true);
            } else {
                addMarkerToLayer(l, nextWP, ContextCompat.getDrawable(context, R.drawable.ic_routing_svg_stairs_up), MarkerSymbol.HotspotPlace.CENTER, true);
            }
        } else if (nextWP.isEscalator()) {
            if (thisWP.getLocation().getFloor() > nextWP.getLocation().getFloor()) {
                addMarkerToLayer(l, nextWP, ContextCompat.getDrawable(context, R.drawable.ic_routing_escalator_down), MarkerSymbol.HotspotPlace.CENTER, true);
            } else {
                addMarkerToLayer(l, nextWP, ContextCompat.getDrawable(context, R.drawable.ic_routing_escalator_up), MarkerSymbol.HotspotPlace.CENTER, true);
            }
        } else if (nextWP.isHill()) {
            if (thisWP.getLocation().getFloor() > nextWP.getLocation().getFloor()) {
                addMarkerToLayer(l, nextWP, ContextCompat.getDrawable(context, R.drawable.ic_routing_svg_hill_down), MarkerSymbol.HotspotPlace.CENTER, true);
            } else {
                addMarkerToLayer(l, nextWP, ContextCompat.getDrawable(context, R.drawable.ic_routing_svg_hill_up), MarkerSymbol.HotspotPlace.CENTER, true);
            }
        }
    }

    /**
     * Loads the floor's POIs and draws them in two groups. Markers that count as images are drawn
     * at once; the others wait in deferredMarker for their room. When the list completes,
     * drawRooms starts, so the room pass can find the POI markers already in the layer.
     */
    private void drawPOIs(List<Frontend.Favourite> favorites) {
        // Cleared first so markers deferred for an earlier floor are not flushed onto this one.
        this.deferredMarker.clear();
        new PoiListProvider(context).loadPoiList(new DisposingSimpleObserver<List<Frontend.Poi>>(compositeDisposable) {
            private void notifyPoiTapped(final VTMMarker marker) {
                poiTapped(marker);
            }
            @Override
            public void onNext(List<Frontend.Poi> poiList) {
                if (poiList != null && poiList.size() > 0) {
                    for (Frontend.Poi poi : poiList) {
                        double lat = poi.getLocation().getLatitude();
                        double lon = poi.getLocation().getLongitude();
                        boolean isFavorite = false;
                        // A POI is drawn as a favourite only when it is in the saved list and has
                        // a square image.
                        if (favorites.contains(poi) && poi.getImagery().getSquare() != null)
                            isFavorite = true;
                        // The title is kept only when the POI asks for it to be shown.
                        // drawRoomImage later uses a non-empty title to decide whether a room gets
                        // a label.
                        final TouchableVTMMarker i = new TouchableVTMMarker(poi.getImagery().getSquare(), poi.getShowPoiTitle() ? poi.getName() : null, null, new GeoPoint(lat, lon), floor, marker -> {
                            notifyPoiTapped(marker);
                        }, poi.getTag(), isFavorite, poi.getClusterPriority());
                        // Example: a POI with no type in a CATEGORY building counts as an image; a
                        // POI typed "room" does not; a POI with no type in a ROOM building does
                        // not either.
                        i.isPOIImage =     (poi.getMapImageType() == null && mapImageType == DataHub.MapImageType.CATEGORY)
                                        || (poi.getMapImageType() != null && !poi.getMapImageType().equals("room"));
                        i.drawRound = true;
                        i.targetIconSize = poi.getIconSize();

                        if (i.isPOIImage) {
                            drawMarker(i, isFavorite);
                        } else {
                            deferMarker(i, isFavorite);
                        }
                    }
                }
            }

            @Override
            public void onComplete() {
                if (mapView != null) {
                    // Posted with delay 0 so repopulate and updateMap run on the map's queue after
                    // the markers added during onNext.
                    mapView.map().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (poiLayer != null && mapView != null) {
                                poiLayer.repopulate();
                                mapView.map().updateMap();
                            }
                        }
                    }, 0);
                    // Rooms start only after the POI list completes, because drawRoomImage looks
                    // up POI markers by tag.
                    drawRooms(favorites);
                }
            }
        }, DratetroManager.getInstance().getCurrentTag().getBuildingID(), this.floor);
    }

    /**
     * Decides how a room is shown. POI markers with the room's tag give the title, icon size and
     * highest cluster priority. If none of them is an image, and there is a POI or the building is
     * not CATEGORY, the room image is loaded. Otherwise the room reports as loaded with no change.
     * The image replaces the room's markers; without an image, the room falls back to its deferred
     * marker or a text label.
     */
    private void drawRoomImage(final GeoPoint pgPoint, final int guideId, final Frontend.RoomOverlay roomOverlay, final TextStyle textStyle, List<Frontend.Favourite> favorites, final RoomImageLoaded roomImageLoaded) {
        Integer targetIconSize = null;
        LinkedList<TouchableVTMMarker> poiImages = findMarker(roomOverlay.getTag());
        boolean foundPOIImage = false;
        String roomTitle = "";
        int maxPriority = 0;

        if (poiImages.size() > 0) {
            for (TouchableVTMMarker marker : poiImages) {
                if (marker.isPOIImage == false) {
                    roomTitle = marker.title;
                    targetIconSize = marker.targetIconSize;
                } else {
                    foundPOIImage = true;
                }
                maxPriority = Math.max(marker.clusterPriority, maxPriority);
            }
        }

        // Example: no markers for the tag in a ROOM building loads the image; no markers in a
        // CATEGORY building skips the load; any image marker for the tag also skips it.
        if (!foundPOIImage && (poiImages.size() != 0 || mapImageType != DataHub.MapImageType.CATEGORY))
        {
            // A label is shown only if a non-image marker for this room carried a non-empty title.
            final boolean hasRoomLabel = (roomTitle != null ? roomTitle.length() > 0 : false);
            final int clusterPriority = maxPriority;
            final Integer iconSize = targetIconSize;
            SimpleObserver<Frontend.ImageResource> imageResourceObserver = new SimpleObserver<Frontend.ImageResource>() {
                private boolean imageDrawn = false;

                private void notifyPoiTapped(final VTMMarker marker) {
                    poiTapped(marker);
                }
                @Override
                public void onNext(@NotNull Frontend.ImageResource imageResource) {
                    // The image load below delivers on the Android main-thread scheduler, which
                    // this check relies on.
                    ThreadUtils.assertMainThread();
                    try {
                        // Removes this room's current markers so the room image takes their place
                        // instead of sitting on top of them.
                        for (TouchableVTMMarker im : poiImages) {
                            poiLayer.removeItem(im);
                        }

                        final TouchableVTMMarker i;
                        // The room counts as a favourite when the room overlay itself is in the
                        // saved list.
                        boolean isFavorite = favorites.contains(roomOverlay);

                        i = new TouchableVTMMarker(imageResource.getUri(), hasRoomLabel ? roomOverlay.getName() : "", "", pgPoint, floor, marker -> notifyPoiTapped(marker), roomOverlay.getTag(), isFavorite, clusterPriority);

                        i.drawRound = false;
                        i.isPOIImage = false;
                        i.targetIconSize = iconSize;

                        drawMarker(i, isFavorite);
                        this.imageDrawn = true;
                        // Drops any deferred marker for this room so the final flush in drawRooms
                        // does not draw it over the image.
                        deferredMarker.remove(roomOverlay.getTag());
                    } catch (Exception e) {
                        Timber.tag("MapViewManager").w(e, "Failed to draw room image");
                    }
                }

                @Override
                public void onComplete() {
                    // Falls back only when the room has a name, no image was drawn, a room layer
                    // exists and no POI marker with this tag was found. A deferred marker is
                    // preferred over a plain text label.
                    if (roomOverlay.getName() != null && !this.imageDrawn && roomLayer != null && poiImages.size() == 0) {
                        if (deferredMarker.containsKey(roomOverlay.getTag())) {
                            Pair<VTMMarker, Boolean> deferred = deferredMarker.get(roomOverlay.getTag());
                            drawMarker((TouchableVTMMarker)deferred.first, deferred.second);
                            deferredMarker.remove(roomOverlay.getTag());
                        } else {

                            final VTMTextItemWrapper text = new VTMTextItemWrapper(roomOverlay.getName(), textStyle, pgPoint, clusterPriority);
                            roomLayer.addText(text);
                        }
                    }
                    // Counts toward the room total in drawRooms; true reports a normal finish.
                    roomImageLoaded.onLoaded(true);
                }

                @Override
                public void onError(Throwable e) {
                    // Same fallback as onComplete, but the room reports false because the load
                    // failed.
                    if (roomLayer != null && roomOverlay.getName() != null && !this.imageDrawn && poiImages.size() == 0) {
                        if (deferredMarker.containsKey(roomOverlay.getTag())) {
                            Pair<VTMMarker, Boolean> deferred = deferredMarker.get(roomOverlay.getTag());
                            drawMarker((TouchableVTMMarker)deferred.first, deferred.second);
                            deferredMarker.remove(roomOverlay.getTag());
                        } else {

                            final VTMTextItemWrapper text = new VTMTextItemWrapper(roomOverlay.getName(), textStyle, pgPoint, clusterPriority);
                            roomLayer.addText(text);
                        }
                    }
                    roomImageLoaded.onLoaded(false);
                }
            };

            // Wraps the room tag for the ROOM image lookup; the second argument is false.
            Frontend.RoomImageTypeWrapper roomImageTypeWrapper = new Frontend.RoomImageTypeWrapper(roomOverlay.getTag(),false);
            // Runs the lookup against the writable cache database and delivers results on the main
            // thread.
            new ImageProvider(context).loadImage(imageResourceObserver, Tables.Images.Type.ROOM, guideId, roomImageTypeWrapper, DataHub.getDataHub(context).getCacheDatabase().getWritableDatabase(), AndroidSchedulers.mainThread());
        } else {
            // report the room as loaded without an image
            roomImageLoaded.onLoaded(false);
        }
    }

    /**
     * Loads the floor's rooms. Each list arriving in onNext replaces the room layer and adds every
     * room through addRoom. A shared callback counts finished rooms and flushes the deferred POI
     * markers once all have reported. onComplete handles the case of no rooms.
     */
    private void drawRooms(final List<Frontend.Favourite> favorites) {
        new RoomProvider(context).loadRoomsList(new SimpleObserver<List<Frontend.RoomOverlay>>() {
            private Integer roomCount = null;

            @Override
            public void onNext(@NonNull List<Frontend.RoomOverlay> roomOverlays) {
                // Clears items from the previous room layer before a new one replaces the field.
                removeRooms();
                LocalVectorTileSource tiles = new LocalVectorTileSource();

                roomLayer = new LocalVectorTileLayer(mapView.map(), tiles, gestureRecognizer);
                // Uses the remembered flag so labels stay hidden if a route is showing.
                roomLayer.setTextLayerEnabled(roomTextLayerEnabled);
                Utils.applyVerticalOffset(floor, roomLayer);

                Style.Builder builder = Style.builder()
                        .strokeWidth(2.0f)
                        .fillAlpha(0.5f);


                TextStyle textStyle = TextStyle.builder()
                        .fontSize(32)
                        .fontStyle(Paint.FontStyle.BOLD)
                        .strokeColor(Color.WHITE)
                        .strokeWidth(4)
                        .color(Color.DKGRAY)
                        .isCaption(true)
                        .build();

                // Stored on the observer so onComplete can tell whether any rooms arrived.
                roomCount = roomOverlays.size();
                RoomImageLoaded roomImageLoaded = new RoomImageLoaded() {
                    @Override
                    public void onLoaded(boolean changed) {
                        if (mapView == null || mapView.map() == null) {
                            return;
                        }
                        // The count and the flush are guarded by the map view's monitor. The flush
                        // needs one onLoaded call per room in the list, and a room that addRoom
                        // returns from early makes no call. Example: with 3 rooms, the third call
                        // draws every deferred marker and clears the map.
                        synchronized (mapView) {
                            this.callbacks++;
                            if (this.callbacks == roomCount) {
                                for (java.util.Map.Entry<String, Pair<VTMMarker, Boolean>> entry : deferredMarker.entrySet()) {
                                    Pair<VTMMarker, Boolean> deferred = entry.getValue();
                                    drawMarker((TouchableVTMMarker)deferred.first, deferred.second);
                                }
                                deferredMarker.clear();
                                if (poiLayer != null) {
                                    // The category filter is reapplied after the flush,
                                    // because the newly drawn markers were added unfiltered.
                                    if (activeFilter != null) {
                                        // Applies the filter again after the flush, because the
                                        // newly drawn markers were added unfiltered.
                                        filterPOIsByCategory(activeFilter);
                                    }
                                    poiLayer.update();
                                }
                            }
                        }
                    }
                };

                for (Frontend.RoomOverlay room : roomOverlays) {
                    addRoom(tiles, room, builder, textStyle, favorites, roomImageLoaded);
                }
                // zIndex 4 keeps rooms just under the POI layer at 5.
                roomLayer.setzIndex(4);

                // Added only if absent, so a repeated onNext does not put it into the list twice.
                if (!mapView.map().layers().contains(roomLayer)) {
                    mapView.map().layers().add(roomLayer);
                }
            }

            @Override
            public void onComplete() {
                // With no room list, or an empty one, no onLoaded calls come, so the deferred
                // markers are flushed here instead.
                if (roomCount == null || roomCount == 0) {
                    for (java.util.Map.Entry<String, Pair<VTMMarker, Boolean>> entry : deferredMarker.entrySet()) {
                        Pair<VTMMarker, Boolean> deferred = entry.getValue();
                        drawMarker((TouchableVTMMarker)deferred.first, deferred.second);
                    }
                    if (poiLayer != null) {
                        if (activeFilter != null) {
                            filterPOIsByCategory(activeFilter);
                        }
                    }

                    mapView.map().updateMap();
                }
            }
        }, DratetroManager.getInstance().getCurrentTag().getBuildingID(), this.floor);
    }

    /**
     * Puts a flag at the last waypoint in its own marker layer, offset to that waypoint's floor.
     * addMarkerToLayer still draws it only when that floor is the current one.
     */
    private void drawRouteMarker(List<Frontend.Waypoint> route) {
        if (route.size() > 0) {
            ClusteredItemizedLayer<VTMMarker> routingDetailsLayer = this.createMarkerLayer();
            Frontend.Waypoint wp = route.get(route.size() - 1);
            Utils.applyVerticalOffset(wp.getLocation().getFloor(), routingDetailsLayer);
            routingDetailsLayer.setzIndex(10);
            this.addMarkerToLayer(routingDetailsLayer, route.get(route.size() - 1), ContextCompat.getDrawable(context, R.drawable.ic_flag));
            this.routingGroup.layers.add(routingDetailsLayer);
        }
    }

    /**
     * Tears down the view's map and layer references and leaves the event bridge. It does nothing
     * before the first map load finishes. defaultMarkerLayer, namedMarker, routingGroup and
     * tiltSensorListener are kept, and the next init reuses them.
     */
    private void drop() {
        if (this.mapView != null && !this.firstStart) {
            this.mapView.onDestroy();

            this.userLocationController = null;

            this.mCache = null;

            this.dratetroMap = null;
            this.dratetroBaseMap = null;

            this.surroundingTileLayer = null;
            this.poiLayer = null;
            this.roomLayer = null;

            this.surroundingLabelLayer = null;

            this.surroundingTileSource = null;

            this.dratetroLabelLayer = null;

            this.dratetroBuildings = null;
            this.userLocationController = null;

            this.gestureRecognizer = null;

            this.multiDestinationRouteLayer = null;

            this.mapView = null;

            // unregister from the event bridge
            MSREventBridgeModule.getInstance(context).unregister(this);
        }
    }

    /**
     * Uses the current floor and the default marker settings.
     */
    @NonNull
    private VTMMarker getDefaultMarker(GeoPoint gp) {
        return getDefaultMarker(gp, this.getFloor());
    }

    /**
     * Prefers the building's downloaded theme file when it exists and is non-empty. A missing,
     * empty or unreadable file falls back to the built-in CONTAGTVTM theme.
     */
    private ThemeFile getRenderTheme() {
        try {
            File cssFile = CacheUtils.getMapCSSFile(context, this.clientManager.getCurrentTag().getBuildingID());

            if (cssFile != null && cssFile.length() != 0) {
                return new VtmExternalThemes(cssFile.getAbsolutePath());
            }
        } catch (IOException e) {

        }
        return VtmThemes.CONTAGTVTM;
    }

    /**
     * Order matters here. The outdoor map must exist before loadMap(0), because loading an upper
     * floor switches off surroundingTileLayer. Floor 0 loads first so that dratetroBaseMap is set.
     * Bridge registration comes after that first load, so onEvent only sees events once the floor
     * layers exist.
     */
    private void init() {
        // Marks a fresh view, so the first map file load fits the viewport and sends MAP_COMPLETE.
        this.firstStart = true;

        // init defaults
        this.loadDefaultIconSize();

        // viewport
        this.initViewPort();

        // osm basemap
        this.initOutdoorMap(49.4938092, 8.4659419, 18);

        // default marker layer
        this.initDefaultMarkerLayer();

        // routing layer
        this.initRoutingLayers();

        // user location
        this.initUserLocation();

        // Loading floor 0 sets dratetroBaseMap, which later loads of upper floors need.
        loadMap(0);

        MSREventBridgeModule.getInstance(context).register(this);

        this.animationObserver = new AnimationObserver(this);

        // Created once per manager and kept when views are replaced.
        if (this.tiltSensorListener == null) {
            this.tiltSensorListener = new TiltSensorListener(this, context);
        }

    }

    /**
     * Creates the named-marker layer the first time, with a POI gesture recognizer at zIndex 26,
     * and also makes a routing group at zIndex 7. Later calls only add the existing layer to the
     * current map's layers. In init, initRoutingLayers runs next and replaces that group with one
     * at zIndex 8.
     */
    private void initDefaultMarkerLayer() {
        if (this.defaultMarkerLayer == null) {
            this.defaultMarkerLayer = createMarkerLayer();
            this.defaultMarkerLayer.setOnItemGestureListener(new POIGestureRecognizer());
            this.mapView.map().layers().add(this.defaultMarkerLayer);
            this.defaultMarkerLayer.setzIndex(26);
            this.routingGroup = new GroupLayer(this.mapView.map());
            this.routingGroup.setzIndex(7);
        } else {
            this.mapView.map().layers().add(this.defaultMarkerLayer);
        }
    }

    /**
     * Always builds the outdoor map and its labels; the MAP_OSM preference only decides whether
     * they are enabled. It then centers the view and adds a global label layer at zIndex 25 with
     * the floor offset.
     */
    private void initOutdoorMap(double centerLat, double centerLon, int zoomLevel) throws NullPointerException {
        final boolean surroundingMapVisible;
        // A null preference value counts as hidden.
        if (Preferences.MAP_OSM.getBoolean(context) == Boolean.TRUE) {
            surroundingMapVisible = true;
        } else {
            surroundingMapVisible = false;
        }

        final IRenderTheme theme = ThemeLoader.load(VtmThemes.DEFAULT);
        this.surroundingTileSource = new OSciMap4TileSource();
        this.surroundingTileSource.setHttpEngine(new OkHttpEngine.OkHttpFactory());

        this.mCache = new TileCache(context, context.getExternalCacheDir().getAbsolutePath(), "tile.db");
        // 512 * (1 << 12) = 512 * 4096 = 2,097,152 is passed as the cache size.
        this.mCache.setCacheSize(512 * (1 << 12));
        this.surroundingTileSource.setCache(this.mCache);

        // setBaseMap returns the tile layer it creates; loadMap(String, ThemeFile) later switches
        // this layer inactive for upper floors.
        this.surroundingTileLayer = this.mapView.map().setBaseMap(this.surroundingTileSource);
        this.mapView.map().setTheme(theme);
        // The entry at index 1 is cast to VectorTileLayer, so it must be the base tile layer just
        // set.
        this.surroundingLabelLayer = new LabelLayer(this.mapView.map(), (VectorTileLayer) mapView.map().layers().get(1));
        this.surroundingLabelLayer.setzIndex(1);
        this.mapView.map().layers().add(this.surroundingLabelLayer);
        this.mapView.map().updateMap(true);
        MapPosition mapPosition = new MapPosition();
        // Copies the current position so tilt and bearing are kept, and only the center and zoom
        // change.
        mapPosition.copy(this.mapView.map().getMapPosition());
        mapPosition.setPosition(centerLat, centerLon);
        mapPosition.setZoom(zoomLevel);
        this.mapView.map().setMapPosition(mapPosition);
        this.globalLabelLayer = new GlobalLabelLayer(this.mapView.map());
        this.globalLabelLayer.setzIndex(25);
        Utils.applyVerticalOffset(this.floor, this.globalLabelLayer);
        this.mapView.map().layers().add(this.globalLabelLayer);
        this.surroundingTileLayer.setEnabled(surroundingMapVisible);
        this.surroundingLabelLayer.setEnabled(surroundingMapVisible);
    }


    /**
     * Starts an empty routing group at zIndex 8; addRoute fills it and adds it to the map.
     */
    private void initRoutingLayers() {
        this.routingGroup = new GroupLayer(this.mapView.map());
        this.routingGroup.setzIndex(8);
    }

    private void initUserLocation() {
        // Uses the client manager, which createViewInstance sets before init runs.
        this.initUserLocation(clientManager.getPosition(), clientManager.getCurrentFloor());
    }

    /**
     * Starts flat, caps the tilt, and binds this manager so onMapEvent receives rotate events.
     */
    private void initViewPort() {
        ViewController yourViewport = this.mapView.map().viewport();

        yourViewport.setTilt(0);
        yourViewport.setMaxTilt(DEFAULT_MAX_TILT);

        //noinspection rawtypes
        this.mapView.map().events.bind((Map.UpdateListener) this);
    }

    /**
     * Reads the building's defaultIconSize option, taking the first match, from the guide feature
     * table in the cache database. The two named parameters are bound in order: the option name,
     * then the building id. With no row the size becomes 30; any exception is logged and leaves
     * the size unchanged.
     */
    private void loadDefaultIconSize() {
        try {

            try (Cursor guideCursor = new Databases(DataHub.getDataHub(context).getCacheDatabase().getReadableDatabase()).query(
                    Tables.Guide.Feature.INSTANCE.getTableName(),
                    new String[]{"option_value"},
                    "option_name = @oname AND building_id = @gid",
                    new String[]{"defaultIconSize", clientManager.getCurrentTag().getBuildingID().toString()},
                    null, null, null, 1, false, true)) {
                if (guideCursor.moveToFirst()) {
                    // The stored value is in dp; drawMarker converts it to pixels.
                    this.defaultIconSize = guideCursor.getInt(guideCursor.getColumnIndex("option_value"));
                } else {
                    this.defaultIconSize = 30;
                }
            }
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Switches the map to a floor. It cancels pending loads, clears the old floor, makes sure the
     * POI layer is present, and then either reuses the ground-floor layer or reads the floor's map
     * file. After that it applies offsets, tells the location controller, and draws either rooms
     * and POIs or the route.
     */
    private void loadMap(int floor) {
        this.floor = floor;

        // Cancels POI and favourites loads started for the previous floor, so their results cannot
        // land on this one.
        this.compositeDisposable.clear();

        clearCurrentDratetroMapLayers();
        addPoiLayer();

        // On a fresh view, a ground-floor layer kept from an earlier view is removed and forgotten
        // so floor 0 is read again.
        if (firstStart && this.dratetroBaseMap != null) {
            mapView.map().layers().remove(this.dratetroBaseMap);
            this.dratetroBaseMap = null;
        }

        // Floor 0 reuses the ground-floor layer from an earlier load instead of reading the map
        // file again. Because dratetroMap then equals dratetroBaseMap, clearCurrentDratetroMapLayers
        // leaves it in the layer list.
        if (floor == 0 && this.dratetroBaseMap != null) {
            this.dratetroBaseMap.getRenderer().rendererProperties.setInactive(false);
            this.surroundingTileLayer.getRenderer().rendererProperties.setInactive(false);
            this.dratetroMap = this.dratetroBaseMap;
            // The building layer was removed by clearCurrentDratetroMapLayers, so it is built
            // again on the reused layer.
            addIndoorExtrusionLayer();
        } else {
            // The map file path is the building's MAPS cache directory plus the file name for this
            // building and floor.
            File mapDir = (File) CacheUtils.getCacheDirectories(this.clientManager.getCurrentTag().getBuildingID().longValue(), this.context.getApplicationContext()).get(DataHub.DirectoryName.MAPS);

            String mapFilePath = mapDir.getAbsolutePath() + File.separator + CacheUtils.getMapFileName(this.clientManager.getCurrentTag().getBuildingID().longValue(), floor);

            loadMap(mapFilePath, getRenderTheme());
        }

        // Also applies to a reused ground-floor layer, which may still carry the offset of a floor
        // shown earlier.
        Utils.applyVerticalOffset(this.floor, this.dratetroMap);
        Utils.applyVerticalOffset(this.floor, this.globalLabelLayer);

        if (this.userLocationController != null) {
            this.userLocationController.onFloorChanged(this.floor);
        }

        // Rooms and POIs are drawn only when no route is set; otherwise only the route is drawn.
        if (this.route == null) {
            this.drawRoomsAndPoiItems();
        }

        if (this.route != null) {
            this.drawRouteOnMap();
        }
        // Forces a full redraw after the layer changes.
        this.mapView.map().updateMap(true);
    }

    private void moveSmoothly(LatLong currentPosition) {
        this.moveSmoothly(currentPosition, false);
    }

    /**
     * Emits a floor change and moves the map, with no marker.
     */
    private void moveTo(LatLong currentPosition, int floor) {
        this.moveTo(currentPosition, floor, null);
    }

    /**
     * Fits the view to every waypoint of the route. If the route starts on another floor, it sends
     * the floor change after 500 ms and fits the view again after 1000 ms, so the fit also holds
     * on the new floor. Following the user is turned off first so the animation is not overridden.
     */
    private void previewRoute() {
        double minLat = Double.MAX_VALUE;
        double minLon = Double.MAX_VALUE;
        double maxLat = -Double.MAX_VALUE;
        double maxLon = -Double.MAX_VALUE;
        int floorToShow = 0;

        if (this.route != null) {
            for (Frontend.Waypoint wp : this.route.getWaypoints()) {
                minLat = Math.min(minLat, wp.getLocation().getLatitude());
                minLon = Math.min(minLon, wp.getLocation().getLongitude());
                maxLat = Math.max(maxLat, wp.getLocation().getLatitude());
                maxLon = Math.max(maxLon, wp.getLocation().getLongitude());
            }

            floorToShow = this.route.getWaypoints().get(0).getLocation().getFloor();
        }

        // Example: waypoints with latitudes 10.000 to 10.002 and longitudes 20.000 to 20.001 give
        // a box with those corners before extendMargin(2f) enlarges it.
        final BoundingBox boundingBox = new BoundingBox(minLat, minLon, maxLat, maxLon).extendMargin(2f);

        final Runnable zoomToBBox = new Runnable() {
            @Override
            public void run() {
                mapView.map().animator().animateTo(boundingBox);
            }
        };

        final int floorToShowFinal = floorToShow;
        Runnable setFloorCallback = new Runnable() {
            @Override
            public void run() {
                setFloor(floorToShowFinal);
            }
        };

        // setFloor only sends MAP_FLOOR_CHANGE; the floor is reloaded when onEvent handles that
        // event.
        if (floorToShow != this.getFloor()) {
            this.mapView.map().postDelayed(setFloorCallback, 500);
            this.mapView.map().postDelayed(zoomToBBox, 1000);
        }

        this.setFollowUser(false);
        // The fit always runs at once, even when a delayed fit is also queued.
        zoomToBBox.run();
    }

    /**
     * Undoes highlights, takes the routing group off the map and empties it, and removes every
     * marker from the multi-destination layer.
     */
    private void removeAndClearRoutingGroupLayer() {
        this.unhighlightLayers();

        if (this.routingGroup != null) {
            this.mapView.map().layers().remove(this.routingGroup);
            if (this.routingGroup.layers.size() > 0) {
                this.routingGroup.layers.clear();
            }
        }

        if (this.multiDestinationRouteLayer != null && this.multiDestinationRouteLayer.size() > 0) {
            this.multiDestinationRouteLayer.removeAllItems();
        }
    }

    /**
     * Each highlighted layer drops 2 zIndex steps. Example: a layer at 9 goes to 7, which triggers
     * the default style and a point refresh; a layer at 10 goes to 8 and keeps its style.
     */
    private void unhighlightLayers() {
        for (PathLayer layer : this.highlightedLayers) {
            layer.setzIndex(layer.getzIndex() - 2);
            if (layer.getzIndex() == 7) {
                layer.setStyle(defaultRouteLineStyle);
                layer.updatePoints();
            }
        }
        this.highlightedLayers.clear();
    }

    /**
     * Hides each named marker that is not on the current floor and shows those that are, then
     * rebuilds the clusters.
     */
    private void updateOtherMarker() {
        for (int i = 0; i < this.defaultMarkerLayer.size(); i++) {
            VTMMarker currentMarker = this.defaultMarkerLayer.getItem(i);

            currentMarker.setHidden(currentMarker.getFloor() != this.floor);
        }

        this.defaultMarkerLayer.repopulate();
    }


    // |--------------------------------------------------------------------------------------------------|
    // | Public Methods
    // |--------------------------------------------------------------------------------------------------|

    public void addMarkerToDefaultLayer(GeoPoint gp) {
        // Uses the default pin named "" on the current floor.
        addMarkerToDefaultLayer(getDefaultMarker(gp));
    }

    /**
     * Draws a leg into the shared multi-destination layer, creating it at zIndex 10 on first use.
     */
    synchronized void addRoute(@NonNull final List<Frontend.Waypoint> route) {
        Preconditions.checkNotNull(route);

        if (this.multiDestinationRouteLayer == null) {
            this.multiDestinationRouteLayer = createMarkerLayer();
            this.multiDestinationRouteLayer.setzIndex(10);
        }

        addRoute(route, multiDestinationRouteLayer);
    }

    /**
     * Posts the 500 ms animation to the map's queue so callers on other threads, such as the tilt
     * sensor, do not animate directly. The view is checked again when the task runs because it may
     * have been dropped in between.
     */
    public void animateNewMapPosition(final MapPosition mapPosition) {
        if (mapView != null && mapView.map() != null) {
            mapView.map().postDelayed(() -> {
                if (mapView != null && mapView.map() != null && mapView.map().animator() != null) {
                    mapView.map().animator().animate(500, mapPosition, Easing.Type.LINEAR);
                }
            }, 0);
        }
    }

    /**
     * Reads route, so it has to run before route is cleared. It moves to the last waypoint with
     * the tilt set to 0, keeping the current zoom and bearing.
     */
    void animateRoutingEnd() {
        if (this.route != null) {
            MapPosition endMapPosition = new MapPosition();
            endMapPosition.copy(mapView.map().getMapPosition());
            endMapPosition.setTilt(0);

            Frontend.Location wp = this.route.getWaypoints().get(this.route.getWaypoints().size() - 1).getLocation();
            endMapPosition.setPosition(wp.getLatitude(), wp.getLongitude());
            mapView.map().animator().animate(500, endMapPosition, Easing.Type.LINEAR);
        }
    }

    /**
     * Zooms to the route start, facing the second waypoint, at zoom 20 and the routing tilt. If
     * the start is on another floor, that floor loads first and the zoom follows 500 ms later. A
     * one-shot listener then sets up position following once the animation ends.
     */
    void animateRoutingStart(final Frontend.Location routeStart, Frontend.Location routeSecondPoint) {
        this.userLocationController.setUserDidMoveTheMap(false);

        // The bearing is the negated turn from the start toward the second waypoint, so the map
        // rotates to face along the first leg.
        float relativeRotation = -(float) com.dratetro.app.android.dratetro.core.Utils.turn2Pole(routeSecondPoint.getLongitude(), routeSecondPoint.getLatitude(), routeStart.getLongitude(), routeStart.getLatitude());

        final MapPosition rotation = new MapPosition();
        rotation.setPosition(routeStart.getLatitude(), routeStart.getLongitude());
        // VTM's scale is 2 to the power of the zoom level, so 2^20 = 1,048,576 means zoom 20.
        rotation.setScale(Math.pow(2, 20));
        rotation.setBearing(relativeRotation);
        rotation.setTilt(DRATETRO_VTM_ROUTING_TILT);

        final Runnable zoomToStart = new Runnable() {
            @Override
            public void run() {
                mapView.map().animator().animate(500, rotation, Easing.Type.LINEAR);
            }
        };

        // Loads the start floor directly, without going through a bridge event, and waits before
        // zooming.
        if (routeStart.getFloor() != this.getFloor()) {
            this.loadMap(routeStart.getFloor());
            this.mapView.map().postDelayed(zoomToStart, 500);
        } else {
            zoomToStart.run();
        }

        // On the first ANIM_END the listener sets up following, forces the user position to the
        // route start when Bluetooth is off, then turns following off and unbinds itself. Until
        // then it relays rotate events.
        mapView.map().events.bind(new Map.UpdateListener() {
            @Override
            public void onMapEvent(Event e, MapPosition mapPosition) {
                if (e == Map.ANIM_END) {
                    userLocationController.setMapFollowsPosition(UserLocationController.FollowLocationType.AUTO);
                    if (!isCPSWirelessActive()) {
                        forcePosition(new LatLong(routeStart.getLatitude(), routeStart.getLongitude()), routeStart.getFloor());
                    }
                    setFollowUser(false);
                    mapView.map().events.unbind(this);
                } else if (e == Map.ROTATE_EVENT) {
                    onBearingChanged(mapPosition.getBearing());
                }
            }
        });
    }

    /**
     * Moves to the user's position and floor when the user is inside the indoor map. Otherwise it
     * moves to the current tag's location and floor, or to the map center when there is no tag.
     * Each branch then clears the moved-by-user flag so tilt and follow can take over again.
     */
    public void centerCurrentPosition() {
        if (this.userLocationController == null) {
            return;
        }
        this.userLocationController.resetCurrentWaypoint();
        if (isInsideIndoorMapBounds()) {
            if (userLocationController == null || userLocationController.getCurrentPosition() == null) {
                return;
            }
            moveTo(this.userLocationController.getCurrentPosition(), userLocationController.getCurrentFloor());
            this.userLocationController.setUserDidMoveTheMap(false);
        } else {
            if (this.userLocationController != null && DratetroManager.getInstance().getCurrentTag() != null) {
                // The user is outside the bounds, so getPositionInsideMapBounds returns the tag's
                // location here.
                moveTo(getPositionInsideMapBounds(), DratetroManager.getInstance().getCurrentTag().getFloor());
                this.userLocationController.setUserDidMoveTheMap(false);
            } else if (mapInfo != null && mapView != null) {
                moveTo(new LatLong(mapInfo.mapCenter.lat, mapInfo.mapCenter.lon), userLocationController != null ? userLocationController.getCurrentFloor() : DratetroManager.getInstance().getCurrentTag().getFloor());
                if (this.userLocationController != null) {
                    this.userLocationController.setUserDidMoveTheMap(false);
                }
            }
        }
    }

    /**
     * Replaces a POI marker with a rebuilt one whose bitmap follows the marker's flags. The size
     * is the marker's targetIconSize or defaultIconSize, in dp converted to pixels. Favourites get
     * a star border in the building's primary colour, round markers are cropped to a circle, and
     * the rest are drawn plain. Any failure is logged and the marker stays removed.
     */
    public void drawMarker(final TouchableVTMMarker vtmMarker, final boolean isFavorite) {
        try {
            this.poiLayer.removeItem(vtmMarker);

            final TouchableVTMMarker marker = new TouchableVTMMarker(vtmMarker.getImagery(), vtmMarker.title, vtmMarker.description, vtmMarker.getPoint(), vtmMarker.getFloor(), new TouchableVTMMarker.TouchListener() {
                @Override
                public void onTouch(VTMMarker marker) {
                    poiTapped(marker);
                }
            }, vtmMarker.getDratetroId(), isFavorite, vtmMarker.clusterPriority);
            marker.drawRound = vtmMarker.drawRound;
            marker.isPOIImage = vtmMarker.isPOIImage;
            marker.targetIconSize = vtmMarker.targetIconSize;
            marker.setFavorite(isFavorite);

            AndroidBitmap vtmBitmap;

            final int markerSize = com.dratetro.app.android.dratetro.core.Utils.dipToPixels(this.context, marker.targetIconSize != null ? marker.targetIconSize : this.defaultIconSize);

            if (isFavorite) {
                // Example: 30 dp at density 3 gives markerSize 90, and the last argument is 90
                // minus 18 = 72.
                vtmBitmap = ImageFactory.getBitmap(marker.getImagery(), markerSize, markerSize, false, (markerSize - com.dratetro.app.android.dratetro.core.Utils.dipToPixels(context, 6.0f)));
                // The bitmap is encoded as PNG and decoded back to get an Android Bitmap for
                // ImageUtils.
                byte[] imageBytes = vtmBitmap.getPngEncodedData();
                Bitmap bm = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

                final float scale = this.context.getResources().getDisplayMetrics().scaledDensity;
                // The border width is scaledDensity * markerSize * 0.15; with scaledDensity 3 and
                // markerSize 90 that is 40.5, cut to 40 by the int cast.
                Bitmap bitmap = ImageUtils.addStarBorder(bm, (int) (scale * markerSize * 0.15f), DataHub.getDataHub(this.context).getPrimaryColourInt(DratetroManager.getInstance().getCurrentTag().getBuildingID()));
                vtmBitmap = new AndroidBitmap(bitmap);
            } else if (marker.drawRound) {
                AndroidBitmap vtmBm = ImageFactory.getBitmap(marker.getImagery(), markerSize, markerSize, true, (markerSize - com.dratetro.app.android.dratetro.core.Utils.dipToPixels(context, 6.0f)));
                vtmBitmap = new AndroidBitmap(ImageUtils.cropCircle(vtmBm.mBitmap));
            } else {
                vtmBitmap = ImageFactory.getBitmap(marker.getImagery(), markerSize, markerSize, ICON_CROP_CIRCLE, 5);
            }

            MarkerSymbol markerSymbol = new MarkerSymbol(vtmBitmap, MarkerSymbol.HotspotPlace.CENTER);
            marker.setMarker(markerSymbol);

            // Keeps the old marker's fade state so replacing it does not restart a fade.
            marker.setFadeState(vtmMarker.getFadeState());
            this.poiLayer.addItem(marker);
        } catch (Exception e) {
            Timber.tag("MapViewManager").w(e, "Failed to draw POI!");
        }
    }

    /**
     * Loads the saved destinations first, because drawPOIs needs them to mark favourites. The
     * chain runs favourites, then POIs, then rooms. The load is held in compositeDisposable, so a
     * floor change cancels it.
     */
    public void drawRoomsAndPoiItems() {
        new DestinationsListProvider(context).loadSavedDestinations(new DisposingSimpleSingleObserver<List<Frontend.Favourite>>(compositeDisposable) {
            @Override
            public void onSuccess(@NotNull List<Frontend.Favourite> favorites) {
                drawPOIs(favorites);
            }
        }, DratetroManager.getInstance().getCurrentTag().getBuildingID(), new Frontend.Location(0, 0, floor), () -> {
            DataHub dataHub = DataHub.getDataHub(context);
            return dataHub.getCacheDatabase().getReadableDatabase();
        });
    }

    /**
     * Redraws the route for the current floor after clearing the old route layers. With a
     * multi-route, only the last leg is drawn; otherwise the single route needs at least one
     * waypoint. The named pin, POIs and room labels are hidden only when drawing goes ahead.
     */
    public synchronized void drawRouteOnMap() {
        this.removeAndClearRoutingGroupLayer();
        List<Frontend.Waypoint> route = null;
        if (this.multiRoute != null) {
            this.drawMultiRoute(this.multiRoute.get(this.multiRoute.size() - 1));
        } else {
            if (this.route != null) {
                route = this.route.getWaypoints();
            }
            if (route == null || route.size() == 0) {
                return;
            }
            ClusteredItemizedLayer<VTMMarker> routingDetailsLayer = this.createMarkerLayer();
            routingDetailsLayer.setzIndex(10);
            this.addRoute(route, routingDetailsLayer);
        }

        this.removeDefaultLocationMarker();
        this.hidePOIs();
        this.hideRoomLabel();
    }

    /**
     * The handle is stored even when no POI layer exists yet, so addPoiLayer and drawRooms can
     * apply it later. null removes the filter, "FAVORITES_CATEGORY" keeps favourites, and any
     * other handle filters by that category. Every path that reaches the end enables the layer.
     */
    public void filterPOIsByCategory(@Nullable String categoryHandle) {
        this.activeFilter = categoryHandle;
        if (poiLayer == null) {
            return;
        }
        if (categoryHandle == null) {
            VTMMarkerFilter.unFilter(this.poiLayer);
        } else if (categoryHandle.equals("FAVORITES_CATEGORY")) {
            VTMMarkerFilter.filter(this, mapView, this.poiLayer);
        } else {
            VTMMarkerFilter.filter(context, this, mapView, this.poiLayer, categoryHandle);
        }
        this.poiLayer.setEnabled(true);
    }

    /**
     * Scans every item in the POI layer and casts each one to TouchableVTMMarker, so the layer
     * must hold only that type. It returns an empty list when there is no layer.
     */
    public LinkedList<TouchableVTMMarker> findMarker(String dratetroId) {
        if (poiLayer == null) {
            return new LinkedList<TouchableVTMMarker>();
        }
        LinkedList<TouchableVTMMarker> markers = new LinkedList<TouchableVTMMarker>();
        for (int i = 0; i < this.poiLayer.size(); i++) {
            TouchableVTMMarker marker = (TouchableVTMMarker) this.poiLayer.getItem(i);
            if (marker.getDratetroId().equals(dratetroId)) {
                markers.add(marker);
            }
        }
        return markers;
    }

    /**
     * Forces the position and floor in the positioning system, then updates the location
     * controller and its layer.
     */
    void forcePosition(LatLong latLong, int floor) {
        DratetroManager.getInstance().getCps().forcePosition(new LatLong(latLong.latitude, latLong.longitude), false);

        DratetroManager.getInstance().getCps().forceFloor(floor);

        this.userLocationController.onFloorChanged(floor);
        this.userLocationController.addUserLocationLayer();
    }

    public Context getContext() {
        return this.context.getCurrentActivity();
    }

    public int getFloor() {
        return this.floor;
    }

    @NotNull
    @Override
    public Frontend.MapBoundingBox getMapBoundingBox() {
        // Requires mapInfo, which is only set by the first map file load of a view.
        return new Frontend.MapBoundingBox(mapInfo.boundingBox.getMinLatitude(), mapInfo.boundingBox.getMinLongitude(), mapInfo.boundingBox.getMaxLatitude(), mapInfo.boundingBox.getMaxLongitude());
    }

    /**
     * Resolves with the map center as "location" on the current floor, plus the bearing as
     * "rotation". The promise is rejected until the view and its position exist.
     */
    void getPosition(Promise promise) {
        if (mapView == null || mapView.map() == null || mapView.map().getMapPosition() == null) {
            promise.reject(new Exception("Mapview not yet avaiable"));
        } else {
            GeoPoint mapPosition = mapView.map().getMapPosition().getGeoPoint();
            Frontend.Location currentPosition = new Frontend.Location(mapPosition.getLatitude(), mapPosition.getLongitude(), this.getFloor());
            WritableMap locationObject = com.bririrex.util.Utils.Companion.toMap(currentPosition);
            WritableNativeMap returnObject = new WritableNativeMap();
            returnObject.putMap("location", locationObject);
            returnObject.putDouble("rotation", mapView.map().getMapPosition().bearing);
            promise.resolve(returnObject);
        }
    }

    /**
     * Fallback chain: the user's position when inside the indoor bounds and the controller exists,
     * then the current tag's location, then the map file's center, then the current map center,
     * and finally (0, 0).
     */
    public LatLong getPositionInsideMapBounds() {
        if (isInsideIndoorMapBounds()) {
            if (userLocationController != null) {
                return userLocationController.getCurrentPosition();
            }
        }
        if (DratetroManager.getInstance().getCurrentTag() != null) {
            return DratetroManager.getInstance().getCurrentTag().getLocation();
        } else if (mapInfo != null && mapView != null) {
            return new LatLong(mapInfo.mapCenter.lat, mapInfo.mapCenter.lon);
        } else if (mapView != null) {
            return new LatLong(mapView.map().getMapPosition().getLatitude(), mapView.map().getMapPosition().getLongitude());
        }
        return new LatLong(0, 0);
    }

    public UserLocationController getUserLocationController() {
        return userLocationController;
    }

    /**
     * Requires poiLayer to exist.
     */
    public void hidePOIs() {
        this.poiLayer.setEnabled(false);
    }

    /**
     * The flag is set even without a room layer, so a layer built later starts with its labels
     * hidden.
     */
    public void hideRoomLabel() {
        if (roomLayer != null) {
            this.roomLayer.setTextLayerEnabled(false);
            this.roomLayer.setEnabled(false);
        }
        this.roomTextLayerEnabled = false;
    }

    /**
     * Only the first marker with the id is exempted from clustering on interaction.
     */
    public void highlightMarker(String dratetroId) {
        if (poiLayer != null) {
            final LinkedList<TouchableVTMMarker> markers = this.findMarker(dratetroId);
            if (markers.size() > 0) {
                final VTMMarker marker = markers.getFirst();
                this.poiLayer.setAvoidClusteronInteraction(marker);
            }
        }
    }

    public boolean isCPSWirelessActive() {
        return DratetroManager.getInstance().isBluetoothAdapterEnabled();
    }

    @Override
    public boolean isInsideIndoorMapBounds() {
        if (this.mapInfo != null && this.userLocationController != null && this.userLocationController.getCurrentPosition() != null) {
            return mapInfo.boundingBox.contains(new GeoPoint(this.userLocationController.getCurrentPosition().latitude, this.userLocationController.getCurrentPosition().longitude));
        } else if (this.mapInfo != null) {
            LatLong curPos = DratetroManager.getInstance().getPosition();

            return mapInfo.boundingBox.contains(new GeoPoint(curPos.latitude, curPos.longitude));
        } else {
            return false;
        }
    }

    public boolean isLimitedToMapBounds() {
        return limitedToMapBounds;
    }

    public boolean isRoutingActive() {
        return this.routingIsActive;
    }

    private boolean limitedToMapBounds = false;

    /**
     * Limits panning to the current floor's map file bounds, or to the whole world when off.
     */
    public void limitToLocalBounds(boolean limitToMapBounds) {
        this.limitedToMapBounds = limitToMapBounds;

        if (limitToMapBounds) {
            // Requires dratetroMap to come from a map file, as every floor layer here does.
            mapView.map().viewport().setMapLimit(((MapFileTileSource) this.dratetroMap.getTileSource()).getMapInfo().boundingBox);
        } else {
            mapView.map().viewport().setMapLimit(new BoundingBox(-90L, -180L, 90L, 180L));
        }
    }

    /**
     * Locking stops rotation following, marks the map as moved by the user and turns it north.
     * Unlocking restores following and rotates to the user's heading.
     */
    void lockRotation(boolean locked) {
        if (locked) {
            this.userLocationController.setMapFollowsRotation(UserLocationController.FollowLocationType.NO);
            this.userLocationController.setUserDidMoveTheMap(true);
            this.setRotation(0.0f);
        } else {
            this.userLocationController.setMapFollowsRotation(UserLocationController.FollowLocationType.AUTO);
            this.userLocationController.setUserDidMoveTheMap(false);
            this.setRotation(this.userLocationController.getRotation());
        }
    }

    @Override
    public void onBearingChanged(float angleToNorth) {
        if (angleToNorth != lastSentBearing) {
            lastSentBearing = angleToNorth;
            WritableMap rotation = new WritableNativeMap();
            rotation.putDouble("bearing", angleToNorth);
            MSREventBridgeModule.emitEventContextReadonly(context.getCurrentActivity(), com.dratetro.app.android.dratetro.base.data.Event.Key.MAP_ROTATED.getKey(), rotation);
        }
    }

    @Override
    public void onEvent(String s, ReadableMap readableMap) {
        Timber.d("Received broadcast '%s' with data '%s'", s, readableMap);

        com.dratetro.app.android.dratetro.base.data.Event.Key key = com.dratetro.app.android.dratetro.base.data.Event.Key.Companion.get(s);
        if (key == null) return; // an event name no key has (e.g. "Core started") is not for the map

        switch (key) {
            // A user or guide floor change updates the controller's floor, and half a second later
            // a MAP_FLOOR_CHANGE event is sent; the reload is left to the MAP_FLOOR_CHANGE case
            // below. A missing floor key means floor 0.
            case USER_FLOOR_CHANGED:
            case GUIDE_CHANGED:
                int floor = 0;
                if (readableMap != null && readableMap.hasKey("floor")) {
                    floor = readableMap.getInt("floor");
                }
                if (this.userLocationController != null) {
                    this.userLocationController.setUserFloor(floor);
                }
                final int floorToSend = floor;
                this.mapView.map().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        WritableMap floorObject = new WritableNativeMap();
                        floorObject.putInt("floor", floorToSend);
                        MSREventBridgeModule.emitEventContextReadonly(context.getCurrentActivity(), com.dratetro.app.android.dratetro.base.data.Event.Key.MAP_FLOOR_CHANGE.getKey(), floorObject);
                    }
                }, 500);
                break;
            case MAP_FLOOR_CHANGE:
                int newFloor = 0;
                if (readableMap != null && readableMap.hasKey("floor")) {
                    newFloor = readableMap.getInt("floor");
                }


                // Reloads when the floor differs, or when no floor layer exists yet, for example
                // if the map file failed to open.
                if (this.floor != newFloor || this.dratetroMap == null) {
                    loadMap(newFloor);
                    Utils.applyVerticalOffset(this.floor, this.globalLabelLayer);
                    if (this.userLocationController != null) {
                        this.userLocationController.onUserSelectedFloor(newFloor);
                    }

                    this.updateOtherMarker();
                    if (this.defaultMarkerLayer != null) {
                        Utils.applyVerticalOffset(this.floor, this.defaultMarkerLayer);
                    }

                    // addRoute only draws waypoints on the current floor, so the route is drawn
                    // again for the new floor.
                    if (this.route != null && this.route.getWaypoints().size() > 1) {
                        this.drawRouteOnMap();
                    }
                }
                break;
            case MULTI_ROUTE_CALCULATED:
                // Stores all legs and fits the view; the legs themselves are drawn through
                // MULTI_ROUTE_CALCULATED_INTERNAL.
                this.multiRoute = RouteEngine.Companion.getMultiroute();
                previewRoute();
                break;
            case MULTI_ROUTE_CALCULATED_INTERNAL:
                // Requires an "idx" key. Leg 0 hides POIs and room labels once, and then each leg
                // is drawn as it arrives.
                final int index = readableMap.getInt("idx");
                if (index == 0) {
                    this.hidePOIs();
                    this.hideRoomLabel();
                    this.updateOtherMarker();
                }
                this.drawMultiRoute(RouteEngine.Companion.getMultiroute().get(index));
                break;
            case ROUTE_CALCULATED:
                // Drawn and previewed only with more than one waypoint; a shorter route is stored
                // but not shown.
                this.route = RouteEngine.Companion.getRoute();
                if (this.route != null && this.route.getWaypoints().size() > 1) {
                    this.hidePOIs();
                    this.hideRoomLabel();
                    this.updateOtherMarker();
                    this.drawRouteOnMap();
                    previewRoute();
                }
                break;
            case ROUTE_STARTED:
                // Marks routing active and, with at least two waypoints, animates to the start
                // facing the first leg.
                this.routingIsActive = true;
                this.userLocationController.resetCurrentWaypoint();
                if (this.route != null && this.route.getWaypoints().size() > 1) {
                    final List<Frontend.Waypoint> wps = this.route.getWaypoints();
                    animateRoutingStart(wps.get(0).getLocation(), wps.get(1).getLocation());
                }
                break;
            case ROUTING_FINISHED:
            case ROUTING_CANCELED:
            case ROUTE_ERROR:
                // Restores rooms and POIs, removes the route layers, shows POIs and labels again,
                // and refreshes named markers by floor. animateRoutingEnd runs before route is
                // cleared because it reads the last waypoint.
                this.drawRoomsAndPoiItems();
                this.removeAndClearRoutingGroupLayer();
                this.showPOIs();
                this.showRoomLabel();
                this.updateOtherMarker();
                this.routingIsActive = false;
                animateRoutingEnd();
                this.route = null;
                this.multiRoute = null;
                break;
            case ROOM_TAPPED:
                // Both tap cases look up the tag in the cache and place the default pin at its
                // location and floor.
                String roomTag = null;
                if (readableMap != null && readableMap.hasKey("roomTag")) {
                    roomTag = readableMap.getString("roomTag");
                }
                if (roomTag != null) {
                    Tag roomtag = new Tag(DataHub.getDataHub(this.context), roomTag);
                    this.addMarkerToDefaultLayer(new GeoPoint(roomtag.getLocation().latitude, roomtag.getLocation().longitude), roomtag.getFloor());
                }
                break;
            case POI_TAPPED:
                String poiTag = null;
                if (readableMap != null && readableMap.hasKey("poiTag")) {
                    poiTag = readableMap.getString("poiTag");
                }
                if (poiTag != null) {
                    Tag poitag = new Tag(DataHub.getDataHub(this.context), poiTag);
                    this.addMarkerToDefaultLayer(new GeoPoint(poitag.getLocation().latitude, poitag.getLocation().longitude), poitag.getFloor());
                }
                break;
        }
    }

    @Override
    public void onEventCallback(String s, ReadableMap readableMap, MSREventBridgeReceiverCallback msrEventBridgeReceiverCallback) {
        String msg = this.getClass().getName() + ": Received Callback Event: " + s;
    }

    @Override
    public void onHostDestroy() {
        if (this.mapView != null) {
            this.mapView.onDestroy();
        }
    }

    @Override
    public void onHostPause() {
        if (this.mapView != null) {
            this.mapView.onPause();
        }
    }

    @Override
    public void onHostResume() {
        if (this.mapView != null) {
            this.mapView.onResume();
        }
    }

    @Override
    public void onMapEvent(Event e, MapPosition mapPosition) {
        if (e == Map.ROTATE_EVENT) {
            onBearingChanged(mapPosition.getBearing());
        }
    }

    /**
     * Sends POI_TAPPED with the marker's dratetro id as "poiTag".
     */
    public void poiTapped(VTMMarker marker) {
        WritableMap poiTagParam = new WritableNativeMap();
        poiTagParam.putString("poiTag", marker.getDratetroId());
        MSREventBridgeModule.emitEventContextReadonly(this.getContext(), com.dratetro.app.android.dratetro.base.data.Event.Key.POI_TAPPED.getKey(), poiTagParam);
    }

    /**
     * The default pin is stored under the name "", so this removes it and clears the POI layer's
     * active state.
     */
    public void removeDefaultLocationMarker() {
        this.removeDefaultLocationMarker("");
        if (this.poiLayer != null)
            this.poiLayer.unsetActiveState();
    }

    /**
     * The flag is passed to the layer's removeAllItems call; clearCurrentDratetroMapLayers passes
     * true.
     */
    public void removePOIs(boolean isClearLayer) {
        if (this.poiLayer != null) {
            this.poiLayer.removeAllItems(isClearLayer);
        }
    }

    public void removeRooms() {
        if (this.roomLayer != null) {
            this.roomLayer.removeAllItems();
        }
    }

    /**
     * Resolves with a Base64 JPEG string.
     */
    public void requestScreenshot(final Promise promise) {
        if (mapView != null) {
            mapView.requestScreenshot(bitmap -> promise.resolve(bitmapToString(bitmap.mBitmap)));
        }
    }

    @ReactProp(name = "complexExtrusion")
    public void setComplexExtrusion(MapView view, boolean complexExtrusion) {
        BUILDING_COMPLEX_INDOOR_EXTRUSION = complexExtrusion;
    }

    /**
     * Does not load the floor itself; it sends MAP_FLOOR_CHANGE, which onEvent handles.
     */
    void setFloor(int floor) {
        WritableMap floorEvent = new WritableNativeMap();
        floorEvent.putInt("floor", floor);
        MSREventBridgeModule.emitEventContextReadonly(this.context.getCurrentActivity(), com.dratetro.app.android.dratetro.base.data.Event.Key.MAP_FLOOR_CHANGE.getKey(), floorEvent);
    }

    /**
     * Following on recenters first, then follows both position and rotation; following off stops
     * both.
     */
    public void setFollowUser(boolean followUser) {
        if (this.userLocationController != null) {
            if (followUser) {
                this.centerCurrentPosition();
                this.userLocationController.setMapFollowsPosition(UserLocationController.FollowLocationType.AUTO);
                this.userLocationController.setMapFollowsRotation(UserLocationController.FollowLocationType.AUTO);
            } else {
                this.userLocationController.setMapFollowsPosition(UserLocationController.FollowLocationType.NO);
                this.userLocationController.setMapFollowsRotation(UserLocationController.FollowLocationType.NO);
            }
        }
    }

    /**
     * Moves the point of the viewport treated as the map center by the given offsets.
     */
    public void setPivot(float offsetX, float offsetY) {
        mapView.map().viewport().setMapViewCenter(offsetX, offsetY);
    }

    /**
     * Stops following and asks for the location's floor through a bridge event. It can place the
     * named pin there, then slides to the location keeping the current zoom, tilt and bearing.
     */
    void setPosition(Frontend.Location location, boolean showMarker) {
        if (this.userLocationController != null) {
            this.userLocationController.setMapFollowsPosition(UserLocationController.FollowLocationType.NO);
            this.userLocationController.setMapFollowsRotation(UserLocationController.FollowLocationType.NO);
        }
        if (location.getFloor() != this.floor) {
            this.setFloor(location.getFloor());
        }
        MapPosition targetMapPos = new MapPosition();
        targetMapPos.copy(mapView.map().getMapPosition());

        if (showMarker) {
            this.addMarkerToDefaultLayer(new GeoPoint(location.getLatitude(), location.getLongitude()), location.getFloor());
            targetMapPos.setZoomLevel(ZOOM_LEVEL_FOR_SELECTED_POI);
        }
        moveSmoothly(new LatLong(location.getLatitude(), location.getLongitude()));
    }

    /**
     * Posted with a 1 ms delay so the style update runs on the map's queue. The key picks which
     * style in the room layer gets the new fill colour.
     */
    void setRoomColor(final String styleKey, final String colourHex) {
        if (mapView == null) {
            return;
        }
        mapView.map().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (roomLayer != null) {
                    roomLayer.updateStyle(styleKey, new AreaStyle(org.oscim.backend.canvas.Color.parseColor(colourHex)));
                    mapView.map().updateMap();
                }
            }
        }, 1);
    }

    /**
     * Keeps the current center, zoom and tilt and animates only the bearing.
     */
    void setRotation(float rotation) {
        MapPosition newRotation = new MapPosition();
        newRotation.copy(mapView.map().getMapPosition());
        newRotation.setBearing(rotation);
        this.animateNewMapPosition(newRotation);
    }

    public void setRoute(Frontend.Route route) {
        this.route = route;
    }

    /**
     * Keeps everything but the tilt; the tilt sensor calls this for every accepted reading.
     */
    void setTilt(float tilt) {
        MapPosition newTilt = new MapPosition();
        newTilt.copy(mapView.map().getMapPosition());
        newTilt.setTilt(tilt);
        this.animateNewMapPosition(newTilt);
    }

    /**
     * Requires the location controller to exist.
     */
    public void setUserDidMoveTheMap(boolean userDidMoveTheMap) {
        this.getUserLocationController().setUserDidMoveTheMap(userDidMoveTheMap);
    }

    @ReactProp(name = "zoom")
    public void setZoom(MapView view, int zoom) {
        MapPosition mapPosition = view.map().getMapPosition();
        mapPosition.setZoom(zoom);
        view.map().setMapPosition(mapPosition);
    }

    @ReactProp(name = "zoomMax")
    public void setZoomMax(MapView view, int zoomMax) {
        view.map().viewport().setMaxZoomLevel(zoomMax);
    }

    @ReactProp(name = "zoomMin")
    public void setZoomMin(MapView view, int zoomMin) {
        view.map().viewport().setMinZoomLevel(zoomMin);
    }

    /**
     * Shows a named marker using a drawable resource, but only on the current floor. An existing
     * marker with the same name and resource is moved instead of created. Taps on a new marker
     * call TicketTouchEmitter.onTap with the id through reflection, and a missing method leaves
     * the marker without that tap action.
     */
    public void showMarker(Frontend.Location position, String markerImageResourceName, String title, String id) {
        if (this.defaultMarkerLayer == null) {
            this.initDefaultMarkerLayer();
        }
        if (position.getFloor() != this.floor) {
            return;
        }
        VTMMarker marker = getDefaultMarker(new GeoPoint(position.getLatitude(), position.getLongitude()), position.getFloor(), markerImageResourceName, title, id, MarkerSymbol.HotspotPlace.CENTER, 0);
        // null means the resource name was not found; getDefaultMarker has then removed any marker
        // with this name.
        if (marker != null) {
            if (!this.defaultMarkerLayer.contains(marker)) {
                TicketTouchEmitter emitter = new TicketTouchEmitter(this.context);
                try {
                    String[] args = {id};
                    marker.addMethodForTapInterface(emitter.getClass().getDeclaredMethod("onTap", String.class), emitter, args);
                } catch (NoSuchMethodException e) {
                }
                this.defaultMarkerLayer.addItem(marker);
            }
        }
        this.defaultMarkerLayer.setEnabled(true);
        this.defaultMarkerLayer.repopulate();
    }

    /**
     * Requires poiLayer to exist.
     */
    public void showPOIs() {
        this.poiLayer.setEnabled(true);
    }

    public void showRoomLabel() {
        if (roomLayer != null) {
            this.roomLayer.setTextLayerEnabled(true);
            this.roomLayer.setEnabled(true);
        }
        this.roomTextLayerEnabled = true;
    }

    public void unhighlightMarker() {
        if (this.poiLayer != null)
            this.poiLayer.unsetActiveState();
    }

    /**
     * Rebuilds each marker with the id as a favourite if the saved-destination lookup emits any
     * value, and as a normal marker if it completes empty.
     */
    public void updateMarker(String dratetroId) {
        LinkedList<TouchableVTMMarker> markers = this.findMarker(dratetroId);
        for (final TouchableVTMMarker marker : markers) {
            new DestinationsListProvider(context).loadSavedDestination(new SimpleObserver<Frontend.Favourite>() {
                Frontend.Favourite res = null;
                @Override
                public void onNext(Frontend.Favourite favorite) {
                    res = favorite;
                }

                @Override
                public void onComplete() {
                    boolean found = (res != null);
                    drawMarker(marker, found);
                }

            }, clientManager.getCurrentTag().getBuildingID().longValue(), marker.getDratetroId());
        }
    }

    /**
     * Only takes the route from the engine when none is stored. The preview is posted to the main
     * looper so it runs after the current work.
     */
    public void updateRouting() {
        if (this.route == null) {
            this.route = RouteEngine.Companion.getRoute();
            this.drawRouteOnMap();
            new Handler(Looper.getMainLooper()).post(this::previewRoute);
        }
    }

    // |--------------------------------------------------------------------------------------------------|
    // | Overrides
    // |--------------------------------------------------------------------------------------------------|

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    public boolean isInEditMode() {
        return false;
    }

    /**
     * Basic view setup
     *
     * @param themedReactContext context
     * @return created mapview
     */
    @Override
    protected MapView createViewInstance(ThemedReactContext themedReactContext) {
        // Replaces any earlier view: the old one is dropped, a new MapView is built, and
        // firstStart is set again so the first map load refits the view. The gesture recognizer
        // has to exist before init, because init starts the room loads that addRoom runs.
        INSTANCE_COUNT++;
        if (mapView != null) {
            drop();
        }
        mapView = new MapView(context);
        this.firstStart = true;
        final WeakReference<MapviewManager> mapviewManagerWeakReference = new WeakReference<>(this);

        context.addLifecycleEventListener(this);

        // Attach to the map Provider and API
        clientManager = DratetroManager.getInstance();
        // Registers this manager as the client manager's map data source, which supplies bounds
        // and the inside-bounds check.
        clientManager.setMapDataProvider(this);

        // Gesture handler
        gestureRecognizer = new RoomGestureRecognizer(context);

        // init basics, view port, maplayer, locationLayer  ...
        init();

        if (clientManager.getCurrentTag() != null) {
            new VTMMarkerFilter(this.mapView.map());

            // Reads the building's image type for POI and room drawing.
            this.mapImageType = DataHub.getDataHub(context).getMapImageType(this.clientManager.getCurrentTag().getBuildingID());

            WritableMap floorEvent = new WritableNativeMap();
            floorEvent.putInt("floor", clientManager.getCurrentTag().getFloor());
            // Sends the current tag's floor so the map switches to it through the MAP_FLOOR_CHANGE
            // case.
            MSREventBridgeModule.emitEventContextReadonly(this.getContext(), com.dratetro.app.android.dratetro.base.data.Event.Key.MAP_FLOOR_CHANGE.getKey(), floorEvent);
        }

        // Gets a weak reference to this manager.
        new LongPressController(context, mapviewManagerWeakReference);

        return this.mapView;
    }

    /**
     * View tear down
     *
     * @param view shown mapview
     */
    @Override
    public void onDropViewInstance(@NonNull MapView view) {
        // Only the last remaining view runs drop and the base teardown; every call lowers the
        // count.
        if (INSTANCE_COUNT == 1) {
            this.drop();
            super.onDropViewInstance(view);
        }

        INSTANCE_COUNT--;
    }

    // |--------------------------------------------------------------------------------------------------|
    // | Private Methods
    // |--------------------------------------------------------------------------------------------------|

    private void addMarkerToDefaultLayer(VTMMarker m) {
        // A marker already in the layer is not added again; instead the layer's markers are
        // refreshed for the current floor.
        if (!defaultMarkerLayer.contains(m)) {
            defaultMarkerLayer.addItem(m);
        } else {
            this.updateOtherMarker();
        }
        defaultMarkerLayer.setEnabled(true);
        defaultMarkerLayer.repopulate();
    }

    @Nullable
    private VTMMarker getDefaultMarker(GeoPoint gp, int floor, String markerImageResourceName, String title, String name, MarkerSymbol.HotspotPlace hotspotPlace, int clusterPriority) {
        // reuse existing marker
        if (namedMarker.containsKey(name)) {
            Pair<String, VTMMarker> item = namedMarker.get(name);
            if (item.first.equals(markerImageResourceName)) {
                VTMMarker marker = item.second;
                marker.setPoint(gp);
                marker.resetAlpha();
                marker.setFloor(floor);
                marker.setFadeState(ClusteredMarkerItem.FadeState.VISIBLE);
                return marker;
            } else {
                removeDefaultLocationMarker(name);
            }
        }

        // Looks up the drawable by name in this app's package; 0 means no such resource.
        int resourceId = context.getResources().getIdentifier(markerImageResourceName, "drawable", context.getPackageName());
        if (resourceId != 0) {
            Drawable d = ContextCompat.getDrawable(context, resourceId);
            VTMMarker m = new VTMMarker(name, title, "", gp, false, true, floor, null, clusterPriority);
            m.removeMethodForTapInterface();
            m.setMarker(new MarkerSymbol(new AndroidBitmap(com.dratetro.app.android.dratetro.core.Utils.drawableToBitmap(d)), hotspotPlace));
            m.resetAlpha();
            m.setFadeState(ClusteredMarkerItem.FadeState.VISIBLE);
            // Stores the new marker under its name, replacing any earlier entry for that name.
            namedMarker.put(name, new Pair<String, VTMMarker>(markerImageResourceName, m));
            return m;
        } else {
            removeDefaultLocationMarker(name);
            return null;
        }
    }

    private VTMMarker getDefaultMarker(GeoPoint gp, int floor) {
        // The default pin uses the name "", cluster priority 1 and a bottom-center hotspot so the
        // tip of the pin sits on the point.
        return this.getDefaultMarker(gp, floor, "ic_map_default_marker", "", "", MarkerSymbol.HotspotPlace.BOTTOM_CENTER, 1);
    }

    /**
     * Slides the map to the point and keeps scale, tilt and bearing, using the duration from
     * resources. The animation is posted to the main looper and reads mapView again when it runs,
     * in case the view was dropped.
     */
    private void moveSmoothly(final LatLong newPoint, final boolean forceNoInterrupt) {
        if (newPoint == null) {
            return;
        }
        if (this.mapView == null || this.mapView.map() == null) {
            return;
        }
        final int duration = context.getResources().getInteger(R.integer.animation_center_map_duration);
        final MapPosition mapPosition = new MapPosition(newPoint.latitude, newPoint.longitude, this.mapView.map().getMapPosition().getScale(), this.mapView.map().getMapPosition().getTilt());
        mapPosition.setBearing(this.mapView.map().getMapPosition().getBearing());

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                MapView currentMapView = mapView;
                if (currentMapView != null) {
                    currentMapView.map().animator().animate(duration, mapPosition, Easing.Type.LINEAR);
                }
            }
        });
    }

    public void addMarkerToDefaultLayer(GeoPoint gp, int floor) {
        addMarkerToDefaultLayer(getDefaultMarker(gp, floor));
    }

    /**
     * Defaults to a bottom-center billboard marker.
     */
    private void addMarkerToLayer(ClusteredItemizedLayer l, Frontend.Waypoint wp, Drawable d) {
        this.addMarkerToLayer(l, wp, d, MarkerSymbol.HotspotPlace.BOTTOM_CENTER, true);
    }

    /**
     * With a marker, it also marks the map as moved by the user, which stops the tilt sensor from
     * changing the view. It then asks for the floor through a bridge event and slides to the
     * point.
     */
    private void moveTo(@NonNull LatLong currentPosition, int floor, @Nullable VTMMarker m) {
        if (m != null) {
            this.addMarkerToDefaultLayer(m);
            this.userLocationController.setUserDidMoveTheMap(true);
        }
        WritableMap floorEvent = new WritableNativeMap();
        floorEvent.putInt("floor", floor);
        MSREventBridgeModule.emitEventContextReadonly(this.context.getCurrentActivity(), com.dratetro.app.android.dratetro.base.data.Event.Key.MAP_FLOOR_CHANGE.getKey(), floorEvent);
        this.moveSmoothly(currentPosition);
    }

    // |--------------------------------------------------------------------------------------------------|
    // | Exposed methods
    // |--------------------------------------------------------------------------------------------------|

    void setOnMapComplete(Runnable onMapComplete) {
        // Set by the module; loadMap(String, ThemeFile) calls it on each view's first map load,
        // after MAP_COMPLETE is sent.
        this.onMapComplete = onMapComplete;
    }

    /**
     * Creates the controller through its shared instance and registers it with the React lifecycle
     * the first time. Later calls force the new position, keeping the current rotation, with
     * accuracy 1.0. Both paths set the user floor.
     */
    void initUserLocation(LatLong position, int floor) {
        if (this.userLocationController == null) {
            this.userLocationController = UserLocationController.Companion.getInstance(new UserLocationController.Parameter(this, this.mapView.map(), position));
            context.addLifecycleEventListener(this.userLocationController);
        } else {
            this.userLocationController.positionChanged(new LatLong(position.latitude, position.longitude), this.userLocationController.getRotation(), 1.0, IOnPositionCallback.PositionType.IS_FORCED_POSITION);
        }
        this.userLocationController.setUserFloor(floor);
    }

    /**
     * With setMarker, the default pin is placed at the target on that floor before moving.
     */
    public void moveTo(LatLong currentPosition, int floor, boolean setMarker) {
        VTMMarker m = null;

        if (setMarker) {
            m = getDefaultMarker(new GeoPoint(currentPosition.latitude, currentPosition.longitude), floor);
        }
        this.moveTo(currentPosition, floor, m);
    }

    /**
     * A null name maps to "", the name of the default pin. The layer is rebuilt even when no
     * marker had that name.
     */
    public void removeDefaultLocationMarker(String name) {
        if (this.defaultMarkerLayer != null) {
            if (name == null) {
                name = "";
            }
            Pair<String, VTMMarker> item = namedMarker.get(name);
            if (item != null) {
                this.defaultMarkerLayer.removeItem(item.second);
            }
            defaultMarkerLayer.repopulate();
        }
    }

    /**
     * Draws the route's pieces on the current floor as pairs of path layers: a 35-wide dark
     * outline at zIndex 6 under the 20-wide line at zIndex 8. Leaving the floor puts an icon at
     * the last waypoint on it. Coming back starts a new pair so no line crosses the gap, and puts
     * a symbol at the returning waypoint. The flag and the marker layer are added last, and the
     * group is then put back into the map.
     */
    private synchronized void addRoute(List<Frontend.Waypoint> route, ClusteredItemizedLayer<VTMMarker> routingDetailsLayer) {
        PathLayer pl = new PathLayer(mapView.map(), highlightStyle);
        Utils.applyVerticalOffset(this.getFloor(), pl);
        pl.setzIndex(8);

        PathLayer ple = new PathLayer(mapView.map(), LineStyle.builder().color(Color.parseColor("#8c3b33")).fixed(true).cap(Paint.Cap.ROUND).join(Paint.Cap.ROUND).strokeWidth(35).build());
        Utils.applyVerticalOffset(this.getFloor(), ple);
        ple.setzIndex(6);

        Utils.applyVerticalOffset(this.getFloor(), routingDetailsLayer);

        this.routingGroup.layers.add(ple);
        this.routingGroup.layers.add(pl);
        boolean changeFloor = false;
        Frontend.Waypoint wp;
        int idx = 0;
        // Example on floor 0 with waypoint floors [0, 0, 1, 1, 0]: waypoints 0 and 1 go into the
        // first pair. At index 2 an icon goes at waypoint 1. At index 3 the icon call uses
        // waypoint 2, which is off the floor and so not drawn. At index 4 a symbol goes at
        // waypoint 4, and a new pair starts with waypoint 4.
        for (Frontend.Waypoint wps : route) {
            wp = wps;
            if (wp.getLocation().getFloor() == this.getFloor()) {
                if (changeFloor) {
                    changeFloor = false;
                    this.drawOtherFloorSwitchingSymbol(route.get(idx - 1), wp, routingDetailsLayer);
                    pl = new PathLayer(mapView.mMap, highlightStyle);
                    Utils.applyVerticalOffset(this.getFloor(), pl);
                    pl.setzIndex(8);
                    ple = new PathLayer(mapView.mMap, LineStyle.builder().color(Color.parseColor("#8c3b33")).fixed(true).cap(Paint.Cap.ROUND).join(Paint.Cap.ROUND).strokeWidth(35).build());
                    Utils.applyVerticalOffset(this.getFloor(), ple);
                    ple.setzIndex(6);

                    this.routingGroup.layers.add(ple);
                    this.routingGroup.layers.add(pl);
                }

                pl.addPoint(new GeoPoint(wp.getLocation().getLatitude(), wp.getLocation().getLongitude()));
                ple.addPoint(new GeoPoint(wp.getLocation().getLatitude(), wp.getLocation().getLongitude()));
            } else {
                // idx >= 1 keeps route.get(idx - 1) in range when the very first waypoint is on
                // another floor.
                if (route.size() > idx - 1 && idx >= 1) {
                    this.drawFloorSwitchingIcon(route.get(idx - 1), wp, routingDetailsLayer);
                }
                changeFloor = true;

            }
            idx++;
        }

        this.drawRouteMarker(route);
        this.routingGroup.layers.add(routingDetailsLayer);
        // Removing before adding keeps the group in the layer list only once.
        mapView.map().layers().remove(this.routingGroup);
        mapView.map().layers().add(this.routingGroup);
    }

    /**
     * Opens a map file as the current floor's layer with zoom range 14 to 21, sharing the tile
     * cache. If the file cannot be opened, nothing changes and no layer is added. The first file
     * opened for a view sets mapInfo, fits the viewport to its bounding box, sends MAP_COMPLETE
     * and runs onMapComplete.
     */
    public void loadMap(String path, ThemeFile theme) {
        // Map file source
        MapFileTileSource ts = new MapFileTileSource(DEFAULT_MIN_ZOOM_LEVEL, DEFAULT_MAX_ZOOM_LEVEL, DEFAULT_MAX_ZOOM_LEVEL);
        // Asks the map file for labels in German, given by the "de" language code, where the file
        // has them.
        ts.setPreferredLanguage("de");
        if (ts.setMapFile(new File(path).getAbsolutePath())) {
            ts.setCache(this.mCache);
            this.dratetroMap = new VectorTileLayer(mapView.map(), ts);

            if (floor == 0) {
                // Reads the floor field, which loadMap(int) sets before calling here.
                this.dratetroBaseMap = this.dratetroMap;
            } else {
                // For an upper floor, the ground-floor layer and the surrounding tile layer stay
                // in the layer list but stop rendering. loadMap(int) switches them back on when
                // floor 0 is shown again. This branch needs dratetroBaseMap to be set, so floor 0
                // has to be loaded before any other floor.
                this.dratetroBaseMap.getRenderer().rendererProperties.setInactive(true);
                this.surroundingTileLayer.getRenderer().rendererProperties.setInactive(true);
            }

            if (floor == 0) {
                // The ground floor sits at zIndex 2 and upper floors at 3, both above the outdoor
                // labels at 1 and below rooms at 4.
                this.dratetroMap.setzIndex(2);
            } else {
                this.dratetroMap.setzIndex(3);
            }
            this.dratetroMap.setRenderTheme(ThemeLoader.load(theme));
            // An overdraw colour of 0 has alpha 0.
            this.dratetroMap.tileRenderer().setOverdrawColor(0);
            // Building support
            this.addIndoorExtrusionLayer();
            this.mapView.map().layers().add(dratetroMap);

            if (firstStart) {
                firstStart = false;
                // Get map info and bounding box
                mapInfo = ts.getMapInfo();
                MapPosition mapPos = mapView.map().getMapPosition();
                DisplayMetrics displayMetrics = this.context.getResources().getDisplayMetrics();

                // Fits the map file's bounding box to the full screen size in pixels.
                mapPos.setByBoundingBox(mapInfo.boundingBox, displayMetrics.widthPixels, displayMetrics.heightPixels);
                // Apply the new position
                mapView.map().viewport().setMapPosition(mapPos);
                Timber.d("Map view completed");
                // Send event notification

                MSREventBridgeModule.emitEventContextReadonly(context.getCurrentActivity(), com.dratetro.app.android.dratetro.base.data.Event.Key.MAP_COMPLETE.getKey(), new WritableNativeMap());
                if (onMapComplete != null) {
                    onMapComplete.run();
                }
            }
        }
    }
}
