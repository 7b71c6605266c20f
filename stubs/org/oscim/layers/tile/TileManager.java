// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.layers.tile;

import org.oscim.core.Box;
import org.oscim.map.Map;
import org.oscim.renderer.GLViewport;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Keeps the tiles of a tile layer and the queue of tiles to load. Each frame the tiles that cover
 * the view at the current zoom (clamped to the layer's zoom range; none below it) are looked up;
 * new ones are queued. At most cacheLimit tiles are kept (the oldest off-screen ones go first).
 */
public class TileManager {
    protected final Map mMap;
    private final int mCacheLimit;
    private int mMinZoom = 0;
    private int mMaxZoom = 22;
    private final LinkedHashMap<String, MapTile> mIndex = new LinkedHashMap<>();
    private final ArrayDeque<MapTile> mJobs = new ArrayDeque<>();
    private final List<MapTile> mVisible = new ArrayList<>();
    TileLayer mLayer;

    public TileManager(Map map, int cacheLimit) {
        mMap = map;
        mCacheLimit = cacheLimit;
    }

    private static String key(int x, int y, int z) {
        return z + "/" + x + "/" + y;
    }

    public synchronized void setZoomLevel(int zoomMin, int zoomMax) {
        mMinZoom = zoomMin;
        mMaxZoom = zoomMax;
    }

    /** Drops the queued jobs (their tiles are forgotten). */
    public synchronized void clearJobs() {
        for (MapTile t : mJobs) {
            t.setState(MapTile.State.CANCEL);
            mIndex.values().remove(t);
        }
        mJobs.clear();
    }

    /** Forgets all tiles; loads under way are called off. */
    public synchronized void init() {
        for (MapTile t : mIndex.values())
            t.setState(MapTile.State.CANCEL);
        mIndex.clear();
        mJobs.clear();
        mVisible.clear();
    }

    /** Forgets every tile that is not loading, so the visible ones load again on the next frame. */
    public void dropIndex() {
        synchronized (this) {
            Iterator<MapTile> it = mIndex.values().iterator();
            while (it.hasNext()) {
                MapTile t = it.next();
                if (!t.state(MapTile.State.LOADING) && !mJobs.contains(t))
                    it.remove();
            }
        }
        mMap.render();
    }

    /** Loads the tile again if it is kept. */
    public void replaceTile(int x, int y, int zoom) {
        synchronized (this) {
            MapTile old = mIndex.remove(key(x, y, zoom));
            if (old == null) return;
            old.setState(MapTile.State.CANCEL);
            mJobs.remove(old);
            MapTile t = new MapTile(x, y, zoom);
            mIndex.put(key(x, y, zoom), t);
            mJobs.add(t);
        }
        if (mLayer != null)
            mLayer.dispatchJobs();
    }

    /** The tiles that covered the view in the last frame. */
    public synchronized List<MapTile> getVisibleTiles() {
        return new ArrayList<>(mVisible);
    }

    synchronized void update(GLViewport v) {
        mVisible.clear();
        int z = v.pos.zoomLevel;
        if (z < mMinZoom) return;
        z = Math.min(z, mMaxZoom);
        Box box = v.getBBox(null, 0);
        int n = 1 << z;
        int minX = clampTile((int) Math.floor(box.xmin * n), n), maxX = clampTile((int) Math.floor(box.xmax * n), n);
        int minY = clampTile((int) Math.floor(box.ymin * n), n), maxY = clampTile((int) Math.floor(box.ymax * n), n);
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                if (mVisible.size() >= mCacheLimit) break;
                String k = key(x, y, z);
                MapTile t = mIndex.remove(k);
                if (t == null) {
                    t = new MapTile(x, y, z);
                    mJobs.add(t);
                }
                mIndex.put(k, t); // most recently seen last
                mVisible.add(t);
            }
        }
        Iterator<MapTile> it = mIndex.values().iterator();
        while (mIndex.size() > mCacheLimit && it.hasNext()) {
            MapTile t = it.next();
            if (!mVisible.contains(t)) {
                t.setState(MapTile.State.CANCEL);
                mJobs.remove(t);
                it.remove();
            }
        }
    }

    private static int clampTile(int v, int n) {
        return Math.max(0, Math.min(n - 1, v));
    }

    synchronized MapTile getTileJob() {
        MapTile t = mJobs.poll();
        if (t != null)
            t.setState(MapTile.State.LOADING);
        return t;
    }

    synchronized boolean hasJobs() {
        return !mJobs.isEmpty();
    }

    void jobCompleted(MapTile tile, boolean success) {
        synchronized (this) {
            if (tile.state(MapTile.State.LOADING))
                tile.setState(success ? MapTile.State.READY : MapTile.State.FAILED);
        }
        mMap.render();
    }
}
