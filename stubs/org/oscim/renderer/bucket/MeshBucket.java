// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.renderer.bucket;

import org.oscim.core.MapElement;
import org.oscim.theme.styles.AreaStyle;

public class MeshBucket extends RenderBucket {
    public AreaStyle area;

    public MeshBucket(int level) {
        super(level);
    }

    public void addMesh(MapElement element) {
        addGeometry(element);
    }
}
