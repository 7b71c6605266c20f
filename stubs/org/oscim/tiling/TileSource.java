// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.tiling;

/** A source of tiles for a zoom range. */
public abstract class TileSource {

    public static class OpenResult {
        public static final OpenResult SUCCESS = new OpenResult();
        private final String mErrorMessage;

        private OpenResult() {
            mErrorMessage = null;
        }

        public OpenResult(String errorMessage) {
            mErrorMessage = errorMessage;
        }

        public boolean isSuccess() {
            return mErrorMessage == null;
        }

        public String getErrorMessage() {
            return mErrorMessage;
        }
    }

    protected final int mZoomMin;
    protected final int mZoomMax;
    public ITileCache tileCache;

    protected TileSource() {
        this(0, 22);
    }

    protected TileSource(int zoomMin, int zoomMax) {
        mZoomMin = zoomMin;
        mZoomMax = zoomMax;
    }

    public abstract OpenResult open();

    public abstract void close();

    public abstract ITileDataSource getDataSource();

    public int getZoomLevelMin() {
        return mZoomMin;
    }

    public int getZoomLevelMax() {
        return mZoomMax;
    }

    /** Sets the cache (through setTileCache, which a source may refuse). */
    public void setCache(ITileCache cache) {
        setTileCache(cache);
    }

    public void setTileCache(ITileCache cache) {
        tileCache = cache;
    }
}
