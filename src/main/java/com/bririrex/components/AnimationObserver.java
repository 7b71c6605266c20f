/*
 * Forwards the bearing of every animated map position to the manager's onBearingChanged. The
 * constructor registers this observer with the map's animator, and clean removes it. The manager
 * is held weakly, and both calls require its mapView and map to be present.
 */
package com.bririrex.components;

import com.bririrex.MapviewManager;

import java.lang.ref.WeakReference;

import org.oscim.core.MapPosition;
import org.oscim.event.IAnimationObserver;

public class AnimationObserver implements IAnimationObserver {
    private final WeakReference<MapviewManager> managerRef;

    public AnimationObserver(MapviewManager mapviewManager) {
        this.managerRef = new WeakReference<>(mapviewManager);
        // Registration happens inside the constructor, so the observer receives updates from the
        // moment it is built.
        managerRef.get().mapView.map().animator().registerObserver(this);
    }

    public void clean(){
        managerRef.get().mapView.map().animator().unregisterObserver(this);
    }

    @Override
    public void update(MapPosition mapPosition) {
        // report the bearing of animated map positions to the manager
        managerRef.get().onBearingChanged(mapPosition.getBearing());
    }

}
