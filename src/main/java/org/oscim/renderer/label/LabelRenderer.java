/*
 * Draws map labels from the bucket held by the shared anti-superposer. update chooses between a
 * full overlap pass and a plain refill, and render draws the texture buckets and then clears the
 * superposer. The firstRun flag forces a full pass. Both methods are synchronized.
 */
package org.oscim.renderer.label;

import org.oscim.core.MapPosition;
import org.oscim.renderer.BucketRenderer;
import org.oscim.renderer.GLState;
import org.oscim.renderer.GLViewport;
import org.oscim.renderer.bucket.RenderBucket;
import org.oscim.renderer.bucket.TextureBucket;

public class LabelRenderer extends BucketRenderer {
    private final MapPosition lastPosition = new MapPosition();

    private boolean firstRun = true;

    @Override
    public synchronized void render(GLViewport viewport) {
        GLState.test(false, false);

        // Ratio of the current scale to the scale captured in update. For example, zooming in 2x
        // since update gives 2.
        float div = (float) (viewport.pos.scale / mMapPosition.scale);

        setMatrix(viewport, false);

        RenderBucket curr = buckets.get();
        while (curr != null) {
            // Each draw call returns the next bucket in the chain, or null when the chain is done.
            curr = TextureBucket.Renderer.draw(curr, viewport, rendererProperties, div);
        }

        // Clearing after each draw means labels must be registered again before the next update.
        AbstractLabelAntiSuperposer.shared().clean();
    }

    public void setToFirstRun() {
        firstRun = true;
    }

    @Override
    public synchronized void update(GLViewport viewport) {
        mMapPosition.copy(viewport.pos);

        mInitialized = true;

        // When the viewport has not changed, the existing items are refilled without a new overlap
        // pass.
        if (!viewport.changed() && !firstRun) {
            AbstractLabelAntiSuperposer.shared().animateOnly(viewport);
            buckets.set(AbstractLabelAntiSuperposer.shared().getCurrentBucket());
            compile();
            setReady(true);
            return;
        }

        MapPosition one = new MapPosition();
        viewport.getMapPosition(one);
        // A pure pan, with the same bearing and scale, also skips the overlap pass.
        if (lastPosition.getBearing() == one.getBearing() && lastPosition.scale == one.scale && !firstRun) {
            AbstractLabelAntiSuperposer.shared().animateOnly(viewport);
            buckets.set(AbstractLabelAntiSuperposer.shared().getCurrentBucket());
            compile();
            setReady(true);
            return;
        }

        // The position is recorded before the pass so that the next update compares against it.
        viewport.getMapPosition(lastPosition);
        AbstractLabelAntiSuperposer.shared().sparseOutItems(viewport);
        buckets.set(AbstractLabelAntiSuperposer.shared().getCurrentBucket());
        compile();
        setReady(true);
        // Cleared only after a full pass has run.
        firstRun = false;
    }
}
