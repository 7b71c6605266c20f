/*
 * Loads an image file into an AndroidBitmap of a given size. It decodes the file as a raster
 * image, or renders it as SVG when that fails, then crops it to a circle or rounds its corners.
 * The shorter overloads all ask for 80 by 80 pixels.
 */
package com.bririrex.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dratetro.app.android.dratetro.core.utils.ImageUtils;

import java.io.File;
import java.io.FileInputStream;

import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.android.canvas.AndroidSvgBitmap;
import org.oscim.backend.CanvasAdapter;

public class ImageFactory {


    /**
     * Returns null when the path is null or no file exists there; exceptions from the SVG attempt
     * propagate to the caller.
     */
    public static AndroidBitmap getBitmap(String imagePath, int width, int height, boolean circle, int roundedCorners) throws Exception {
        AndroidBitmap androidBitmap = null;
        if (imagePath != null) {
            File file =new File(imagePath);
            if (file.exists()) {
                Bitmap bitmap;
                // Any exception while decoding or scaling leads to the SVG fallback, which opens a
                // new stream because this one has already been read.
                try (FileInputStream fileInputStream1 = new FileInputStream(file)) {
                    Bitmap bitmapTmp = BitmapFactory.decodeStream(fileInputStream1);
                    bitmap = ImageUtils.scaleBitmap(bitmapTmp, width, height);
                } catch (Exception ex) {
                    // not a raster image, try to render it as SVG
                    try (FileInputStream fileInputStream2 = new FileInputStream(file)) {
                        bitmap = AndroidSvgBitmap.getResourceBitmap(fileInputStream2, CanvasAdapter.getScale(), 400f, width, height, 100);
                    }
                }
                // The circle crop takes precedence, so roundedCorners is ignored whenever circle
                // is true.
                if (circle){
                    bitmap = ImageUtils.cropCircle(bitmap);
                }else {
                    bitmap = ImageUtils.getRoundedCornerBitmap(bitmap, roundedCorners);
                }
                androidBitmap = new AndroidBitmap(bitmap);
            }
        }
        return androidBitmap;
    }

    public static AndroidBitmap getBitmap(String imagePath, int roundedCorners) throws Exception {
        return getBitmap(imagePath, 80, 80, false, roundedCorners);
    }

    public static AndroidBitmap getBitmap(String imagePath, boolean circle) throws Exception {
        return getBitmap(imagePath, 80, 80, circle, 0);
    }

    /**
     * The single-argument form crops to a circle.
     */
    public static AndroidBitmap getBitmap(String imagePath) throws Exception {
        return getBitmap(imagePath, 80, 80, true, 0);
    }
}
