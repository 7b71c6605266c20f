// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.android.canvas;

import org.oscim.backend.canvas.Bitmap;

import java.io.ByteArrayOutputStream;

/** An Android bitmap as an engine bitmap. */
public class AndroidBitmap implements Bitmap {
    public final android.graphics.Bitmap mBitmap;

    public AndroidBitmap(android.graphics.Bitmap bitmap) {
        mBitmap = bitmap;
    }

    @Override
    public int getWidth() {
        return mBitmap.getWidth();
    }

    @Override
    public int getHeight() {
        return mBitmap.getHeight();
    }

    /** The bitmap as PNG. */
    public byte[] getPngEncodedData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        mBitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
