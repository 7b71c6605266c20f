package org.oscim.layers.vector.local;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.oscim.core.BoundingBox;
import org.oscim.core.Box;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapElement;
import org.oscim.core.MercatorProjection;
import org.oscim.core.Tag;
import org.oscim.core.Tile;
import org.oscim.layers.tile.MapTile;
import org.oscim.layers.vector.geometries.Drawable;
import org.oscim.layers.vector.geometries.PolygonDrawable;
import org.oscim.theme.styles.AreaStyle;
import org.oscim.theme.styles.RenderStyle;
import org.oscim.tiling.ITileCache;
import org.oscim.tiling.ITileDataSink;
import org.oscim.tiling.ITileDataSource;
import org.oscim.tiling.QueryResult;
import org.oscim.tiling.TileSource;
import org.oscim.utils.QuadTree;
import org.oscim.utils.SpatialIndex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps polygons in memory and serves all of them on every tile query, whatever the tile bounds.
 */
public class LocalVectorTileSource extends TileSource implements ITileDataSource {
    static final Logger logger = LoggerFactory.getLogger(LocalVectorTileSource.class);
    protected final SpatialIndex<Drawable> mDrawables = new QuadTree<>(1 << 30, 21);
    protected final HashMap<String, RenderStyle> elementStyleRef = new LinkedHashMap<>();

    /**
     * One element is reused for every polygon, so the sink must finish with it before the next one
     * is filled.
     */
    private MapElement element = new MapElement();
    /**
     * Keyed by point list equality, so equal lists under two ids keep only the later id. Re-adding
     * an id with new points leaves the old entry in place. Insertion order sets the layer order.
     */
    private Map<List<GeoPoint>, String> pointsToIds = new LinkedHashMap<>();
    private Map<String, List<GeoPoint>> idToPoints = new LinkedHashMap<>();

    private ITileDataSink dataSink;
    private boolean cancelled;

    private static Box toBox(Geometry g) {
        Envelope e = g.getEnvelopeInternal();
        return new Box(e.getMinX(), e.getMinY(), e.getMaxX(), e.getMaxY());
    }


    private double originX;
    private double originY;
    private double scale;

    private void addTilePoint(GeoPoint geoPoint) {
        // Converts to tile pixels. At zoom 1 and tile x 1, origin is 0.5 and scale is 2*SIZE, so
        // longitude 90 (x 0.75) maps to SIZE/2.
        float tpx = (float) ((MercatorProjection.longitudeToX(geoPoint.getLongitude()) - this.originX) * this.scale);
        float tpy = (float) ((MercatorProjection.latitudeToY(geoPoint.getLatitude()) - this.originY) * this.scale);

        this.element.addPoint(tpx, tpy);
    }
    private void processTile(MapTile tile, ITileDataSink batchTileDataSink) {
        {
            this.originX = tile.tileX;
            this.originY = tile.tileY;
            this.scale = 1 << tile.zoomLevel;

            this.originX /= this.scale;
            this.originY /= this.scale;

            this.scale *= Tile.SIZE;
        }

        // Each polygon gets its own layer, counting up from 121. The loader clamps these to its
        // top layer.
        int layer = 121;
        for(Map.Entry<List<GeoPoint>, String> currPolygon : this.pointsToIds.entrySet()) {
            MapElement me = this.element;
            me.clear();
            me.tags.clear();
            me.setLayer(layer++);
            me.tags.add(new Tag("id", currPolygon.getValue()));
            me.startPolygon();
            for(GeoPoint p : currPolygon.getKey()) {
                addTilePoint(p);
            }
            // The same element is passed as both the processed and the original element.
            dataSink.process(this.element, this.element);
        }

        batchTileDataSink.completed(QueryResult.SUCCESS);
    }

    // --------------- Public API of this Tilesource

    /**
     * Add a polygon to the source
     * @param elements Points of the polygon
     * @param id Id used to later identify the Polygon
     * @param style Style of the polygon
     */
    public PolygonDrawable add(List<GeoPoint> elements, String id, AreaStyle style) {
        // The three maps are updated together. Styles are keyed by id only.
        pointsToIds.put(elements, id);
        idToPoints.put(id, elements);
        elementStyleRef.put(id, style);
        PolygonDrawable result = new PolygonDrawable(elements);
        mDrawables.insert(toBox(result.getGeometry()), result);

        return result;
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    /**
     * Remove all polygons from memory.
     */
    public void clear() {
        // Styles are kept, so a later add with a reused id replaces its style.
        mDrawables.clear();
        pointsToIds.clear();
        idToPoints.clear();
    }

    @Override
    public void close() {
        logger.info("Closing TileSource");
    }

    @Override
    public void dispose() {
        cancelled = true;
    }

    /**
     * Get the Bounding Box for an Element
     * @param id Id of the element
     * @return The Bounding Box created from all points of the internal geometry list
     */
    public BoundingBox getBoundingBoxForElement(String id) {
        return new BoundingBox(idToPoints.get(id));
    }
    public SpatialIndex<Drawable> getSpatialDrawables() {
        return mDrawables;
    }

    /**
     * Get the Render Style for a Element
     * @param id Id of the Element
     * @return Style of the element
     */
    public AreaStyle getStyleForElement(String id) {
        return (AreaStyle)elementStyleRef.get(id);
    }

    @Override
    public OpenResult open() {
        return OpenResult.SUCCESS;
    }

    @Override
    public void query(MapTile tile, ITileDataSink mapDataSink) {
        // Stored because processTile sends elements through dataSink, which is the same sink
        // passed here.
        dataSink = mapDataSink;
        try {
            processTile(tile, mapDataSink);
        }
        catch (Exception e) {
            e.printStackTrace();
            mapDataSink.completed(QueryResult.FAILED);
        }
    }

    /**
     * Update the Style for one polygon. The change does not trigger a redraw, it is just used for future redraws i.e. zoom/drag/move.
     * @param id id of the polygon
     * @param style New style
     */
    public void updateStyle(String id, AreaStyle style) {
        elementStyleRef.put(id, style);
    }

    @Override
    public ITileDataSource getDataSource() {
        return this;
    }

    @Override
    public void setTileCache(ITileCache cache) {
        // not supported
    }
}
