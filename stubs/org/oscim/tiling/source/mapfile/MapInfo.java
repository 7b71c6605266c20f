// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.tiling.source.mapfile;

import org.oscim.core.BoundingBox;
import org.oscim.core.GeoPoint;

/** What a map file's header says: its area and the center of that area. */
public class MapInfo {
    public final BoundingBox boundingBox;
    public final GeoPoint mapCenter;

    public MapInfo(BoundingBox boundingBox) {
        this.boundingBox = boundingBox;
        this.mapCenter = boundingBox.getCenterPoint();
    }
}
