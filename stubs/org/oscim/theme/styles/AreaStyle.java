// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.theme.styles;

/** A filled area. Drawn from zoom fadeScale on (-1: always); mesh selects the mesh bucket. */
public class AreaStyle extends RenderStyle {
    public final int color;
    public int fadeScale = -1;
    public boolean mesh;

    public AreaStyle(int color) {
        this.color = color;
    }
}
