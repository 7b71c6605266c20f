// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.renderer.bucket;

import org.oscim.renderer.GLViewport;
import org.oscim.renderer.RendererProperties;

/** A bucket drawn from a texture (labels). */
public abstract class TextureBucket extends RenderBucket {

    protected TextureBucket(int level) {
        super(level);
    }

    public static final class Renderer {
        private Renderer() {
        }

        /** Draws one bucket and returns the next one; GL does not run here, so nothing is drawn. */
        public static RenderBucket draw(RenderBucket bucket, GLViewport viewport, RendererProperties properties, float scale) {
            return bucket.next;
        }
    }
}
