/*
 * Static helpers that build new bitmaps from an input bitmap: plain and star-shaped borders,
 * circular, rounded-rectangle and stencil crops, and aspect-preserving scaling. The mask methods
 * share one pattern. They draw an opaque shape onto a new transparent ARGB_8888 canvas, switch the
 * paint to PorterDuff SRC_IN, and then draw the source, so only pixels under the shape survive.
 * The star border runs from addStarBorder through drawStar to pointOnCircle.
 */
package com.dratetro.app.android.dratetro.core.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;

import com.dratetro.app.android.dratetro.core.Utils;

public class ImageUtils {

    /**
     * Draws an 8-pointed star centred on the canvas as a 16-vertex path. The tips lie on a circle
     * of half the canvas width, and the inward vertices lie on a circle of radius starExtrusion,
     * halfway in angle between neighbouring tips. Only the width sets the outer radius.
     */
    private static void drawStar(int color, Canvas canvas, float starExtrusion, Paint.Style style) {
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setAntiAlias(true);
        paint.setStyle(style);
        paint.setStrokeWidth(3);

        //Create a new star
        Path star = new Path();

        final int numPoints = 8;
        boolean moveTo = true;
        PointF center = new PointF((float) (canvas.getWidth() / 2.0), (float) (canvas.getHeight() / 2.0));
        // Each step is 2π/8 = π/4. Starting at -π/2 is straight up because screen y grows
        // downward, so the tips fall at -90°, -45°, 0°, and so on up to 225°.
        float angle = (float) ((2 * Math.PI) / (float) (numPoints)); // 45deg in rad rotation per point
        float initialAngle = (float) (-Math.PI / 2.0);  // Start pointed up from centre
        float radius = (float) (canvas.getWidth() / (float) (2));

        for (int i = 0; i < numPoints; i++) {
            float c = initialAngle + angle * i;
            // figure out the polar angles for current and next angle (current +/- half step)
            float polarAngles[] = {c, (c + angle)};
            // We need our short radius (to 'extrude' the star) too, and it is halfway between the points
            float midRadius = starExtrusion;
            float midAngle = (float) (c + angle / 2f);

            // calculate the points
            PointF pts[] = new PointF[2];
            for (int j = 0; j < pts.length; j++) {
                // Maths:
                // x = r * cos(theta) + offset
                // y = r * sin(theta) + offset
                pts[j] = pointOnCircle(polarAngles[j], radius, center);
            }
            // Now calculate the midpoint between the polar points
            PointF midPoint = pointOnCircle(midAngle, midRadius, center);
            // Add the points to the path; need to moveTo() first time around.
            if (moveTo) {
                star.moveTo(pts[0].x, pts[0].y);
                moveTo = false;         // we need moveTo() just the one time.
            }
            // Add points; order is:
            //      o   o   triangle segment
            //        X
            //      o
            star.lineTo(midPoint.x, midPoint.y);
            // Each iteration ends on the tip where the next one starts, so the path is continuous,
            // and close() joins the last tip back to the first.
            star.lineTo(pts[1].x, pts[1].y);
        }
        star.close();

        canvas.drawPath(star, paint);
    }

    /**
     * Fills a canvas that is borderSize larger on every side with color, then copies bmp into the
     * middle, so only the margin shows the color. For example, 100×50 with borderSize 5 gives
     * 110×60 with the image at (5,5), in bmp's own config.
     */
    public static Bitmap addBorder(Bitmap bmp, int borderSize,int color) {
        Bitmap bmpWithBorder = Bitmap.createBitmap(bmp.getWidth() + borderSize * 2, bmp.getHeight() + borderSize * 2, bmp.getConfig());
        Canvas canvas = new Canvas(bmpWithBorder);
        canvas.drawColor(color);
        canvas.drawBitmap(bmp, borderSize, borderSize, null);
        return bmpWithBorder;
    }

    public static Bitmap addStarBorder(Bitmap bmp, int starSize, int color) {
        // The canvas side is the longer image side plus starSize, so the inner radius passed
        // below, size minus that side, equals starSize. For example, 100×60 with starSize 20 gives
        // a 120×120 canvas, with tips at radius 60, inner vertices at radius 20, and the image
        // drawn at (10,30).
        float size = ((bmp.getWidth() > bmp.getHeight()) ? bmp.getWidth() : bmp.getHeight()) + starSize;
        Bitmap bmpWithBorder = Bitmap.createBitmap((int) size, (int) size, bmp.getConfig());
        Canvas canvas = new Canvas(bmpWithBorder);
        if (bmp.getWidth() > bmp.getHeight()) {
            // The fill goes down first and the black outline goes over it; the image is drawn
            // last, on top of both.
            drawStar(color, canvas, size - bmp.getWidth(), Paint.Style.FILL);
            drawStar(Color.BLACK, canvas, size - bmp.getWidth(), Paint.Style.STROKE);
        } else {
            drawStar(color, canvas, size - bmp.getHeight(), Paint.Style.FILL);
            drawStar(Color.BLACK, canvas, size - bmp.getHeight(), Paint.Style.STROKE);
        }

        canvas.drawBitmap(bmp, (size - bmp.getWidth()) / (float) (2), (size - bmp.getHeight()) / (float) (2), null);
        return bmpWithBorder;
    }

    private static PointF pointOnCircle(float angle, float radius, PointF origin) {
        float x = (float) (radius * Math.cos(angle)) + origin.x;
        float y = (float) (radius * Math.sin(angle)) + origin.y;
        return new PointF(x, y);
    }

    @NonNull
    public static Bitmap cropCircle(final Bitmap bitmap) {
        // This is the largest circle that fits: its radius is half the shorter side, and it is
        // centred on the image.
        final float radius = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2.0f;
        return cropCircle(bitmap, radius);
    }
    /**
     * Shapes bitmap by the alpha of stencil. The stencil is rendered to a bitmap and fitted inside
     * bitmap's size with its aspect ratio kept. With SRC_IN, bitmap's pixels survive only where
     * the stencil has alpha, so the stencil's colours do not matter.
     */
    public static Bitmap cropRoundedCorners(final Bitmap bitmap, final Drawable stencil) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Bitmap sbmp = Utils.drawableToBitmap(stencil);
        sbmp = scaleBitmap(sbmp, bitmap.getWidth(),  bitmap.getHeight());

        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#ff00ff"));
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        paint.setAntiAlias(true);
        canvas.drawBitmap(sbmp, rect, rect, paint);
        // The Xfermode must be set only after the mask is drawn. If it were set earlier, the mask
        // would itself be composited with SRC_IN onto the empty canvas and the result would be
        // fully transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Crops to a rounded rectangle whose corner radius roundPx is in raw pixels; the grey mask
     * colour only needs to be opaque.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int roundPx) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();

        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xFF424242);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }


    /**
     * Fits bitmap inside maxWidthPx × maxHeightPx with its aspect ratio kept, by scaling to the
     * tighter limit; small images get enlarged. For example, 200×100 into 50×50 gives factors 0.5
     * for height and 0.25 for width, so width wins and the result is 50 × floor(50/2.0) = 50×25.
     * Filtering is off.
     */
    public static Bitmap scaleBitmap(final Bitmap bitmap, int maxWidthPx, int maxHeightPx) {
        Bitmap output = bitmap;
        double maxHeight = maxHeightPx * 1.0;
        double maxWidth = maxWidthPx * 1.0;
        double originalHeight = bitmap.getHeight() * 1.0;
        double originalWidth = bitmap.getWidth() * 1.0;
        double ratio = (originalWidth / originalHeight);
        if (maxHeight / originalHeight < maxWidth / originalWidth) {
            output = Bitmap.createScaledBitmap(bitmap, (int) (maxHeight * ratio), maxHeightPx, false);
        } else {
            output = Bitmap.createScaledBitmap(bitmap, maxWidthPx, (int) Math.floor(maxWidth / ratio), false);
        }
        return output;
    }
    /**
     * Shape an image as a circle.
     *
     * @param bitmap Bitmap to get shaped as a circle.
     * @param radius Value in pixels for drawing.
     * @return Circled image
     */
    @NonNull
    public static Bitmap cropCircle(final Bitmap bitmap, final float radius) {
        return cropCircle(bitmap,
                bitmap.getWidth() / 2.0f,
                bitmap.getHeight() / 2.0f,
                radius);
    }

    /**
     * Shape an image as a circle.
     *
     * @param bitmap Bitmap to get shaped as a circle.
     * @param cx     X coordinate of the circle's center.
     * @param cy     Y coordinate of the circle's center.
     * @param radius Value in pixels for drawing.
     * @return Circled image
     */
    @NonNull
    public static Bitmap cropCircle(final Bitmap bitmap, float cx, float cy, final float radius) {
        final Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        paint.setAntiAlias(true);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Returns null when w or h is 0. Otherwise it stretches input to exactly w×h, ignoring aspect,
     * and masks it with a rounded rectangle of radius dp times the display density, so dp 8 at
     * density 2 gives 16 px.
     */
    public static Bitmap getRoundedCornerBitmap(@NonNull Context context, @NonNull View parent, @NonNull Bitmap input, int dp, int w, int h, boolean squareTL, boolean squareTR, boolean squareBL, boolean squareBR, boolean registerPadding) {
        if((w == 0) || (h == 0)) {
            return null;
        }
        Bitmap bitmap = Bitmap.createScaledBitmap(input, w, h, false);
        // if padding is set, the bitmap will not fit in the imageview => compute padding
        int targetHeight, targetWidth;
        if(registerPadding) {
            // For example, w 200, h 100 and padding 10 on every side leave 180×80.
            targetWidth = w - (parent.getPaddingLeft() + parent.getPaddingRight());
            targetHeight = h - (parent.getPaddingBottom() + parent.getPaddingTop());
        } else {
            targetWidth = w;
            targetHeight = h;
        }

        Bitmap output = Bitmap.createBitmap(w,
                h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        final float scale = context.getResources().getDisplayMetrics().density;
        Paint paint = new Paint();

        final Rect rect = new Rect(0, 0, w, h);
        // This is used as the destination below: the whole w×h scaled bitmap is squeezed into the
        // top-left targetWidth × targetHeight area.
        final Rect rectSource = new Rect(0, 0, targetWidth, targetHeight);
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        canvas.drawRoundRect(rectF, dp * scale, dp * scale, paint);

        // Each flag fills one quadrant of the target area with opaque mask, covering that rounded
        // corner so it stays square. With 180×80, for example, TL fills (0,0)–(90,40).
        if(squareTL ) {
            canvas.drawRect(0,0,targetWidth/(float)2,targetHeight/(float)2,paint);
        }
        if(squareTR) {
            canvas.drawRect(targetWidth/(float)2,0,targetWidth,targetHeight/(float)2,paint);
        }
        if(squareBL) {
            canvas.drawRect(0,targetHeight/(float)2,targetWidth/(float)2,targetHeight,paint);
        }
        if(squareBR) {
            canvas.drawRect(targetWidth/(float)2,targetHeight/(float)2,targetWidth,targetHeight,paint);
        }
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rectSource, paint);
        return output;
    }
}
