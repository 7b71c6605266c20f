/*
 * Supplies a render theme read from a file-system path. It has no menu callback, uses an empty
 * relative path prefix and reports that it is not a Mapsforge theme.
 */
package org.oscim.theme;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class VtmExternalThemes implements ThemeFile {

	private String path;

	public VtmExternalThemes(String path){
		this.path = path;
	}

	@Override
	public InputStream getRenderThemeAsStream() throws IRenderTheme.ThemeException {
		try {
			// A missing file yields a ThemeException.
			return new FileInputStream(path);
		} catch (FileNotFoundException e) {
			// Only the message of the original exception is carried into the ThemeException.
			throw new IRenderTheme.ThemeException(e.getMessage());
		}
	}

	@Override
	public XmlRenderThemeMenuCallback getMenuCallback() {
		return null;
	}

	@Override
	public String getRelativePathPrefix() {
		return "";
	}

	@Override
	public boolean isMapsforgeTheme() {
		return false;
	}

	/**
	 * The callback is ignored, so getMenuCallback keeps returning null.
	 */
	@Override
	public void setMenuCallback(XmlRenderThemeMenuCallback menuCallback) {

	}
}
