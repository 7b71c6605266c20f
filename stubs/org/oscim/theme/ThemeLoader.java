// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.theme;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Loads a theme file. The XML, when there is one, must be a well-formed document whose root is
 * "rendertheme" (ThemeException otherwise); its rules are not read, as nothing is drawn. A theme
 * file without a stream gives an empty theme.
 */
public final class ThemeLoader {
    private ThemeLoader() {
    }

    public static IRenderTheme load(ThemeFile themeFile) throws IRenderTheme.ThemeException {
        InputStream is = themeFile.getRenderThemeAsStream();
        if (is != null) {
            try {
                Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
                Element root = doc.getDocumentElement();
                if (!"rendertheme".equals(root.getLocalName() != null ? root.getLocalName() : root.getTagName()))
                    throw new IRenderTheme.ThemeException("not a render theme: <" + root.getTagName() + ">");
            } catch (IRenderTheme.ThemeException e) {
                throw e;
            } catch (Exception e) {
                throw new IRenderTheme.ThemeException("cannot read theme: " + e.getMessage(), e);
            } finally {
                org.oscim.utils.IOUtils.closeQuietly(is);
            }
        }
        return new IRenderTheme() {
        };
    }
}
