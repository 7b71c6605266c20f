// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.renderer.bucket;

import org.oscim.core.MapElement;
import org.oscim.theme.styles.AreaStyle;

public class PolygonBucket extends RenderBucket {
    public AreaStyle area;

    public PolygonBucket(int level) {
        super(level);
    }

    public void addPolygon(MapElement element) {
        addGeometry(element);
    }
}
