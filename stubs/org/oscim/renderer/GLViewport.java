// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.renderer;

import org.oscim.core.MapPosition;
import org.oscim.map.Map;
import org.oscim.map.Viewport;

/** The camera as seen by one frame: a snapshot of the map's viewport. */
public class GLViewport extends Viewport {
    public final MapPosition pos;
    private final boolean mChanged;

    public GLViewport(Map map, Viewport source, MapPosition lastFrame) {
        super(map, new MapPosition());
        copyFrom(source);
        pos = mPos;
        mChanged = lastFrame.x != pos.x || lastFrame.y != pos.y || lastFrame.scale != pos.scale
                || lastFrame.bearing != pos.bearing || lastFrame.tilt != pos.tilt;
    }

    /** True when the camera moved since the previous frame. */
    public boolean changed() {
        return mChanged;
    }
}
