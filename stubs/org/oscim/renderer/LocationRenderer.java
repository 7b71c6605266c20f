// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.renderer;

/** Settings of the user-location dot (drawn by GL in the engine; kept, not drawn, here). */
public class LocationRenderer extends LayerRenderer {

    /** Gives the dot its heading. */
    public interface Callback {
        float getRotation();

        boolean hasRotation();
    }

    protected int mColor;
    protected String mShader;
    protected int mShowAccuracyZoom;
    protected Callback mCallback;
    protected boolean mShowUserShadow = true;
    protected float mHeight;

    public void setColor(int color) {
        mColor = color;
    }

    public void setShader(String shaderFile) {
        mShader = shaderFile;
    }

    public void setShowAccuracyZoom(int zoom) {
        mShowAccuracyZoom = zoom;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public void setShowUserShadow(boolean show) {
        mShowUserShadow = show;
    }

    /** Lifts the dot (meters), like the floor offset of the layers. */
    public void setHeight(float height) {
        mHeight = height;
        rendererProperties.heightOffset = height;
    }
}
