// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.tiling.source;

import org.oscim.core.Tile;
import org.oscim.layers.tile.MapTile;
import org.oscim.tiling.ITileDataSink;
import org.oscim.tiling.ITileDataSource;
import org.oscim.tiling.QueryResult;
import org.oscim.tiling.TileSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Tiles fetched from URLs (base URL + a path template with {X}, {Y}, {Z}) through an HttpEngine.
 * A tile found in the tile cache is not fetched; a fetched tile is written to the cache. The tile
 * data is not decoded (nothing is drawn): a query succeeds when data was had, with no elements.
 */
public abstract class UrlTileSource extends TileSource {
    private final String mUrl;
    private final String mPathTemplate;
    private final Map<String, String> mRequestHeaders = new HashMap<>();
    private HttpEngine.Factory mHttpFactory;

    protected UrlTileSource(String url, String pathTemplate, int zoomMin, int zoomMax) {
        super(zoomMin, zoomMax);
        mUrl = url;
        mPathTemplate = pathTemplate;
    }

    public void setHttpEngine(HttpEngine.Factory factory) {
        mHttpFactory = factory;
    }

    public Map<String, String> getRequestHeader() {
        return Collections.unmodifiableMap(mRequestHeaders);
    }

    public String getTileUrl(Tile tile) {
        return mUrl + mPathTemplate.replace("{X}", String.valueOf(tile.tileX))
                .replace("{Y}", String.valueOf(tile.tileY))
                .replace("{Z}", String.valueOf(tile.zoomLevel));
    }

    @Override
    public OpenResult open() {
        return OpenResult.SUCCESS;
    }

    @Override
    public void close() {
    }

    @Override
    public ITileDataSource getDataSource() {
        if (mHttpFactory == null)
            throw new IllegalStateException("no HttpEngine set");
        return new UrlTileDataSource(this, mHttpFactory.create(this));
    }

    static class UrlTileDataSource implements ITileDataSource {
        private final UrlTileSource mSource;
        private final HttpEngine mEngine;

        UrlTileDataSource(UrlTileSource source, HttpEngine engine) {
            mSource = source;
            mEngine = engine;
        }

        @Override
        public void query(MapTile tile, ITileDataSink sink) {
            if (mSource.tileCache != null && mSource.tileCache.getTile(tile) != null) {
                sink.completed(QueryResult.SUCCESS);
                return;
            }
            boolean ok = false;
            try {
                mEngine.sendRequest(tile);
                InputStream is = mEngine.read();
                if (is != null) {
                    byte[] buf = new byte[8192];
                    int total = 0;
                    for (int n; (n = is.read(buf)) > 0; )
                        total += n;
                    ok = total > 0;
                }
                if (ok && mSource.tileCache != null) {
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    mEngine.setCache(os);
                    if (os.size() > 0)
                        mSource.tileCache.saveTile(tile, os.toByteArray());
                }
            } catch (IOException e) {
                ok = false;
            } finally {
                ok = mEngine.requestCompleted(ok);
            }
            sink.completed(ok ? QueryResult.SUCCESS : QueryResult.FAILED);
        }

        @Override
        public void dispose() {
            mEngine.close();
        }

        @Override
        public void cancel() {
            mEngine.close();
        }
    }
}
