// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.theme.styles;

import org.oscim.backend.canvas.Bitmap;
import org.oscim.backend.canvas.Paint;

/** A line: colour, width (pixels), cap and join; fixed lines keep their width at every zoom. */
public class LineStyle extends RenderStyle {
    public final int color;
    public final float width;
    public final boolean fixed;
    public final Paint.Cap cap;
    public final Paint.Cap join;
    public int stipple;
    public Bitmap texture;
    public boolean outline;

    private LineStyle(LineBuilder b) {
        this.color = b.color;
        this.width = b.strokeWidth;
        this.fixed = b.fixed;
        this.cap = b.cap;
        this.join = b.join;
    }

    public static LineBuilder builder() {
        return new LineBuilder();
    }

    public static class LineBuilder {
        int color;
        float strokeWidth = 1;
        boolean fixed;
        Paint.Cap cap = Paint.Cap.ROUND;
        Paint.Cap join = Paint.Cap.ROUND;

        public LineBuilder fixed(boolean fixed) {
            this.fixed = fixed;
            return this;
        }

        public LineBuilder color(int color) {
            this.color = color;
            return this;
        }

        public LineBuilder cap(Paint.Cap cap) {
            this.cap = cap;
            return this;
        }

        /** The join between segments, given as the cap shape it uses. */
        public LineBuilder join(Paint.Cap join) {
            this.join = join;
            return this;
        }

        public LineBuilder strokeWidth(float width) {
            this.strokeWidth = width;
            return this;
        }

        public LineStyle build() {
            return new LineStyle(this);
        }
    }
}
