// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.layers;

import org.oscim.map.Map;

import java.util.ArrayList;

/** A layer made of other layers, which take part in frames and gestures with the group. */
public class GroupLayer extends Layer {
    public final ArrayList<Layer> layers = new ArrayList<>();

    public GroupLayer(Map map) {
        super(map);
    }

    @Override
    public void onDetach() {
        for (Layer l : new ArrayList<>(layers))
            l.onDetach();
    }
}
