// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.layers.vector.local;

import org.oscim.core.Point;
import org.oscim.layers.tile.VectorTileRenderer;
import org.oscim.renderer.GLViewport;
import org.oscim.renderer.bucket.TextItem;
import org.oscim.renderer.label.AbstractLabelAntiSuperposer;
import org.oscim.renderer.other.VTMTextItemWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Text labels of a local vector tile layer. On every update of the layer's renderer each label
 * becomes a TextItem at its point's view position and is registered with the shared label placer,
 * while enabled.
 */
public class SimpleTextItemLayer implements VectorTileRenderer.MapUpdateListener {
    private final List<VTMTextItemWrapper> mTexts = new ArrayList<>();
    private volatile boolean mEnabled = true;

    public SimpleTextItemLayer() {
    }

    public synchronized void addText(VTMTextItemWrapper text) {
        mTexts.add(text);
    }

    public synchronized void clear() {
        mTexts.clear();
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    @Override
    public void onMapUpdate(GLViewport viewport, float heightOffset) {
        AbstractLabelAntiSuperposer placer = AbstractLabelAntiSuperposer.shared();
        if (!mEnabled || placer == null) return;
        List<VTMTextItemWrapper> texts;
        synchronized (this) {
            texts = new ArrayList<>(mTexts);
        }
        android.graphics.Paint paint = new android.graphics.Paint();
        for (VTMTextItemWrapper w : texts) {
            if (w.p == null || w.text == null) continue;
            Point p = new Point();
            viewport.toScreenPoint(w.p, heightOffset, p);
            if (w.style != null)
                paint.setTextSize(w.style.fontSize);
            TextItem ti = new TextItem(w, (float) p.x, (float) p.y, paint.measureText(w.text));
            w.item = ti;
            placer.registerLabel(ti);
        }
    }
}
