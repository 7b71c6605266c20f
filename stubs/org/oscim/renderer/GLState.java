// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.renderer;

/** GL depth/stencil state; GL does not run here, so nothing is switched. */
public final class GLState {
    private GLState() {
    }

    public static void test(boolean depthTest, boolean stencilTest) {
    }
}
