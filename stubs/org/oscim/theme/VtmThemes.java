// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.theme;

import java.io.InputStream;

/**
 * Built-in themes, read as class-path resources (the themes' XML assets are not part of this
 * build, so getRenderThemeAsStream gives null when they are absent).
 */
public enum VtmThemes implements ThemeFile {
    DEFAULT("vtm/default.xml"),
    CONTAGTVTM("vtm/contagtvtm.xml");

    private final String mPath;
    private XmlRenderThemeMenuCallback mMenuCallback;

    VtmThemes(String path) {
        mPath = path;
    }

    @Override
    public InputStream getRenderThemeAsStream() throws IRenderTheme.ThemeException {
        return VtmThemes.class.getClassLoader().getResourceAsStream(mPath);
    }

    @Override
    public XmlRenderThemeMenuCallback getMenuCallback() {
        return mMenuCallback;
    }

    @Override
    public String getRelativePathPrefix() {
        return "";
    }

    @Override
    public boolean isMapsforgeTheme() {
        return false;
    }

    @Override
    public void setMenuCallback(XmlRenderThemeMenuCallback menuCallback) {
        mMenuCallback = menuCallback;
    }
}
