// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.android.canvas;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.io.IOException;
import java.io.InputStream;

/** Renders SVG (AndroidSVG) into bitmaps. */
public final class AndroidSvgBitmap {
    private AndroidSvgBitmap() {
    }

    /**
     * Renders the SVG at width x height pixels (scaled by percent / 100). A width or height of 0
     * follows the other one by the picture's aspect; both 0 give defaultSize * scale for the
     * larger side.
     */
    public static Bitmap getResourceBitmap(InputStream inputStream, float scale, float defaultSize, int width, int height, int percent) throws IOException {
        SVG svg;
        try {
            svg = SVG.getFromInputStream(inputStream);
        } catch (SVGParseException e) {
            throw new IOException(e);
        }
        RectF box = svg.getDocumentViewBox();
        float docW = box != null ? box.width() : svg.getDocumentWidth();
        float docH = box != null ? box.height() : svg.getDocumentHeight();
        if (!(docW > 0) || !(docH > 0)) {
            docW = defaultSize;
            docH = defaultSize;
        }
        float w = width, h = height;
        if (w <= 0 && h <= 0) {
            float f = defaultSize * scale / Math.max(docW, docH);
            w = docW * f;
            h = docH * f;
        } else if (w <= 0) {
            w = h * docW / docH;
        } else if (h <= 0) {
            h = w * docH / docW;
        }
        w = w * percent / 100f;
        h = h * percent / 100f;
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, Math.round(w)), Math.max(1, Math.round(h)), Bitmap.Config.ARGB_8888);
        svg.renderToCanvas(new Canvas(bitmap), new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()));
        return bitmap;
    }
}
