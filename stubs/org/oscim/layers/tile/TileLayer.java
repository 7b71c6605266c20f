// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.layers.tile;

import org.oscim.layers.Layer;
import org.oscim.map.Map;
import org.oscim.renderer.GLViewport;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A layer of tiles. Its loaders take the queued tiles of the tile manager, one each, on worker
 * threads; paused loaders take none.
 */
public abstract class TileLayer extends Layer {
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "TileLoader");
        t.setDaemon(true);
        return t;
    });

    protected final TileManager mTileManager;
    protected TileLoader[] mTileLoader = new TileLoader[0];
    private int mNumLoaders = 4;
    private boolean mPaused;

    public TileLayer(Map map, TileManager tileManager, TileRenderer renderer) {
        super(map);
        mTileManager = tileManager;
        tileManager.mLayer = this;
        renderer.mLayer = this;
        mRenderer = renderer;
    }

    protected abstract TileLoader createLoader();

    protected void initLoader(int numLoaders) {
        mTileLoader = new TileLoader[numLoaders];
        for (int i = 0; i < numLoaders; i++)
            mTileLoader[i] = createLoader();
    }

    public void setNumLoaders(int numLoaders) {
        mNumLoaders = numLoaders;
    }

    public int getNumLoaders() {
        return mNumLoaders;
    }

    public TileManager getManager() {
        return mTileManager;
    }

    public TileRenderer tileRenderer() {
        return (TileRenderer) mRenderer;
    }

    /** Stops handing out tiles; with wait, returns once no loader is busy. */
    public void pauseLoaders(boolean wait) {
        synchronized (this) {
            mPaused = true;
        }
        if (!wait) return;
        for (TileLoader l : mTileLoader) {
            while (l.isBusy()) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    public void resumeLoaders() {
        synchronized (this) {
            mPaused = false;
        }
        dispatchJobs();
    }

    void updateTiles(GLViewport v) {
        mTileManager.update(v);
        dispatchJobs();
    }

    /** Gives queued tiles to idle loaders. */
    void dispatchJobs() {
        synchronized (this) {
            if (mPaused) return;
            for (final TileLoader l : mTileLoader) {
                if (l.isBusy()) continue;
                final MapTile tile = mTileManager.getTileJob();
                if (tile == null) return;
                l.setBusy(true);
                WORKERS.execute(() -> {
                    try {
                        l.run(tile);
                    } finally {
                        l.setBusy(false);
                    }
                    dispatchJobs();
                });
            }
        }
    }

    @Override
    public void onDetach() {
        mTileManager.clearJobs();
    }
}
