// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.theme.styles;

/** A render instruction of a theme. */
public abstract class RenderStyle {

    /** Receives the styles that match an element while a tile is loaded. */
    public interface Callback {
        void renderWay(LineStyle line, int level);

        void renderArea(AreaStyle area, int level);

        void renderSymbol(SymbolStyle symbol);

        void renderCircle(CircleStyle circle, int level);

        void renderText(TextStyle text);

        void renderExtrusion(ExtrusionStyle extrusion, int level);
    }
}
