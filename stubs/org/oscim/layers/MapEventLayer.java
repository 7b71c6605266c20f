// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.layers;

import org.oscim.core.MapPosition;
import org.oscim.event.Gesture;
import org.oscim.event.GestureListener;
import org.oscim.event.MotionEvent;
import org.oscim.map.Map;

/**
 * The bottom layer of every map (index 0): handles the gestures no other layer took. A double tap
 * zooms in one level on the tapped point.
 */
public class MapEventLayer extends Layer implements GestureListener {

    public MapEventLayer(Map map) {
        super(map);
        setzIndex(Integer.MIN_VALUE);
    }

    @Override
    public boolean onGesture(Gesture g, MotionEvent e) {
        if (g instanceof Gesture.DoubleTap) {
            MapPosition p = mMap.getMapPosition();
            p.setPosition(mMap.viewport().fromScreenPoint(e.getX(), e.getY()));
            p.setScale(p.scale * 2);
            mMap.animator().animate(300, p, org.oscim.utils.animation.Easing.Type.LINEAR);
            return true;
        }
        return false;
    }
}
