// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.renderer;

/** Per-layer render settings: the vertical offset of the layer (meters, floors stack in 3-D) and an inactive switch. */
public class RendererProperties {
    public float heightOffset;
    private boolean inactive;

    /** An inactive renderer is skipped in frames (the layer stays in the list). */
    public void setInactive(boolean inactive) {
        this.inactive = inactive;
    }

    public boolean isInactive() {
        return inactive;
    }
}
