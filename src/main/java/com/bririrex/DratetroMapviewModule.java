/*
 * Bridges JavaScript calls to the shared MapviewManager. Each @ReactMethod reads its arguments,
 * building LatLong, GeoPoint or Frontend.Location values from the ReadableMap keys latitude,
 * longitude and floor, and forwards them to the manager. centerPosition, initializeUserLocation
 * and setPosition go through executeWhenReady: it runs them at once when the manager's mapView and
 * its map exist, and otherwise queues them in delayedCallbacks. The constructor registers a
 * callback with setOnMapComplete that drains that queue. The remaining bridge methods act at once,
 * whether the map is ready or not.
 */
package com.bririrex;

import com.dratetro.app.android.dratetro.base.data.Frontend;
import com.dratetro.app.android.dratetro.core.ui.ADratetroLifecycleController;
import com.dratetro.cps.helper.LatLong;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.module.annotations.ReactModule;

import java.util.ArrayList;
import java.util.List;

import org.oscim.android.MapView;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapPosition;

import timber.log.Timber;

/**
 * All DratetroMapviewModules are wrapper methods for the MapviewModule {@link MapviewManager}.
 * They only perform necessary validation and delegate the actual functionality to the manager.
 */
@ReactModule(name = "DratetroMapviewModule")
public class DratetroMapviewModule extends ReactContextBaseJavaModule {

  // queue holding all calls that have happened and have not been executed because mapview isn't ready
  private final List<ADratetroLifecycleController.Callback> delayedCallbacks = new ArrayList<>();
  /**
   * Shared with DratetroMapviewPackage, which hands the same instance to every module it creates.
   * Its mapView field is what isReady inspects.
   */
  private final MapviewManager mapviewManager;

  /**
   * The calls queued in delayedCallbacks run, in their order, once the map view is ready: the
   * manager runs this when it sends MAP_COMPLETE.
   */
  public DratetroMapviewModule(ReactApplicationContext reactContext, MapviewManager mapviewManager) {
    super(reactContext);

    this.mapviewManager = mapviewManager;

    // Run all callbacks there are to run
    mapviewManager.setOnMapComplete(() -> {
      // Queued calls run in the order they were queued. The list is cleared only after the loop,
      // so each queued entry runs exactly once per drain.
      for (ADratetroLifecycleController.Callback callback : delayedCallbacks) {
        callback.invoke();
      }
      delayedCallbacks.clear();
    });
  }

  /**
   * Example: centerPosition called before the map exists is appended to delayedCallbacks. Later
   * the map-complete drain invokes it, and centerCurrentPosition runs. After the map is ready, the
   * same call runs immediately and nothing is queued.
   */
  private void executeWhenReady(ADratetroLifecycleController.Callback callback) {
    if (isReady()) {
      callback.invoke();
    } else {
      delayedCallbacks.add(callback);
    }
  }

  @ReactMethod
  public void centerPosition() {
    // The method reference is captured now but evaluated only when the callback is invoked.
    executeWhenReady(mapviewManager::centerCurrentPosition);
  }

  @ReactMethod
  public void filterPOIsByCategory(String categoryHandle) {
    mapviewManager.filterPOIsByCategory(categoryHandle);
  }

  @ReactMethod
  public void getPosition(Promise promise) {
    mapviewManager.getPosition(promise);
  }

  @ReactMethod
  public void highlightMarker(String tagId) {
    mapviewManager.highlightMarker(tagId);
  }

  @ReactMethod
  public void initializeUserLocation(ReadableMap initialLocation) {
    executeWhenReady(
      () -> {
        Frontend.Location location = new Frontend.Location(
          initialLocation.getDouble("latitude"),
          initialLocation.getDouble("longitude"),
          initialLocation.getInt("floor")
        );

        this.getClass().getCanonicalName();

        // The floor is set on the manager before initUserLocation runs with the same floor.
        // Latitude and longitude are read again from the map rather than from the Location object.
        mapviewManager.setFloor(location.getFloor());
        mapviewManager.initUserLocation(new LatLong(initialLocation.getDouble("latitude"), initialLocation.getDouble("longitude")), location.getFloor());
      }
    );
  }

  @ReactMethod
  public void isReady(Promise promise) {
    // The promise either resolves with true or is rejected; it never resolves with false, so
    // JavaScript sees "not ready" as a rejection.
    if (isReady()) {
      promise.resolve(true);
    } else {
      promise.reject(new Exception("Mapview not ready yet"));
    }
  }

  @ReactMethod
  public void limitToLocalBounds(boolean enable) {
    mapviewManager.limitToLocalBounds(enable);
  }

  @ReactMethod
  public void lockRotation(boolean enable) {
    mapviewManager.lockRotation(enable);
  }

  @ReactMethod
  public void moveTo(ReadableMap location, boolean zoomOnFetch) {
    // The moved-by-user flag is set before the move. This call is not deferred, so it reaches the
    // manager even when the map is not ready yet.
    mapviewManager.setUserDidMoveTheMap(true);

    mapviewManager.moveTo(
      new LatLong(location.getDouble("latitude"), location.getDouble("longitude")),
      location.getInt("floor"),
      zoomOnFetch
    );
  }

  @ReactMethod
  public void removeDefaultMarker() {
    mapviewManager.removeDefaultLocationMarker();
  }

  @ReactMethod
  public void requestScreenshot(Promise promise) {
    mapviewManager.requestScreenshot(promise);
  }

  @ReactMethod
  public void setPivot(float x, float y) {
    mapviewManager.setPivot(x, y);
  }

  @ReactMethod
  public void setPosition(ReadableMap location, boolean zoomOnFetch) {
    executeWhenReady(
      () -> {
        // Logs the raw ReadableMap as received from JavaScript.
        Timber.i("Setting map position to %s", location);

        Frontend.Location location1 = new Frontend.Location(
          location.getDouble("latitude"),
          location.getDouble("longitude"),
          location.getInt("floor")
        );
        mapviewManager.setPosition(location1, zoomOnFetch);
      }
    );
  }

  @ReactMethod
  public void setRoomColor(String roomID, String color) {
    mapviewManager.setRoomColor(roomID, color);
  }

  @ReactMethod
  public void setRotation(float rotation) {
    mapviewManager.setRotation(rotation);
  }

  @ReactMethod
  public void setRotationAndTilt(float rotation, float tilt) {
    // The current position is copied so that only bearing and tilt change; centre and zoom stay as
    // they are. The result is handed to the manager to animate.
    MapPosition mapPosition = new MapPosition();
    mapPosition.copy(mapviewManager.mapView.map().getMapPosition());
    mapPosition.setBearing(rotation);
    mapPosition.setTilt(tilt);
    mapviewManager.animateNewMapPosition(mapPosition);
  }

  @ReactMethod
  public void setTilt(float tilt) { mapviewManager.setTilt(tilt); }

  @ReactMethod
  public void showMarker(ReadableMap location, String imagery, String title, String dratetroId) {
    // The icon name gets an "ic_" prefix, so imagery "cafe" becomes "ic_cafe".
    mapviewManager.showMarker(
      new Frontend.Location(
        location.getDouble("latitude"),
        location.getDouble("longitude"),
        location.getInt("floor")),
      "ic_" + imagery,
      title,
      dratetroId
    );
  }

  @ReactMethod
  public void unhighlightMarker() {
    mapviewManager.unhighlightMarker();
  }

  @ReactMethod
  public void updateLocationMarker(ReadableMap locationCoordinates) {
    // GeoPoint holds only latitude and longitude, so the floor travels as a separate argument.
    mapviewManager.addMarkerToDefaultLayer(
      new GeoPoint(
        locationCoordinates.getDouble("latitude"),
        locationCoordinates.getDouble("longitude")
      ),
      locationCoordinates.getInt("floor")
    );
  }

  @ReactMethod
  public void updateMarker(String tagId) {
    mapviewManager.updateMarker(tagId);
  }

  @ReactMethod
  public void updateRouting() {
    mapviewManager.updateRouting();
  }

  /**
   * Ready means the manager has a MapView and that view already returns a Map.
   */
  private boolean isReady() {
    MapView mapView = mapviewManager.mapView;
    return mapView != null && mapView.map() != null;
  }

  @Override
  public String getName() {
    // The name exposed to React Native comes from NAME, "DratetroMapview".
    return NAME;
  }

  public static final String NAME = "DratetroMapview";
}
