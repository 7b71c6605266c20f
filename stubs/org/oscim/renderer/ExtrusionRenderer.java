// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.renderer;

/** Renderer of building extrusions (GL in the engine; settings only here). */
public class ExtrusionRenderer extends LayerRenderer {
    protected boolean mCurrentSunPos = true;

    public void enableCurrentSunPos(boolean enable) {
        mCurrentSunPos = enable;
    }
}
