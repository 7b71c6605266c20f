// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.layers.marker;

/** Holder of the item gesture listener interface (the layer itself is not used here). */
public final class ItemizedLayer {
    private ItemizedLayer() {
    }

    /** Told of taps and long presses on items; index is the item's position among the hits. */
    public interface OnItemGestureListener<T> {
        boolean onItemSingleTapUp(int index, T item);

        boolean onItemLongPress(int index, T item);
    }
}
