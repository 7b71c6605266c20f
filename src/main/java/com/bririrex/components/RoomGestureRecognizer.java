/*
 * Turns taps and long presses on room polygons into ROOM_TAPPED events. Callers register each
 * polygon's Geometry with its Frontend.RoomOverlay via addGeometryRoomMapEntry. A gesture looks up
 * that map and, for a known room, emits roomId, roomTag and showMarker true, then returns true.
 * Unknown polygons emit nothing and return false. Long presses always emit. Single taps are
 * suppressed when they repeat the tag of the last single-tapped room.
 */
package com.bririrex.components;

import com.dratetro.app.android.dratetro.base.data.Frontend;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.HashMap;
import java.util.Map;

import net.mischneider.MSREventBridgeModule;

import org.locationtech.jts.geom.Geometry;
import org.oscim.layers.marker.ItemizedLayer;

public class RoomGestureRecognizer implements ItemizedLayer.OnItemGestureListener<Geometry> {

    /**
     * Keyed by Geometry, so a lookup succeeds only for a geometry that equals, by Geometry's
     * equals and hashCode, the one that was registered.
     */
    private Map<Geometry, Frontend.RoomOverlay> geometryRoomMap;
    private final ReactContext reactContext;
    /**
     * Starts as null and is changed only by single taps; long presses leave it alone.
     */
    private String lastRoomTag;

    public RoomGestureRecognizer(ReactContext reactContext) {
        this.reactContext = reactContext;
        geometryRoomMap = new HashMap<>();
    }

    public void addGeometryRoomMapEntry(Geometry geometry, Frontend.RoomOverlay overlay) {
        geometryRoomMap.put(geometry, overlay);
    }

    public void clearGeometryRoomMap() {
        // Only the lookup is emptied. lastRoomTag survives, so after re-registering, a first tap
        // on the previously tapped tag is still ignored.
        geometryRoomMap.clear();
    }

    @Override
    public boolean onItemLongPress(int indexOfPolygonBetweenRooms, Geometry polygon) {
        WritableMap params = new WritableNativeMap();

        // Null for any polygon that was never registered or was removed by clearGeometryRoomMap.
        Frontend.RoomOverlay overlay = geometryRoomMap.get(polygon);

        if (overlay != null) {
            params.putString("roomId", overlay.getRoomID());
            params.putString("roomTag", overlay.getTag());
            params.putBoolean("showMarker", true);
            MSREventBridgeModule.emitEventContext(this.reactContext, "ROOM_TAPPED", params);

            return true;
        }

        return false;
    }

    @Override
    public boolean onItemSingleTapUp(int indexOfPolygonObject, Geometry polygon) {
        WritableMap params = new WritableNativeMap();

        Frontend.RoomOverlay overlay = geometryRoomMap.get(polygon);

        if (overlay != null) {
            // Ignore repeated taps on the room that was tapped last.
            if(overlay.getTag().equals(this.lastRoomTag)) {
                return true;
            }

            // The tag is stored before emitting, so the next identical tap is suppressed.
            this.lastRoomTag = overlay.getTag();
            params.putString("roomId", overlay.getRoomID());
            params.putString("roomTag", overlay.getTag());
            params.putBoolean("showMarker", true);
            MSREventBridgeModule.emitEventContext(this.reactContext, "ROOM_TAPPED", params);
            return true;
        }

        return false;
    }

}
