// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.theme;

import java.io.InputStream;

/** Where a render theme (XML) comes from. */
public interface ThemeFile {
    InputStream getRenderThemeAsStream() throws IRenderTheme.ThemeException;

    XmlRenderThemeMenuCallback getMenuCallback();

    String getRelativePathPrefix();

    boolean isMapsforgeTheme();

    void setMenuCallback(XmlRenderThemeMenuCallback menuCallback);
}
