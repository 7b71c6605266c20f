// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.theme.styles;

import org.oscim.backend.canvas.Paint;

/** A text style; fontHeight is the line height in pixels (the font size). */
public class TextStyle extends RenderStyle {
    public final float fontSize;
    public final float fontHeight;
    public final Paint.FontStyle fontStyle;
    public final int color;
    public final int strokeColor;
    public final float strokeWidth;
    public final boolean caption;

    private TextStyle(TextBuilder b) {
        this.fontSize = b.fontSize;
        // This stub copies the font size into fontHeight; VTM instead measures fontHeight from the
        // paint's font metrics, so text layout built on it can differ from the real engine.
        this.fontHeight = b.fontSize;
        this.fontStyle = b.fontStyle;
        this.color = b.color;
        this.strokeColor = b.strokeColor;
        this.strokeWidth = b.strokeWidth;
        this.caption = b.caption;
    }

    public static TextBuilder builder() {
        return new TextBuilder();
    }

    public static class TextBuilder {
        float fontSize;
        Paint.FontStyle fontStyle;
        int color;
        int strokeColor;
        float strokeWidth;
        boolean caption;

        public TextBuilder fontSize(float size) {
            this.fontSize = size;
            return this;
        }

        public TextBuilder fontStyle(Paint.FontStyle style) {
            this.fontStyle = style;
            return this;
        }

        public TextBuilder strokeColor(int color) {
            this.strokeColor = color;
            return this;
        }

        public TextBuilder strokeWidth(float width) {
            this.strokeWidth = width;
            return this;
        }

        public TextBuilder color(int color) {
            this.color = color;
            return this;
        }

        public TextBuilder isCaption(boolean caption) {
            this.caption = caption;
            return this;
        }

        public TextStyle build() {
            return new TextStyle(this);
        }
    }
}
