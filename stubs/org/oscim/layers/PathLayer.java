// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.layers;

import org.oscim.core.GeoPoint;
import org.oscim.map.Map;
import org.oscim.renderer.BucketRenderer;
import org.oscim.theme.styles.LineStyle;

import java.util.ArrayList;
import java.util.List;

/** A line through points, in a line style (kept, not drawn, here). */
public class PathLayer extends Layer {
    protected final List<GeoPoint> mPoints = new ArrayList<>();
    protected LineStyle mLineStyle;

    public PathLayer(Map map, LineStyle style) {
        super(map);
        mLineStyle = style;
        mRenderer = new BucketRenderer();
    }

    public void addPoint(GeoPoint point) {
        synchronized (mPoints) {
            mPoints.add(point);
        }
        updatePoints();
    }

    public void setStyle(LineStyle style) {
        mLineStyle = style;
    }

    /** Asks for a frame with the current points. */
    public void updatePoints() {
        mMap.render();
    }
}
