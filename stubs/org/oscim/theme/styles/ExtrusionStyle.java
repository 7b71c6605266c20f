// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.theme.styles;

/** A building extrusion; outline draws only a band of outlineTickness inside the walls. */
public class ExtrusionStyle extends RenderStyle {
    public boolean outline;
    public float outlineTickness;
}
