// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.renderer;

import org.oscim.core.MapPosition;
import org.oscim.renderer.bucket.RenderBuckets;

/** A renderer holding render buckets and the camera they were made for. */
public class BucketRenderer extends LayerRenderer {
    public final RenderBuckets buckets = new RenderBuckets();
    protected final MapPosition mMapPosition = new MapPosition();
    protected boolean mInitialized;

    /** GL matrices are not set here (no GL). */
    protected void setMatrix(GLViewport viewport, boolean project) {
    }

    /** Readies the buckets; nothing is uploaded (no GL). */
    protected void compile() {
        buckets.prepare();
    }
}
