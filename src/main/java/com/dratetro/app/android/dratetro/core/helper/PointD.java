package com.dratetro.app.android.dratetro.core.helper;

/**
 * A point with double coordinates (the double form of android.graphics.PointF).
 */
public class PointD {
    public double x;
    public double y;

    public PointD(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
