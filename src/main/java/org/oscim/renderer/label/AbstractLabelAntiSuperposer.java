/*
 * Declares the label-placement operations the renderer calls, with no bodies, and keeps one static
 * instance reachable through shared() so callers need no reference of their own.
 */
package org.oscim.renderer.label;

import org.oscim.renderer.GLViewport;
import org.oscim.renderer.bucket.RenderBucket;
import org.oscim.renderer.bucket.TextItem;

public abstract class AbstractLabelAntiSuperposer {
    /**
     * Set by the concrete subclass constructor; shared() returns whichever instance was
     * constructed last.
     */
    protected static AbstractLabelAntiSuperposer Instance;

    /**
     * Returns null until a subclass has assigned Instance, because static reference fields start
     * as null.
     */
    public static AbstractLabelAntiSuperposer shared() {
        return Instance;
    }

    public abstract void animateOnly(GLViewport viewport);

    public abstract void clean();

    public abstract RenderBucket getCurrentBucket();

    public abstract void registerLabel(TextItem item);

    public abstract void sparseOutItems(GLViewport viewport);
}
