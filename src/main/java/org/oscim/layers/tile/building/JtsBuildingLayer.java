/*
 * Rewrites building outlines before extrusion, replacing each ring of a qualifying map element
 * with a JTS buffer of that ring. An element qualifies when its extrusion style asks for an
 * outline and it has more than two points, or when it carries surface=door. Other elements, and
 * any element whose processing throws, get the base layer's preprocessing. Rings are read through
 * the element's index array, closed, buffered, and written into a new MapElement that takes the
 * original's layer, tags and label position, after which the original is cleared.
 */
package org.oscim.layers.tile.building;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.PrecisionModel;
import org.locationtech.jts.geom.impl.PackedCoordinateSequenceFactory;
import org.locationtech.jts.operation.buffer.BufferOp;
import org.locationtech.jts.operation.buffer.BufferParameters;
import org.oscim.core.MapElement;
import org.oscim.core.Point;
import org.oscim.layers.tile.buildings.BuildingLayer;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.map.Map;
import org.oscim.theme.styles.ExtrusionStyle;

/**
 * Simple Implementation of a BuildingLayer based on JTS library.
 */
public class JtsBuildingLayer extends BuildingLayer {

    /**
     * @param map         a Map instance
     * @param tileLayer   a TileLayer
     */
    public JtsBuildingLayer(Map map, VectorTileLayer tileLayer) {
        super(map, tileLayer);
    }

    /**
     * @param map         a Map instance
     * @param tileLayer   a TileLayer
     */
    public JtsBuildingLayer(Map map, VectorTileLayer tileLayer, boolean mesh, boolean shadow) {
        super(map, tileLayer, mesh, shadow);
    }

    /**
     * @param map         a Map instance
     * @param tileLayer   a TileLayer
     */
    public JtsBuildingLayer(Map map, VectorTileLayer tileLayer, int zoomMin, int zoomMax, boolean mesh, boolean shadow) {
        super(map, tileLayer, zoomMin, zoomMax, mesh, shadow);
    }

    /**
     * The first ring written starts a polygon and each later ring starts a hole, so the copy keeps
     * the input's outer-ring-then-holes layout.
     */
    @Override
    public MapElement preprocessMapElement(MapElement e, ExtrusionStyle extrusion) {

        try {
            // Bevel joins with zero quadrant segments cut corners flat instead of rounding them,
            // so buffered rings gain few vertices.
            BufferParameters bufferParameters = new BufferParameters(0, BufferParameters.CAP_SQUARE, BufferParameters.JOIN_BEVEL, 1);

            // Because && binds tighter than ||, a door-tagged element is handled whatever its
            // outline flag or point count.
            if (extrusion.outline && e.getNumPoints() > 2
                    || e.tags.contains("surface", "door")) {

                    MapElement copy = new MapElement();

                    // last is the first point of the current ring, and index entries count
                    // coordinates, so halving gives points. Example: index {8, 6, -1} gives ring 0
                    // from points 0..3 and ring 1 from points 4..6, and the loop stops when pos
                    // reads -1.
                    int last = 0;
                    int pos = e.index[0] / 2;
                    int ringCount = 0;
                    // number of rings already written to the copy
                    int ringsWritten = 0;

                    while (pos > 0) {
                        // One extra slot holds a copy of the first point, because JTS rings must
                        // be closed.
                        Coordinate[] coords = new Coordinate[(e.index[ringCount] / 2) + 1];
                        int cur = 0;
                        for (int i = last; i < (last + (e.index[ringCount] / 2)); i++) {
                            Point pt = e.getPoint(last + cur);
                            coords[cur] = new Coordinate(pt.x, pt.y);
                            cur++;
                        }
                        coords[cur] = new Coordinate(e.getPoint(last).x, e.getPoint(last).y);

                        last = last + (e.index[ringCount] / 2);
                        ringCount++;

                        PackedCoordinateSequenceFactory factory = new PackedCoordinateSequenceFactory(PackedCoordinateSequenceFactory.DOUBLE);

                        // The SRID is only a label, since JTS buffers in plain coordinate units,
                        // so the distances below are in the element's own units.
                        GeometryFactory factoryGeom = new GeometryFactory(new PrecisionModel(), 4326, factory);

                        // if the buildings needs to ne outlined
                        if (extrusion.outlineTickness > 0 && !e.tags.contains("surface", "door")) {
                            // The ring is inset by 0.05 and then by the outline thickness, which
                            // gives the outer and inner edges of a band. A buffer that splits into
                            // several parts is not a Polygon, so the cast throws and the catch
                            // falls back to the base behavior.
                            Geometry geom = (Polygon)BufferOp.bufferOp(factoryGeom.createPolygon(coords), -0.05, bufferParameters);
                            Geometry geom2 = (Polygon)BufferOp.bufferOp(geom, -extrusion.outlineTickness, bufferParameters);

                            if (ringsWritten > 0) {
                                copy.startHole();
                            } else {
                                copy.startPolygon();
                            }

                            Coordinate[] coordinates = geom.getCoordinates();
                            // Walks the coordinates backwards, which reverses the ring, and stops
                            // before index 0 because that point repeats the closing last one.
                            for (int i = coordinates.length - 1; i > 0; i--) {
                                copy.addPoint((float) coordinates[i].x, (float) coordinates[i].y);
                            }

                            // The inner edge becomes a hole so only the band is filled, and each
                            // input ring yields two rings.
                            copy.startHole();

                            coordinates = geom2.getCoordinates();
                            for (int i = coordinates.length - 1; i > 0; i--) {
                                copy.addPoint((float) coordinates[i].x, (float) coordinates[i].y);
                            }
                        } else {
                            Geometry geom;

                            if (e.tags.contains("surface", "door")) {
                                if (!e.isPoly()) {
                                    // An open door outline is replaced by its convex hull and then
                                    // grown by the outline thickness.
                                    geom = BufferOp.bufferOp(factoryGeom.createLineString(coords).convexHull(), extrusion.outlineTickness, bufferParameters);
                                }
                                else {
                                    geom = BufferOp.bufferOp(factoryGeom.createPolygon(coords), extrusion.outlineTickness, bufferParameters);
                                }
                            }
                            else {
                                if (!e.isPoly()) {
                                    // A non-polygon, non-door element is returned unchanged, and
                                    // any rings already copied are discarded.
                                    return e;
                                }
                                else {
                                    // Without outline thickness, a building ring is only inset by
                                    // 0.15.
                                    geom = BufferOp.bufferOp(factoryGeom.createPolygon(coords), -0.15, bufferParameters);
                                }
                            }

                            if (ringsWritten > 0) {
                                copy.startHole();
                            } else {
                                copy.startPolygon();
                            }

                            Coordinate[] coordinates = geom.getCoordinates();
                            for (int i = coordinates.length - 1; i > 0; i--) {
                                copy.addPoint((float) coordinates[i].x, (float) coordinates[i].y);
                            }
                        }

                        pos = e.index[ringCount];
                        ringsWritten++;
                    }

                    copy.setLayer(e.layer);
                    copy.tags.set(e.tags);
                    copy.labelPosition = e.labelPosition;
                    // The original is emptied once copied, and callers get the copy back.
                    e.clear();

                    return copy;
            }
            else {
                return super.preprocessMapElement(e, extrusion);
            }
        }
        catch (Exception ex) {
            // keep standard behavior if error
            return super.preprocessMapElement(e, extrusion);
        }
    }
}
