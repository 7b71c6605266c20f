/*
 * Provides a map layer that draws labels by installing a new LabelRenderer as the layer's
 * renderer.
 */
package org.oscim.layers;

import org.oscim.map.Map;
import org.oscim.renderer.label.LabelAntiSuperposer;
import org.oscim.renderer.label.LabelRenderer;

public class GlobalLabelLayer extends Layer {

    public GlobalLabelLayer(Map map) {
        super(map);
        new LabelAntiSuperposer();
        mRenderer = new LabelRenderer();
    }

}
