/*
 * Turns long presses on the manager's map into a JavaScript event and a marker. The constructor
 * subscribes this object to LONG_PRESS gestures only. On each press, handleGesture converts the
 * touch point to map coordinates and emits MAP_LONGPRESS with latitude, longitude and the
 * manager's current floor. It then replaces the default location marker with one at the pressed
 * point. The manager is held through a WeakReference, and every access dereferences it again.
 */
package com.bririrex.components;

import android.content.Context;

import com.dratetro.app.android.dratetro.base.data.Event;
import com.facebook.react.bridge.WritableNativeMap;
import com.bririrex.MapviewManager;

import java.lang.ref.WeakReference;

import net.mischneider.MSREventBridgeModule;

import org.oscim.core.GeoPoint;
import org.oscim.event.Gesture;
import org.oscim.event.MotionEvent;
import org.oscim.layers.Layer;
import org.oscim.map.Map;

public class LongPressController implements Map.GestureObserver {

    private final Context context;
    private final WeakReference<MapviewManager> managerRef;

    public LongPressController(Context context, WeakReference<MapviewManager> mapViewManager) {
        this.context = context;
        this.managerRef = mapViewManager;
        registerLongPressGesture(mapViewManager.get().mapView.map());
    }

    private void registerLongPressGesture(Map map) {
        try {
            map.registerGestureObserver(this, new Gesture[]{Gesture.LONG_PRESS});
        } catch (Exception e) {
            e.toString();
        }
    }

    @Override
    public boolean handleGesture(Gesture gesture, MotionEvent motionEvent) {
        WritableNativeMap coordinates = new WritableNativeMap();

        // The viewport turns the touch's pixel coordinates into a geographic point on the current
        // view.
        GeoPoint locationOnMap = managerRef.get().mapView.map().viewport().fromScreenPoint(motionEvent.getX(), motionEvent.getY());

        Double latitude = locationOnMap.lat;
        Double longitude = locationOnMap.lon;
        coordinates.putDouble("latitude", latitude);
        coordinates.putDouble("longitude", longitude);
        coordinates.putInt("floor", managerRef.get().getFloor());

        MSREventBridgeModule.emitEventContextReadonly(this.context, Event.Key.MAP_LONGPRESS.getKey(), coordinates);
        // The old default marker is removed before the new one is added at the pressed point.
        managerRef.get().removeDefaultLocationMarker();
        managerRef.get().addMarkerToDefaultLayer(locationOnMap);

        return false;
    }

    @Override
    public int compareTo(Layer layer) {
        // Compares the given layer's z-index with 0: a z-index of 3 gives 1, 0 gives 0 and -2
        // gives -1.
        return Integer.compare(layer.getzIndex(), 0);
    }
}
