// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.renderer.bucket;

import org.oscim.renderer.other.VTMTextItemWrapper;
import org.oscim.theme.styles.TextStyle;

/**
 * A label for one frame: its anchor (x, y, view pixels relative to the view center), its width
 * and, after placeLabelFrom, its box (x1, y1, x2, y2). Fade state is kept on the parent wrapper,
 * which outlives the frame.
 */
public class TextItem implements Comparable<TextItem> {
    public TextStyle text;
    public String string;
    public float width;
    public float x, y;
    public float x1, y1, x2, y2;
    private final VTMTextItemWrapper parent;

    public TextItem(VTMTextItemWrapper parent, float x, float y, float width) {
        this.parent = parent;
        this.text = parent.style;
        this.string = parent.text;
        this.x = x;
        this.y = y;
        this.width = width;
        placeLabelFrom(width, text != null ? text.fontHeight : 0);
    }

    public VTMTextItemWrapper getParent() {
        return parent;
    }

    public VTMTextItemWrapper.TEXT_ITEM_FADE_MODE currentFadeMode() {
        return parent.fadeMode;
    }

    public void setShouldClusterOut(boolean clusterOut) {
        parent.shouldClusterOut = clusterOut;
    }

    public boolean shouldClusterOut() {
        return parent.shouldClusterOut;
    }

    public boolean allowFading() {
        return parent.allowFading;
    }

    /** Puts the box of a width x height label beside the anchor, on the parent's side. */
    public void placeLabelFrom(float w, float h) {
        switch (parent.labelPositioning) {
            case TOP:
                x1 = x - w / 2; x2 = x + w / 2; y1 = y - h; y2 = y;
                break;
            case LEFT:
                x1 = x - w; x2 = x; y1 = y - h / 2; y2 = y + h / 2;
                break;
            case RIGHT:
                x1 = x; x2 = x + w; y1 = y - h / 2; y2 = y + h / 2;
                break;
            case BOTTOM:
            default:
                x1 = x - w / 2; x2 = x + w / 2; y1 = y; y2 = y + h;
                break;
        }
    }

    /** True when the boxes, each grown by margin pixels, intersect. */
    public boolean bboxOverlaps(TextItem other, float margin) {
        return !(other.x1 - margin > x2 + margin || other.x2 + margin < x1 - margin
                || other.y1 - margin > y2 + margin || other.y2 + margin < y1 - margin);
    }

    /** The parents' order. */
    @Override
    public int compareTo(TextItem o) {
        return parent.compareTo(o.parent);
    }
}
