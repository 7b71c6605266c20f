// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.renderer.bucket;

import org.oscim.core.MapElement;
import org.oscim.theme.styles.LineStyle;

public class LineBucket extends RenderBucket {
    public LineStyle line;
    public float scale = 1;
    protected int mMinExtent = Integer.MIN_VALUE;
    protected int mMaxExtent = Integer.MAX_VALUE;

    public LineBucket(int level) {
        super(level);
    }

    /** Line coordinates are limited to min..max (tile pixels). */
    public void setExtents(int min, int max) {
        mMinExtent = min;
        mMaxExtent = max;
    }

    public void addLine(MapElement element) {
        addGeometry(element);
        float[] copy = points.get(points.size() - 1);
        for (int i = 0; i < copy.length; i++)
            copy[i] = Math.max(mMinExtent, Math.min(mMaxExtent, copy[i]));
    }
}
