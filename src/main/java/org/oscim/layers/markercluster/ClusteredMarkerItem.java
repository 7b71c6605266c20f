/*
 * Holds one marker's title, description, position, symbol and a fade state that the clustering
 * code drives. Alpha moves in steps of 0.05 toward 0 or 1, and reaching either end sets the state
 * to HIDDEN or VISIBLE. Setting avoidCluster overrides this: the fade getters then report VISIBLE
 * and most fade and alpha setters do nothing. A moved position is flagged once by setPoint and
 * reported once by consumePointChanged. Items compare by descending clusterPriority.
 */
package org.oscim.layers.markercluster;

import org.oscim.core.GeoPoint;
import org.oscim.layers.marker.MarkerSymbol;

/**
 * A class representing a marker on a map providing a title, description and geopoint.
 */
public abstract class ClusteredMarkerItem implements Comparable<ClusteredMarkerItem> {

    public final String title;
    public final String description;
    public final Object uid;
    public final boolean isDraggable;
    /**
     * Higher values sort first, because compareTo reverses the comparison.
     */
    public final int clusterPriority;
    /**
     * When true, getFadeState and getLastFadeState report VISIBLE, and copyFadeState,
     * decreaseAlpha, increaseAlpha, forceAlpha and setFadeState return without effect.
     */
    public boolean avoidCluster;
    /**
     * Opacity from 0 to 1, which increaseAlpha and decreaseAlpha change by 0.05 per call.
     */
    public float alpha;
    /**
     * The {@link MarkerSymbol} defining the marker's visual appearance.
     */
    protected MarkerSymbol mMarker;
    private GeoPoint point;
    private boolean favorite = false;
    private FadeState fadeState;
    /**
     * Snapshot of fadeState taken by copyFadeState.
     */
    private FadeState lastFadeState = FadeState.VISIBLE;
    /**
     * Set by setPoint and cleared by consumePointChanged.
     */
    private boolean pointChanged = false;

    /**
     * @param title       title
     * @param description description
     * @param point       point
     */
    public ClusteredMarkerItem(String title, String description, GeoPoint point) {
        this(title, description, point, false);
    }

    /**
     * @param title       title
     * @param description description
     * @param point       point
     * @param draggable   draggable
     */
    public ClusteredMarkerItem(String title, String description, GeoPoint point, boolean draggable) {
        this(null, title, description, point, draggable, false);
    }

    /**
     * @param uid          uid
     * @param title        title
     * @param description  description
     * @param point        point
     * @param draggable    draggable
     * @param avoidCluster avoidCluster
     */
    public ClusteredMarkerItem(Object uid, String title, String description, GeoPoint point, boolean draggable, boolean avoidCluster) {
        this(uid, title, description, point, draggable, avoidCluster, 0);
    }

    public ClusteredMarkerItem(Object uid,String title, String description, GeoPoint point, boolean draggable, boolean avoidCluster, int clusterPriority) {
        this.title = title;
        this.description = description;
        // An item that avoids clustering starts VISIBLE at alpha 1; any other item starts HIDDEN
        // at alpha 0 and must fade in.
        this.fadeState = avoidCluster ? FadeState.VISIBLE : FadeState.HIDDEN;
        this.point = point;
        this.uid = uid;
        this.isDraggable = draggable;
        this.avoidCluster = avoidCluster;
        this.clusterPriority = clusterPriority;
        this.alpha = avoidCluster ? 1.0f : 0;
    }

    @Override
    public int compareTo(ClusteredMarkerItem another) {
        // The arguments are swapped so that ascending order means descending priority: an item
        // with priority 5 sorts before one with priority 2.
        return Integer.compare(another.clusterPriority, this.clusterPriority);
    }

    /**
     * Reports whether setPoint was called since the previous call and clears the flag, so each
     * change is seen only once.
     */
    boolean consumePointChanged() {
        boolean result = pointChanged;
        pointChanged = false;
        return result;
    }

    public void copyFadeState() {
        if (avoidCluster) {
            return;
        }

        lastFadeState = fadeState;
    }

    public void decreaseAlpha() {
        if (avoidCluster) {
            return;
        }

        // From 1.0, about twenty calls bring alpha down. The 0.01 threshold absorbs float
        // rounding, snapping alpha to exactly 0 and marking the item HIDDEN.
        this.alpha -= 0.05f;
        if (this.alpha <= 0.01f) {
            this.alpha = 0;
            fadeState = FadeState.HIDDEN;
        }
    }

    public boolean fading() {
        // Only the two transitional states count, and an item that avoids clustering is never
        // fading.
        return (fadeState == FadeState.FADE_OUT || fadeState == FadeState.FADE_IN) && !avoidCluster;
    }

    public void forceAlpha() {
        if (avoidCluster) {
            return;
        }

        // Drops alpha to 0 without touching fadeState.
        this.alpha = 0;
    }

    public FadeState getFadeState() {
        if (avoidCluster) {
            return FadeState.VISIBLE;
        }

        return fadeState;
    }

    public FadeState getLastFadeState() {
        if (avoidCluster) {
            return FadeState.VISIBLE;
        }

        return lastFadeState;
    }

    public MarkerSymbol getMarker() {
        return mMarker;
    }

    /**
     * @return the {@link GeoPoint} of the marker.
     */
    public GeoPoint getPoint() {
        return point;
    }

    public String getSnippet() {
        return description;
    }

    public String getTitle() {
        return title;
    }

    public Object getUid() {
        return uid;
    }

    public void increaseAlpha() {
        if (avoidCluster) {
            return;
        }

        this.alpha += 0.05f;
        // This mirrors decreaseAlpha: the 0.99 threshold snaps alpha to exactly 1.0 and marks the
        // item VISIBLE.
        if (this.alpha >= 0.99f) {
            this.alpha = 1.0f;
            fadeState = FadeState.VISIBLE;
        }
    }

    public boolean invisibleByFade() {
        // An item is invisible when it is HIDDEN or its alpha is exactly 0, so a FADE_IN item
        // still at 0 also counts; activateSelectedItems skips such items.
        return ((fadeState == FadeState.HIDDEN) || (alpha == 0.0f)) && !avoidCluster;
    }

    public boolean isDraggable() {
        return isDraggable;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public abstract boolean isHidden();

    public abstract void setHidden(boolean hidden);

    /**
     * Unlike the other alpha methods, this ignores avoidCluster.
     */
    public void resetAlpha() {
        this.alpha = 1.0f;
    }

    public void setAvoidCluster(boolean state) {
        // Alpha and fade state are reset before the flag changes, so setFadeState applies only if
        // the item was not already avoiding clusters. Either way, clearing the flag leaves the
        // item at alpha 1 and VISIBLE.
        resetAlpha();
        setFadeState(FadeState.VISIBLE);

        avoidCluster = state;
    }

    public void setFadeState(FadeState fadeState) {
        if (avoidCluster) {
            return;
        }

        this.fadeState = fadeState;
    }

    public void setFavorite(boolean state) {
        this.favorite = state;
    }

    /**
     * Sets the visual appearance of the marker.
     *
     * @param marker the {@link MarkerSymbol} encapsulating the drawable markers.
     */
    public void setMarker(MarkerSymbol marker) {
        this.mMarker = marker;
    }

    /**
     * Update the marker's position.
     *
     * @param geoPoint the {@link GeoPoint} with the new latitude/longitude.
     */
    public void setPoint(GeoPoint geoPoint) {
        this.point = geoPoint;
        // Marks the move for consumePointChanged.
        this.pointChanged = true;
    }

    public enum FadeState {
        FADE_IN, FADE_OUT, VISIBLE, HIDDEN
    }
}
