// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.renderer.bucket;

import org.oscim.renderer.other.VTMTextItemWrapper;
import org.oscim.renderer.other.VTMTextItemWrapper.TEXT_ITEM_FADE_MODE;

import java.util.ArrayList;
import java.util.List;

/** The labels of a frame. runLabelTask advances each label's fade by one step. */
public class TextBucket extends TextureBucket {
    static final float FADE_STEP = 0.1f;

    public final List<TextItem> labels = new ArrayList<>();

    public TextBucket() {
        super(0);
    }

    public synchronized void addTextInternal(TextItem item) {
        labels.add(item);
    }

    /**
     * Labels that may not fade are shown. The others fade out while marked to cluster out and
     * fade in otherwise, one step per call; the mode is VISIBLE / HIDDEN once done.
     */
    public synchronized void runLabelTask() {
        for (TextItem ti : labels) {
            VTMTextItemWrapper w = ti.getParent();
            if (w == null) continue;
            if (!w.allowFading) {
                w.alpha = 1;
                w.fadeMode = TEXT_ITEM_FADE_MODE.VISIBLE;
            } else if (w.shouldClusterOut) {
                w.alpha = Math.max(0, w.alpha - FADE_STEP);
                w.fadeMode = w.alpha == 0 ? TEXT_ITEM_FADE_MODE.HIDDEN : TEXT_ITEM_FADE_MODE.FADE_OUT;
            } else {
                w.alpha = Math.min(1, w.alpha + FADE_STEP);
                w.fadeMode = w.alpha == 1 ? TEXT_ITEM_FADE_MODE.VISIBLE : TEXT_ITEM_FADE_MODE.FADE_IN;
            }
        }
    }
}
