// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.renderer.bucket;

import org.oscim.core.MapElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A bucket of geometry for one render level; buckets form a list through next. No vertices are
 * uploaded: each added geometry is kept as a copy of its points (tile pixels) and ring index.
 */
public abstract class RenderBucket {
    public RenderBucket next;
    public final int level;
    /** The added geometries: points (x,y pairs) and their ring index. */
    public final List<float[]> points = new ArrayList<>();
    public final List<int[]> indices = new ArrayList<>();

    protected RenderBucket(int level) {
        this.level = level;
    }

    protected void addGeometry(MapElement e) {
        points.add(Arrays.copyOf(e.points, e.pointNextPos));
        indices.add(Arrays.copyOf(e.index, e.index.length));
    }
}
