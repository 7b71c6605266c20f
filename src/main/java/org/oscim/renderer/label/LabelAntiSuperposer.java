/*
 * Keeps the text items registered for the current frame and fills a text bucket with those whose
 * anchor projects inside the viewport box, then runs the bucket's label task. A full pass
 * (sparseOutItems) sorts the items, clears the cluster-out flag on items that are not fading, and
 * then compares items pairwise so that any item overlapping a kept one is marked to cluster out.
 * animateOnly only refills the bucket and leaves the overlap flags unchanged. clean swaps in a new
 * bucket and empties the list, and every change to shared state is synchronized on shared().
 */
package org.oscim.renderer.label;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;

import org.oscim.core.MapPosition;
import org.oscim.core.MercatorProjection;
import org.oscim.core.Point;
import org.oscim.renderer.GLViewport;
import org.oscim.renderer.bucket.RenderBucket;
import org.oscim.renderer.bucket.TextBucket;
import org.oscim.renderer.bucket.TextItem;
import org.oscim.renderer.other.VTMTextItemWrapper;

public class LabelAntiSuperposer extends AbstractLabelAntiSuperposer {

    /**
     * Updated from the viewport on each sparse-out pass, together with scale.
     */
    private float bearing = -361;

    private double scale = 0d;

    private TextBucket bucket = new TextBucket();

    /**
     * Only items that have a parent are added, and they stay here until clean is called.
     */
    private final LinkedList<TextItem> items = new LinkedList<>();

    public LabelAntiSuperposer() {
        // Registers this object as the base class's Instance when it is constructed.
        Instance = this;
    }

    @Override
    public void animateOnly(GLViewport viewport) {
        synchronized (shared()) {
            Iterator<TextItem> iterator = items.iterator();
            TextItem curItem;
            while (iterator.hasNext()) {
                curItem = iterator.next();
                // Projection needs the parent's geo point, so items without one are skipped.
                if (curItem != null && curItem.getParent() != null && curItem.getParent().p != null) {
                    Point point = MercatorProjection.project(curItem.getParent().p, null);
                    // This pass passes 0 as the second getBBox argument, while sparseOutItems
                    // passes 20.
                    if (viewport.getBBox(null, 0).contains(point)) {
                        bucket.addTextInternal(curItem);
                    }
                }
            }

            bucket.runLabelTask();
        }
    }


    @Override
    public void clean() {
        synchronized (shared()) {
            // Because the bucket is replaced instead of emptied, nothing added before clean
            // reaches the next frame's bucket.
            bucket = new TextBucket();
            items.clear();
        }
    }

    @Override
    public RenderBucket getCurrentBucket() {
        return bucket;
    }

    @Override
    public void registerLabel(TextItem item) {
        synchronized (shared()) {
            if (item.getParent() != null) {
                items.add(item);
            }
        }
    }

    @Override
    public void sparseOutItems(GLViewport viewport) {
        synchronized (shared()) {
            MapPosition pos = viewport.pos;
            bearing = pos.bearing;
            scale = pos.scale;

            // Sorting fixes the order of the overlap pass, so an item earlier in the order keeps
            // its place over later items that overlap it.
            Collections.sort(items);

            Iterator<TextItem> iterator = items.iterator();

            TextItem curItem;

            Point point = new Point();
            while (iterator.hasNext()) {
                curItem = iterator.next();
                if (curItem != null && curItem.getParent() != null && curItem.getParent().p != null) {
                    MercatorProjection.project(curItem.getParent().p, point);
                    if (viewport.getBBox(null, 20).contains(point)) {
                        bucket.addTextInternal(curItem);
                    }
                    // Only items that are not fading have the flag reset, so a fade already in
                    // progress is not reversed by this pass.
                    if (curItem.currentFadeMode() != VTMTextItemWrapper.TEXT_ITEM_FADE_MODE.FADE_OUT && curItem.currentFadeMode() != VTMTextItemWrapper.TEXT_ITEM_FADE_MODE.FADE_IN) {
                        curItem.setShouldClusterOut(false);
                    }
                }
            }

            // For example, if A sorts before B and their boxes overlap within 20, A marks B. B is
            // then skipped as an outer item, so only A stays.
            for (TextItem itemOuter : items) {
                if (itemOuter != null && itemOuter.text != null && itemOuter.allowFading() && !itemOuter.shouldClusterOut() && itemOuter.currentFadeMode() != VTMTextItemWrapper.TEXT_ITEM_FADE_MODE.FADE_OUT) {
                    // The label box is computed from the width and font height before bboxOverlaps
                    // compares boxes.
                    itemOuter.placeLabelFrom(itemOuter.width, itemOuter.text.fontHeight);
                    Iterator<TextItem> iteratorSolveSuper = items.iterator();
                    while (iteratorSolveSuper.hasNext()) {
                        TextItem curItemSolveSuper = iteratorSolveSuper.next();
                        if (curItemSolveSuper != null && curItemSolveSuper.text != null && !curItemSolveSuper.equals(itemOuter) && itemOuter.allowFading()) {
                            curItemSolveSuper.placeLabelFrom(curItemSolveSuper.width, curItemSolveSuper.text.fontHeight);
                            // Only the inner item is marked, so the outer item keeps its place.
                            if (itemOuter.bboxOverlaps(curItemSolveSuper, 20)) {
                                curItemSolveSuper.setShouldClusterOut(true);
                            }
                        }
                    }
                }
            }

            // Runs once the bucket holds every item inside the expanded box.
            bucket.runLabelTask();
        }
    }
}
