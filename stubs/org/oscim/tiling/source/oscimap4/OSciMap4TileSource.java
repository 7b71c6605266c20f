// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.tiling.source.oscimap4;

import org.oscim.tiling.source.UrlTileSource;

/** OpenScienceMap vector tiles (the service's default address). */
public class OSciMap4TileSource extends UrlTileSource {
    public static final String DEFAULT_URL = "http://opensciencemap.org/tiles/vtm";

    public OSciMap4TileSource() {
        super(DEFAULT_URL, "/{Z}/{X}/{Y}.vtm", 0, 17);
    }
}
