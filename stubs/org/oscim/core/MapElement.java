// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.core;

import java.util.Arrays;

/**
 * A geometry with tags. Points are x,y pairs in tile pixels; index holds, per ring or line, the
 * number of coordinates (two per point), ended by a non-positive entry.
 */
public class MapElement {
    public enum GeometryType { NONE, POINT, LINE, POLY }

    public final TagSet tags = new TagSet();
    public int layer;
    public GeometryType type = GeometryType.NONE;
    public Point labelPosition;
    public float[] points = new float[64];
    public int[] index = new int[]{-1};
    /** Number of floats used in points. */
    public int pointNextPos;
    private int indexCurrentPos = -1;

    public void setLayer(int layer) {
        this.layer = layer;
    }

    public void clear() {
        type = GeometryType.NONE;
        pointNextPos = 0;
        indexCurrentPos = -1;
        Arrays.fill(index, -1);
        labelPosition = null;
    }

    public void startPolygon() {
        type = GeometryType.POLY;
        startRing();
    }

    public void startHole() {
        startRing();
    }

    private void startRing() {
        indexCurrentPos++;
        if (indexCurrentPos + 1 >= index.length) {
            int old = index.length;
            index = Arrays.copyOf(index, old * 2);
            Arrays.fill(index, old, index.length, -1);
        }
        index[indexCurrentPos] = 0;
        index[indexCurrentPos + 1] = -1;
    }

    public void addPoint(float x, float y) {
        if (indexCurrentPos < 0) startRing();
        if (pointNextPos + 2 > points.length) points = Arrays.copyOf(points, points.length * 2);
        points[pointNextPos++] = x;
        points[pointNextPos++] = y;
        index[indexCurrentPos] += 2;
    }

    public int getNumPoints() {
        return pointNextPos / 2;
    }

    public Point getPoint(int i) {
        return new Point(points[i * 2], points[i * 2 + 1]);
    }

    public boolean isPoly() {
        return type == GeometryType.POLY;
    }
}
