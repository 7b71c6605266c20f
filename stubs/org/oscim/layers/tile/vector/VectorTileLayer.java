// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.layers.tile.vector;

import org.oscim.core.MapElement;
import org.oscim.layers.tile.MapTile;
import org.oscim.layers.tile.TileLayer;
import org.oscim.layers.tile.TileLoader;
import org.oscim.layers.tile.TileManager;
import org.oscim.layers.tile.VectorTileRenderer;
import org.oscim.map.Map;
import org.oscim.renderer.bucket.RenderBuckets;
import org.oscim.theme.IRenderTheme;
import org.oscim.tiling.ITileDataSource;
import org.oscim.tiling.QueryResult;
import org.oscim.tiling.TileSource;

/**
 * A layer of vector tiles from a tile source, styled by a render theme. Its loaders query the
 * source's data source for each tile and keep the elements' geometry in the tile's buckets.
 */
public class VectorTileLayer extends TileLayer {
    protected TileSource mTileSource;
    protected IRenderTheme mTheme;

    public VectorTileLayer(Map map, TileSource tileSource) {
        super(map, new TileManager(map, 100), new VectorTileRenderer());
        initLoader(getNumLoaders());
        setTileSource(tileSource);
    }

    /** Opens the source and hands its data source to the loaders; false if it does not open. */
    public boolean setTileSource(TileSource tileSource) {
        pauseLoaders(true);
        mTileManager.clearJobs();
        if (mTileSource != null) {
            mTileSource.close();
            mTileSource = null;
        }
        TileSource.OpenResult r = tileSource.open();
        if (!r.isSuccess()) {
            resumeLoaders();
            return false;
        }
        mTileSource = tileSource;
        mTileManager.setZoomLevel(tileSource.getZoomLevelMin(), tileSource.getZoomLevelMax());
        for (TileLoader l : mTileLoader)
            ((Loader) l).mDataSource = null;
        resumeLoaders();
        return true;
    }

    public TileSource getTileSource() {
        return mTileSource;
    }

    public void setRenderTheme(IRenderTheme theme) {
        mTheme = theme;
        mTileManager.init();
        mMap.updateMap(true);
    }

    @Override
    public VectorTileRenderer tileRenderer() {
        return (VectorTileRenderer) mRenderer;
    }

    @Override
    protected TileLoader createLoader() {
        return new Loader(this);
    }

    static class Loader extends TileLoader {
        private final VectorTileLayer mLayer;
        ITileDataSource mDataSource;
        private RenderBuckets mBuckets;

        Loader(VectorTileLayer layer) {
            super(layer.getManager());
            mLayer = layer;
        }

        @Override
        protected boolean loadTile(MapTile tile) {
            TileSource source = mLayer.mTileSource;
            if (source == null)
                return false;
            if (mDataSource == null)
                mDataSource = source.getDataSource();
            mBuckets = new RenderBuckets();
            tile.data = mBuckets;
            mDataSource.query(tile, this);
            return true;
        }

        @Override
        public void process(MapElement element, MapElement original) {
            if (isCanceled() || !mTile.state(MapTile.State.LOADING))
                return;
            if (element.isPoly())
                mBuckets.getPolygonBucket(element.layer).addPolygon(element);
            else if (element.getNumPoints() > 1)
                mBuckets.getLineBucket(element.layer).addLine(element);
        }

        @Override
        public void completed(QueryResult result) {
            if (mBuckets != null)
                mBuckets.prepare();
            super.completed(result);
        }

        @Override
        public void cancel() {
            if (mDataSource != null)
                mDataSource.cancel();
        }

        @Override
        public void dispose() {
            if (mDataSource != null)
                mDataSource.dispose();
        }
    }
}
