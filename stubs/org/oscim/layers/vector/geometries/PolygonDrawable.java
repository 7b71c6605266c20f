// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.layers.vector.geometries;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.oscim.core.GeoPoint;

import java.util.List;

/** A polygon from points; coordinates are (longitude, latitude), the ring is closed if open. */
public class PolygonDrawable implements Drawable {
    private static final GeometryFactory FACTORY = new GeometryFactory();
    private final Geometry mGeometry;

    public PolygonDrawable(List<GeoPoint> points) {
        int n = points.size();
        boolean closed = n > 0 && points.get(0).equals(points.get(n - 1));
        Coordinate[] coords = new Coordinate[closed ? n : n + 1];
        for (int i = 0; i < n; i++)
            coords[i] = new Coordinate(points.get(i).getLongitude(), points.get(i).getLatitude());
        if (!closed && n > 0)
            coords[n] = coords[0];
        mGeometry = FACTORY.createPolygon(coords);
    }

    @Override
    public Geometry getGeometry() {
        return mGeometry;
    }
}
