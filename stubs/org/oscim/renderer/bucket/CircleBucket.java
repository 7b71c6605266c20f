// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.renderer.bucket;

import org.oscim.core.MapElement;
import org.oscim.theme.styles.CircleStyle;

public class CircleBucket extends RenderBucket {
    public CircleStyle circle;

    public CircleBucket(int level) {
        super(level);
    }

    public void addCircle(MapElement element) {
        addGeometry(element);
    }
}
