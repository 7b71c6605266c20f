package org.oscim.layers.markercluster;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;

import javax.annotation.Nullable;

import org.oscim.core.Box;
import org.oscim.core.Point;
import org.oscim.event.Gesture;
import org.oscim.event.GestureListener;
import org.oscim.event.MotionEvent;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.map.Map;
import org.oscim.map.Viewport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Layer over a list of clustered marker items. Taps, long presses and move ends go to a listener,
 * and at most one non-favorite item at a time is kept out of clusters as the active item.
 */
public class ClusteredItemizedLayer<Item extends ClusteredMarkerItem> extends ClusteredMarkerLayer<Item> implements GestureListener {

    static final Logger logger = LoggerFactory.getLogger(ClusteredItemizedLayer.class);

    /**
     * List of {@link ClusteredMarkerItem} objects.
     */
    protected final List<Item> mItemList;
    protected final Point mTmpPoint = new Point();
    protected OnItemGestureListener<Item> mOnItemGestureListener;
    /**
     * size() never reports more than this, so populate() hands at most this many items to the
     * renderer. The default sets no cap.
     */
    protected int mDrawnItemsLimit = Integer.MAX_VALUE;
    protected ClusteredMarkerRendererFactory<Item> mRenderFactory;
    /**
     * Item last made active by setAvoidClusterOnInteraction; null when none is active.
     */
    private Item activeItem = null;

    public ClusteredItemizedLayer(Map map, MarkerSymbol defaultMarker) {
        this(map, defaultMarker, new ClusteredMarkerRenderer.ClusterStyle(0xFF000000, 0xFFFFFFFF));
    }

    public ClusteredItemizedLayer(Map map, MarkerSymbol defaultMarker, ClusteredMarkerRenderer.ClusterStyle style) {
        this(map, new ArrayList<Item>(), defaultMarker, style, null);
    }

    public ClusteredItemizedLayer(Map map, List<Item> list, MarkerSymbol defaultMarker,
                                  OnItemGestureListener<Item> listener) {
        this(map, list, defaultMarker, new ClusteredMarkerRenderer.ClusterStyle(0xFF000000, 0xFFFFFFFF), listener);
    }

    public ClusteredItemizedLayer(Map map, List<Item> list, MarkerSymbol defaultMarker,
                                  @Nullable ClusteredMarkerRenderer.ClusterStyle clusterStyle,
                                  OnItemGestureListener<Item> listener) {
        super(map, defaultMarker, clusterStyle);
        mItemList = list;
        mOnItemGestureListener = listener;
        populate();
    }

    public ClusteredItemizedLayer(Map map, List<Item> list, ClusteredMarkerRendererFactory<Item> markerRendererFactory,
                                  OnItemGestureListener<Item> listener) {
        super(map, markerRendererFactory);
        this.mItemList = list;
        this.mOnItemGestureListener = listener;
        this.mRenderFactory = markerRendererFactory;
        populate();
    }

    /**
     * Picks one item for a gesture. Among markers whose symbol contains the touch, the one lowest
     * on screen (largest y) wins. If none is hit, the visible item nearest the touch wins, but
     * only within 50 px. Returns true only when the task consumed the item; the renderer is then
     * updated and the map redrawn.
     */
    protected boolean activateSelectedItems(MotionEvent e, ActiveItem<Item> task) {
        int size = mItemList.size();
        if (size == 0)
            return false;

        // Position of the touch relative to the map center
        int centerX = (int) e.getX() - mMap.getWidth() / 2;
        // These offsets are subtracted from the projected item points below, so both must measure
        // from the map centre.
        int centerY = (int) e.getY() - mMap.getHeight() / 2;

        Viewport viewport = mMap.viewport();
        Item insideItem = null;

        // convert to mercator for efficiency
        Box box = viewport.getBBox(null, 128);
        box.map2mercator();
        box.scale(1E6);

        // Squared pixel distance: 2500 = 50 * 50, so an item 30 px right and 40 px down (900 +
        // 1600 = 2500) still counts.
        double closestOriginPoint = 2500;
        // When several symbols contain the touch, the one with the larger screen y, drawn lower,
        // wins.
        double closestMaxYPoint = -Double.MAX_VALUE; // Keep track of the marker with the highest Y coordinate as well
        Item closestItem = null;

        // For all items in the overlay
        for (int i = 0; i < size; i++) {
            Item item = mItemList.get(i);
            // Skip items that are missing, outside the visible bounding box or not visible
            if (item == null || item.getPoint() == null
                    || !box.contains(item.getPoint().longitudeE6, item.getPoint().latitudeE6)
                    || item.isHidden() || item.invisibleByFade()) {
                continue;
            }

            // Convert to screen point
            viewport.toScreenPoint(item.getPoint(), mRenderer.rendererProperties.heightOffset, mTmpPoint);
            float xSnap = (float) (mTmpPoint.x - centerX);
            float ySnap = (float) (mTmpPoint.y - centerY);

            // Find the marker to snap to
            MarkerSymbol markerSymbol = item.getMarker() != null ? item.getMarker() : mMarkerRenderer.mDefaultMarker;
            // Test if marker is clickable - has priority
            if (markerSymbol.isInside(xSnap, ySnap) && mTmpPoint.y > closestMaxYPoint) {
                closestMaxYPoint = mTmpPoint.y;
                insideItem = item;
            }
            // Track the marker closest to the origin as long as no marker was hit by isInside()
            if (insideItem == null) {
                double originDistance = xSnap * xSnap + ySnap * ySnap;
                if (originDistance <= closestOriginPoint) {
                    closestOriginPoint = originDistance;
                    closestItem = item;
                }
            }
        }

        if (insideItem == null)
            insideItem = closestItem;

        if (insideItem != null && task.run(insideItem)) {
            mMarkerRenderer.update();
            mMap.render();
            return true;
        }
        return false;
    }

    /**
     * populate() runs in finally, so the renderer is refreshed even if add throws. The list is
     * changed under the lock; populate runs outside it.
     */
    public boolean addItem(Item item) {
        try {
            synchronized (this) {
                return mItemList.add(item);
            }
        } finally {
            populate();
        }
    }

    /**
     * Add all items to the {@link ClusteredItemizedLayer}.
     *
     * @param items the collection of {@link ClusteredMarkerItem} objects to add.
     * @return true (see {@link Collection#add})
     */
    public boolean addItems(Collection<Item> items) {
        try {
            synchronized (this) {
                return mItemList.addAll(items);
            }
        } finally {
            populate();
        }
    }

    public boolean contains(Item item) {
        return mItemList.contains(item);
    }

    @Override
    protected Item createItem(int i) {
        return mItemList.get(i);
    }

    /**
     * @param uid id
     * @return Item with specified id
     */
    public Item getByUid(Object uid) {
        for (Item it : mItemList) {
            if (it.getUid() == uid || (uid != null && uid.equals(it.getUid())))
                return it;
        }
        return null;
    }

    public Item getItem(int position) {
        return createItem(position);
    }

    @Override
    public void onDetach() {
        // The active item is cleared without repopulating, because the layer is being detached.
        // This must run before super.onDetach().
        unsetActiveState(false);

        super.onDetach();
    }

    @Override
    public boolean onGesture(Gesture g, MotionEvent e) {
        // Every gesture type goes through the same selection; only the action applied to the
        // chosen item differs.
        if (g instanceof Gesture.Tap) {
            return activateSelectedItems(e, tapAction);

        } else if (g instanceof Gesture.LongPress) {
            return activateSelectedItems(e, longPressAction);

        } else if (g instanceof Gesture.MoveEnd) {
            return activateSelectedItems(e, hoverAction);
        }

        return false;
    }

    /**
     * Callers check for a non-null listener first. The listener is asked only while the layer is
     * enabled, and a handled press makes the item active.
     */
    protected boolean onLongPressHelper(Item item) {

        boolean wasActivated = false;

        if (isEnabled())
            wasActivated = mOnItemGestureListener.onItemLongPress(item);

        if (wasActivated)
            setAvoidClusterOnInteraction(item);

        return wasActivated;
    }

    /**
     * Same rule as the long-press helper, for single taps.
     */
    protected boolean onSingleTapUpHelper(Item item) {

        boolean wasActivated = false;

        if (isEnabled())
            wasActivated = mOnItemGestureListener.onItemSingleTapUp(item);

        if (wasActivated)
            setAvoidClusterOnInteraction(item);

        return wasActivated;
    }

    /**
     * Removes all {@link ClusteredMarkerItem} from the {@link ClusteredItemizedLayer}.
     */
    public void removeAllItems() {
        removeAllItems(true);
    }

    /**
     * With false, the list is emptied but populate() is skipped, so the renderer keeps the old
     * count until the next populate.
     */
    public void removeAllItems(boolean populate) {
        synchronized (this) {
            mItemList.clear();
        }
        if (populate)
            populate();
    }

    /**
     * As with addItem, populate() runs even if remove throws.
     */
    public boolean removeItem(Item item) {
        try {
            synchronized (this) {
                return mItemList.remove(item);
            }
        } finally {
            populate();
        }
    }

    /**
     * Notifies the renderer that the positions of the markers have changed.
     */
    public final void repopulate() {
        // Unlike populate(), the item count is not passed again; only moved positions are
        // signalled.
        mMarkerRenderer.notifyPositionsChanged();
    }

    /**
     * Helper method to be called once an item has been clicked/long pressed.
     * Makes the item the active one: it is kept out of clusters and shown, and the
     * previously active item may be clustered again. Favorite items are ignored.
     * unsetActiveState must be called once the active item is dismissed
     *
     * @param item item with attributes
     */
    public void setAvoidClusterOnInteraction(Item item) {
        // Favorites never become the active item and are left untouched.
        if (item.isFavorite()) {
            return;
        }

        // The previous item's flag is cleared first. setAvoidCluster(false) also resets its alpha
        // to 1 and its fade state to VISIBLE, so it fades from fully shown. If the same item is
        // passed again, it is cleared and then set back.
        if (activeItem != null) {
            activeItem.setAvoidCluster(false);
        }

        item.setAvoidCluster(true);
        item.setHidden(false);
        item.setFadeState(ClusteredMarkerItem.FadeState.VISIBLE);
        item.resetAlpha();
        activeItem = item;

        repopulate();
    }

    public void setOnItemGestureListener(OnItemGestureListener<Item> listener) {
        mOnItemGestureListener = listener;
    }

    /**
     * Unlike the other add and remove methods, this does not call populate(); the renderer sees
     * the new count on the next populate.
     */
    public synchronized void addItem(int location, Item item) {
        mItemList.add(location, item);
    }

    /**
     * @see java.util.List#remove(int)
     */
    public Item removeItem(int location) {
        try {
            synchronized (this) {
                return mItemList.remove(location);
            }
        } finally {
            populate();
        }
    }

    @Override
    public int size() {
        return Math.min(mItemList.size(), mDrawnItemsLimit);
    }

    @Override
    public void sort() {
        // Items are ordered by descending clusterPriority. Collections.sort is stable, so equal
        // priorities keep their insertion order.
        if (mItemList != null && mItemList.size() > 0) {
            try {
                synchronized (this) {
                    Collections.sort(mItemList);
                }
            } catch (ConcurrentModificationException ignore) {
            }
        }
    }

    /**
     * Helper method to be called once the active item has been dismissed - regardless of the cause.
     * Clears the active item's avoidCluster flag, resets it to null and repopulates
     * if an item was reset.
     */
    public final void unsetActiveState() {
        this.unsetActiveState(true);
    }

    /**
     * Helper method that carries out the actual unsetting of the item's active state.
     *
     * @param populateState whether to call repopulate() when a non-favorite active item was reset
     */
    public final void unsetActiveState(boolean populateState) {

        // Only the flag field is cleared: alpha and fade state stay as they are. For a favorite or
        // absent active item, nothing is repopulated. activeItem always ends up null.
        if (activeItem != null && !activeItem.isFavorite()) {
            activeItem.avoidCluster = false;
        } else {
            populateState = false;
        }
        activeItem = null;

        if (populateState) {
            this.repopulate();
        }
    }

    public void update() {
        mMarkerRenderer.update();
    }

    // Tap action
    private final ActiveItem<Item> tapAction = new ActiveItem<Item>() {
        @Override
        public boolean run(Item item) {
            if (mOnItemGestureListener != null) {
                return onSingleTapUpHelper(item);
            }
            return false;
        }

    };

    private final ActiveItem<Item> longPressAction = new ActiveItem<Item>() {
        @Override
        public boolean run(Item item) {
            if (mOnItemGestureListener != null) {
                return onLongPressHelper(item);
            }
            return false;
        }
    };

    private final ActiveItem<Item> hoverAction = new ActiveItem<Item>() {
        @Override
        public boolean run(Item item) {
            // Hover is not limited to an enabled layer and does not make the item active.
            return mOnItemGestureListener != null &&
                    mOnItemGestureListener.onItemHover(item);
        }
    };

    /**
     * Action applied to the item selected by a gesture; in Java 8 it can be a lambda.
     */
    public interface ActiveItem<Item> {

        /**
         * @param item item
         * @return true if item has been consumed
         */
        boolean run(Item item);
    }

    /**
     * Interface definition for a callback to be invoked when an item in this
     * layer has been touched.
     */
    public interface OnItemGestureListener<T> {
        /**
         * Method called when an item has been long pressed.
         *
         * @param item the item that was long pressed.
         * @return true if this gesture is handled, false if it should be passed
         * further.
         */
        boolean onItemLongPress(T item);

        /**
         * Method called when an item has been single - tapped.
         *
         * @param item the item that was single-tapped.
         * @return true if this gesture is handled, false if it should be passed
         * further.
         */
        boolean onItemSingleTapUp(T item);

        /**
         * Method called when an item is hovered.
         *
         * @param item the item that was hovered.
         * @return true if this gesture is handled, false if it should be passed
         * further.
         */
        boolean onItemHover(T item);
    }
}
