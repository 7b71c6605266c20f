// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.theme.styles;

public class SymbolStyle extends RenderStyle {
}
