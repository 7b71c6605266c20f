// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.layers.vector.geometries;

/** Style of drawables: stroke width and fill alpha. */
public class Style {
    public final float strokeWidth;
    public final float fillAlpha;

    private Style(Builder b) {
        strokeWidth = b.strokeWidth;
        fillAlpha = b.fillAlpha;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        float strokeWidth = 1;
        float fillAlpha = 1;

        public Builder strokeWidth(float width) {
            strokeWidth = width;
            return this;
        }

        public Builder fillAlpha(float alpha) {
            fillAlpha = alpha;
            return this;
        }
    }
}
