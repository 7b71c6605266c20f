// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.theme;

/** Chooses the style menu entries of a theme. */
public interface XmlRenderThemeMenuCallback {
}
