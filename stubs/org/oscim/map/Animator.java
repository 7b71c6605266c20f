// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.map;

import android.os.SystemClock;

import org.oscim.core.BoundingBox;
import org.oscim.core.MapPosition;
import org.oscim.event.IAnimationObserver;
import org.oscim.utils.animation.Easing;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Moves the camera from its current position to a target over a duration, one step per frame
 * (about 16 ms, on the map's thread). Each step sets the viewport, tells the observers the
 * intermediate position and updates the map; the last step fires Map.ANIM_END.
 */
public class Animator {
    static final long FRAME_MS = 16;
    static final long DEFAULT_DURATION = 500;

    private final Map mMap;
    private final CopyOnWriteArrayList<IAnimationObserver> mObservers = new CopyOnWriteArrayList<>();
    private final MapPosition mStart = new MapPosition();
    private final MapPosition mEnd = new MapPosition();
    private long mStartTime;
    private long mDuration;
    private boolean mActive;
    private int mGeneration;

    Animator(Map map) {
        mMap = map;
    }

    public void registerObserver(IAnimationObserver observer) {
        if (!mObservers.contains(observer))
            mObservers.add(observer);
    }

    public void unregisterObserver(IAnimationObserver observer) {
        mObservers.remove(observer);
    }

    /** Fits the box into the view, keeping bearing and tilt. */
    public void animateTo(BoundingBox box) {
        MapPosition target = mMap.getMapPosition();
        target.setByBoundingBox(box, mMap.getWidth(), mMap.getHeight());
        animate(DEFAULT_DURATION, target, Easing.Type.LINEAR);
    }

    public synchronized void animate(long duration, MapPosition pos, Easing.Type easingType) {
        mMap.viewport().getSyncMapPosition(mStart);
        mEnd.copy(pos);
        // turn the short way round
        float db = mEnd.bearing - mStart.bearing;
        while (db > 180) db -= 360;
        while (db < -180) db += 360;
        mEnd.bearing = mStart.bearing + db;
        mStartTime = SystemClock.uptimeMillis();
        mDuration = Math.max(0, duration);
        mActive = true;
        final int generation = ++mGeneration;
        mMap.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (step(generation))
                    mMap.postDelayed(this, FRAME_MS);
            }
        }, 0);
    }

    public synchronized boolean isActive() {
        return mActive;
    }

    /** Stops a running animation where it is (no ANIM_END). */
    public synchronized void cancel() {
        mActive = false;
        mGeneration++;
    }

    /** One animation step; true while more steps are due. */
    private boolean step(int generation) {
        MapPosition p = new MapPosition();
        boolean done;
        synchronized (this) {
            if (!mActive || generation != mGeneration) return false;
            long elapsed = SystemClock.uptimeMillis() - mStartTime;
            // Easing.Type has only LINEAR: progress is the elapsed fraction of the duration
            double t = mDuration == 0 ? 1 : Math.min(1.0, (double) elapsed / mDuration);
            p.x = mStart.x + (mEnd.x - mStart.x) * t;
            p.y = mStart.y + (mEnd.y - mStart.y) * t;
            p.setScale(mStart.scale * Math.pow(mEnd.scale / mStart.scale, t));
            p.bearing = (float) (mStart.bearing + (mEnd.bearing - mStart.bearing) * t);
            p.tilt = (float) (mStart.tilt + (mEnd.tilt - mStart.tilt) * t);
            done = t >= 1;
            if (done) mActive = false;
        }
        mMap.viewport().setMapPosition(p);
        MapPosition current = mMap.getMapPosition();
        for (IAnimationObserver o : mObservers)
            o.update(current);
        if (done)
            mMap.events.fire(Map.ANIM_END, current);
        return !done;
    }
}
