// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.layers.tile;

import org.oscim.core.MapElement;
import org.oscim.tiling.ITileDataSink;
import org.oscim.tiling.QueryResult;

/**
 * Loads one tile at a time, on a worker thread, for a tile layer. loadTile runs with mTile set;
 * the loader (or its data source) must end with completed(result).
 */
public abstract class TileLoader implements ITileDataSink {
    protected final TileManager mTileManager;
    protected MapTile mTile;
    private volatile boolean mBusy;

    public TileLoader(TileManager tileManager) {
        mTileManager = tileManager;
    }

    protected abstract boolean loadTile(MapTile tile);

    /** True when the current tile's load was called off. */
    public boolean isCanceled() {
        MapTile t = mTile;
        return t == null || t.state(MapTile.State.CANCEL);
    }

    @Override
    public void completed(QueryResult result) {
        finish(result);
    }

    private void finish(QueryResult result) {
        MapTile t = mTile;
        mTile = null;
        if (t != null)
            mTileManager.jobCompleted(t, result == QueryResult.SUCCESS);
    }

    @Override
    public void process(MapElement element, MapElement original) {
    }

    public void cancel() {
    }

    public void dispose() {
    }

    boolean isBusy() {
        return mBusy;
    }

    void setBusy(boolean busy) {
        mBusy = busy;
    }

    /** Runs one job; a load that neither completed nor succeeded is completed as failed. */
    void run(MapTile tile) {
        mTile = tile;
        boolean ok = false;
        try {
            ok = loadTile(tile);
        } catch (RuntimeException e) {
            ok = false;
        } finally {
            if (mTile == tile)
                finish(ok ? QueryResult.SUCCESS : QueryResult.FAILED);
        }
    }
}
