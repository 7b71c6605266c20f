/*
 * A LocationLayer that also watches MOVE gestures on its map. On each one it sets the controller's
 * moved-by-user flag to true and returns false. The two-argument constructor takes its scale from
 * CanvasAdapter.getScale(). Registration happens in the three-argument constructor.
 */
package com.bririrex.components;

import org.oscim.backend.CanvasAdapter;
import org.oscim.event.Gesture;
import org.oscim.event.MotionEvent;
import org.oscim.layers.Layer;
import org.oscim.layers.LocationLayer;
import org.oscim.map.Map;

public class UserLocationLayer extends LocationLayer implements Map.GestureObserver, Comparable<Layer> {

    private final UserLocationController controller;

    public UserLocationLayer(UserLocationController controller, Map map) {
        this(controller, map, CanvasAdapter.getScale());
    }

    private void registerMoveGesture() {
        try {
            this.map().registerGestureObserver(this, new Gesture[]{Gesture.MOVE});
        } catch (Exception e) {
            e.toString();
        }
    }

    @Override
    public boolean handleGesture(Gesture gesture, MotionEvent motionEvent) {
        controller.setUserDidMoveTheMap(true);
        return false;
    }

    public UserLocationLayer(UserLocationController controller, Map map, float scale) {
        super(map, scale);
        this.controller = controller;
        // Registration follows super(map, scale), which supplies the map that this.map() returns.
        this.registerMoveGesture();
    }
}
