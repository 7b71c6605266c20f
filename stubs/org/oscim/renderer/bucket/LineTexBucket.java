// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.renderer.bucket;

/** A line with a texture or stipple. */
public class LineTexBucket extends LineBucket {
    public LineTexBucket(int level) {
        super(level);
    }
}
