// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.layers.markercluster;

import org.oscim.core.Point;
import org.oscim.event.customevents.MarkerClusteringReady;
import org.oscim.layers.marker.LabeledMarkerInterface;
import org.oscim.layers.marker.MarkerSymbol;
import org.oscim.renderer.BucketRenderer;
import org.oscim.renderer.GLViewport;
import org.oscim.renderer.bucket.TextItem;
import org.oscim.renderer.label.AbstractLabelAntiSuperposer;
import org.oscim.renderer.other.VTMTextItemWrapper;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Clusters and fades the items of a ClusteredMarkerLayer (nothing is drawn). Each frame the items
 * are taken in priority order (the layer's sort()); hidden items are skipped. An item whose view
 * position lies within a marker size of an item already kept is clustered out (fades out), unless
 * it avoids clusters or clustering is off (no ClusterStyle); kept items fade in. Fading items move
 * one alpha step per frame and frames go on while any item fades. The title labels of kept
 * items go to the shared label placer. After each pass MarkerClusteringReady is fired.
 */
public class ClusteredMarkerRenderer<Item extends ClusteredMarkerItem> extends BucketRenderer {

    /** Colours of the cluster badge. */
    public static class ClusterStyle {
        public final int foreground;
        public final int background;

        public ClusterStyle(int foreground, int background) {
            this.foreground = foreground;
            this.background = background;
        }
    }

    /** Cluster distance when neither the item nor the layer has a marker symbol (pixels at scale 1). */
    static final float DEFAULT_CLUSTER_SIZE = 32;

    protected final ClusteredMarkerLayer<Item> mMarkerLayer;
    public final MarkerSymbol mDefaultMarker;
    protected final ClusterStyle mStyle;
    private int mCount;

    public ClusteredMarkerRenderer(ClusteredMarkerLayer<Item> markerLayer, MarkerSymbol defaultMarker, @Nullable ClusterStyle style) {
        mMarkerLayer = markerLayer;
        mDefaultMarker = defaultMarker;
        mStyle = style;
    }

    /** The layer now has size items. */
    public void populate(int size) {
        synchronized (this) {
            mCount = size;
        }
        mMarkerLayer.map().render();
    }

    public void notifyPositionsChanged() {
        mMarkerLayer.map().render();
    }

    public void update() {
        mMarkerLayer.map().render();
    }

    public void onDetach() {
        setReady(false);
    }

    private float clusterSize(Item item) {
        MarkerSymbol s = item.getMarker() != null ? item.getMarker() : mDefaultMarker;
        if (s != null && (s.getWidth() > 0 || s.getHeight() > 0))
            return Math.max(s.getWidth(), s.getHeight());
        return DEFAULT_CLUSTER_SIZE * org.oscim.backend.CanvasAdapter.getScale();
    }

    @Override
    public void update(GLViewport v) {
        mMarkerLayer.sort();
        int n;
        synchronized (this) {
            n = Math.min(mCount, mMarkerLayer.size());
        }
        List<Item> items = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            try {
                items.add(mMarkerLayer.createItem(i));
            } catch (IndexOutOfBoundsException e) {
                break;
            }
        }
        float height = rendererProperties.heightOffset;
        List<Point> kept = new ArrayList<>();
        boolean fading = false;
        AbstractLabelAntiSuperposer labels = AbstractLabelAntiSuperposer.shared();
        for (Item item : items) {
            if (item == null) continue;
            item.consumePointChanged();
            if (item.isHidden() || item.getPoint() == null) {
                item.copyFadeState();
                continue;
            }
            Point p = new Point();
            v.toScreenPoint(item.getPoint(), height, p);
            boolean clustered = false;
            if (mStyle != null && !item.avoidCluster) {
                float d = clusterSize(item);
                for (Point k : kept) {
                    if (Math.abs(k.x - p.x) < d && Math.abs(k.y - p.y) < d) {
                        clustered = true;
                        break;
                    }
                }
            }
            ClusteredMarkerItem.FadeState s = item.getFadeState();
            if (clustered) {
                if (s == ClusteredMarkerItem.FadeState.VISIBLE || s == ClusteredMarkerItem.FadeState.FADE_IN)
                    item.setFadeState(ClusteredMarkerItem.FadeState.FADE_OUT);
            } else {
                kept.add(p);
                if (s == ClusteredMarkerItem.FadeState.HIDDEN || s == ClusteredMarkerItem.FadeState.FADE_OUT)
                    item.setFadeState(ClusteredMarkerItem.FadeState.FADE_IN);
            }
            s = item.getFadeState();
            if (s == ClusteredMarkerItem.FadeState.FADE_IN)
                item.increaseAlpha();
            else if (s == ClusteredMarkerItem.FadeState.FADE_OUT)
                item.decreaseAlpha();
            fading |= item.fading();
            item.copyFadeState();

            if (!clustered && labels != null && item instanceof LabeledMarkerInterface) {
                VTMTextItemWrapper label = ((LabeledMarkerInterface) item).getLabel();
                if (label != null && label.text != null && label.p != null) {
                    Point lp = new Point();
                    v.toScreenPoint(label.p, height, lp);
                    TextItem ti = new TextItem(label, (float) lp.x, (float) lp.y, measure(label));
                    label.item = ti;
                    labels.registerLabel(ti);
                }
            }
        }
        setReady(true);
        mMarkerLayer.map().events.fire(new MarkerClusteringReady(), v.pos);
        if (fading)
            mMarkerLayer.map().render();
    }

    static float measure(VTMTextItemWrapper label) {
        android.graphics.Paint paint = new android.graphics.Paint();
        if (label.style != null)
            paint.setTextSize(label.style.fontSize);
        return paint.measureText(label.text);
    }
}
