// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.tiling.source;

import org.oscim.core.Tile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Fetches tiles over HTTP for a UrlTileSource. */
public interface HttpEngine {
    InputStream read() throws IOException;

    void sendRequest(Tile tile) throws IOException;

    void close();

    /** Writes the last response to the cache stream. */
    void setCache(OutputStream os);

    /** Ends the request; returns success. */
    boolean requestCompleted(boolean success);

    interface Factory {
        HttpEngine create(UrlTileSource tileSource);
    }
}
