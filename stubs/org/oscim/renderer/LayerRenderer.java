// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.renderer;

/** A layer's renderer. Each frame calls update (prepare from the camera) then render (here: nothing is drawn). */
public abstract class LayerRenderer {
    public final RendererProperties rendererProperties = new RendererProperties();
    private boolean mReady;

    public void update(GLViewport viewport) {
    }

    public void render(GLViewport viewport) {
    }

    protected void setReady(boolean ready) {
        mReady = ready;
    }

    public boolean isReady() {
        return mReady;
    }
}
