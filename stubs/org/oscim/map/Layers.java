// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.map;

import org.oscim.event.Gesture;
import org.oscim.event.GestureListener;
import org.oscim.event.MotionEvent;
import org.oscim.layers.GroupLayer;
import org.oscim.layers.Layer;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The map's layers, kept in ascending zIndex order (layers with equal zIndex keep the order they
 * were added in). A layer that changes its zIndex while in the list is moved at once. Adding a
 * layer that is already in the list changes nothing; removing one detaches it.
 */
public final class Layers extends AbstractList<Layer> {
    private final Map mMap;
    private final ArrayList<Layer> mLayerList = new ArrayList<>();

    Layers(Map map) {
        mMap = map;
    }

    @Override
    public synchronized Layer get(int index) {
        return mLayerList.get(index);
    }

    @Override
    public synchronized int size() {
        return mLayerList.size();
    }

    @Override
    public synchronized void add(int index, Layer layer) {
        if (mLayerList.contains(layer))
            return;
        mLayerList.add(index, layer);
        sort();
        mMap.updateMap(true);
    }

    @Override
    public Layer remove(int index) {
        Layer removed;
        synchronized (this) {
            removed = mLayerList.remove(index);
        }
        removed.onDetach();
        mMap.updateMap(true);
        return removed;
    }

    @Override
    public synchronized Layer set(int index, Layer layer) {
        Layer old = mLayerList.set(index, layer);
        sort();
        return old;
    }

    /** Restores zIndex order; called when a layer's zIndex changes. */
    public synchronized void sort() {
        Collections.sort(mLayerList);
    }

    /** All enabled layers, group members after their group, in zIndex order. */
    synchronized List<Layer> enabledLayers() {
        List<Layer> out = new ArrayList<>();
        for (Layer l : mLayerList)
            collect(l, out);
        return out;
    }

    private static void collect(Layer l, List<Layer> out) {
        if (!l.isEnabled()) return;
        out.add(l);
        if (l instanceof GroupLayer)
            for (Layer c : new ArrayList<>(((GroupLayer) l).layers))
                collect(c, out);
    }

    /** Offers the gesture to the enabled GestureListener layers, topmost first, until one takes it. */
    boolean handleGesture(Gesture g, MotionEvent e) {
        List<Layer> layers = enabledLayers();
        for (int i = layers.size() - 1; i >= 0; i--) {
            Layer l = layers.get(i);
            if (l instanceof GestureListener && ((GestureListener) l).onGesture(g, e))
                return true;
        }
        return false;
    }
}
