package org.oscim.layers.vector.local;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Point;
import org.oscim.backend.canvas.Paint;
import org.oscim.core.BoundingBox;
import org.oscim.core.Box;
import org.oscim.core.GeoPoint;
import org.oscim.core.MapElement;
import org.oscim.core.MapPosition;
import org.oscim.event.Gesture;
import org.oscim.event.GestureListener;
import org.oscim.event.MotionEvent;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.layers.tile.TileLayer;
import org.oscim.layers.tile.TileLoader;
import org.oscim.layers.tile.TileManager;
import org.oscim.layers.tile.VectorTileRenderer;
import org.oscim.layers.tile.vector.VectorTileLayer;
import org.oscim.layers.vector.geometries.Drawable;
import org.oscim.layers.vector.geometries.PolygonDrawable;
import org.oscim.map.Map;
import org.oscim.renderer.other.VTMTextItemWrapper;
import org.oscim.theme.styles.AreaStyle;
import org.oscim.theme.styles.RenderStyle;
import org.oscim.theme.styles.TextStyle;
import org.oscim.tiling.TileSource;
import org.oscim.tiling.source.mapfile.Projection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders polygons held in a LocalVectorTileSource and reports taps and long presses on them.
 * Several methods cast mTileSource to LocalVectorTileSource, so any other source throws
 * ClassCastException there.
 */
public class LocalVectorTileLayer extends TileLayer implements GestureListener {
    static final Logger logger = LoggerFactory.getLogger(VectorTileLayer.class);

    protected TileSource mTileSource;
    final protected List<Drawable> tmpEventDrawables = new ArrayList<>(128);
    protected final ItemizedLayer.OnItemGestureListener<Geometry> mOnItemGestureListener;
    private final SimpleTextItemLayer textLayer;

    public LocalVectorTileLayer(Map map, TileSource tileSource, ItemizedLayer.OnItemGestureListener<Geometry> onItemGestureListener) {
        // The source is set after the delegated constructor, because it hands the data source to
        // loaders that only exist once that constructor has run.
        this(map, new TileManager(map,50), new VectorTileRenderer(), onItemGestureListener);
        setTileSource(tileSource);
    }


    /**
     * This constructor sets no tile source. setTileSource must be called before add, style lookups
     * or hit tests.
     */
    public LocalVectorTileLayer(Map map,int numTiles, ItemizedLayer.OnItemGestureListener<Geometry> onItemGestureListener) {
        this(map, new TileManager(map,numTiles), new VectorTileRenderer(), 1, onItemGestureListener);
    }

    public LocalVectorTileLayer(Map map, int numTiles, int numLoaders, ItemizedLayer.OnItemGestureListener<Geometry> onItemGestureListener) {
        this(map, new TileManager(map,numTiles), new VectorTileRenderer(), numLoaders, onItemGestureListener);
    }

    /**
     * Initializes the layer with 1 loader
     *
     * @param map map
     * @param tileManager tile manager for controlling cache
     * @param renderer VectorTileRenderer
     * @param onItemGestureListener onItemGestureListener
     */
    public LocalVectorTileLayer(Map map, TileManager tileManager, VectorTileRenderer renderer,
                                ItemizedLayer.OnItemGestureListener<Geometry> onItemGestureListener) {
        this(map, tileManager, renderer, 1, onItemGestureListener);
    }

    /**
     * @param map               map
     * @param tileManager       tile manager for controlling cache
     * @param renderer          VectorTileRenderer
     * @param onItemGestureListener onItemGestureListener
     * @param numLoaders        the number of parallel tile loaders
     */
    public LocalVectorTileLayer(Map map, TileManager tileManager,
                                VectorTileRenderer renderer, int numLoaders, ItemizedLayer.OnItemGestureListener<Geometry> onItemGestureListener) {
        super(map, tileManager, renderer);
        mOnItemGestureListener = onItemGestureListener;
        setNumLoaders(numLoaders);
        // setNumLoaders runs first so that initLoader creates the requested number of loaders.
        initLoader(getNumLoaders());
        textLayer = new SimpleTextItemLayer();
        renderer.setMapUpdateListener(textLayer);
    }

    /**
     * Candidates come from the spatial index for the visible bounding box, and then an exact
     * containment test is run. The point uses longitude as x, so hits are found only if drawable
     * geometries use the same axis order.
     */
    private List<Geometry> getGeometriesAtPoint(float screenX, float screenY) {
        List<Geometry> result = new LinkedList<>();

        // Screen position to geographic position
        GeoPoint geoPoint = mMap.viewport().fromScreenPoint3d(screenX, screenY, mRenderer.rendererProperties.heightOffset);

        // Build JTS Geometry for point
        Point p =
                (new GeometryFactory()).createPoint(new Coordinate(geoPoint.getLongitude(),geoPoint.getLatitude() ));


        BoundingBox bbox = map().getBoundingBox(0);
        org.oscim.core.Box box =
                new org.oscim.core.Box(bbox.getMinLongitude(),bbox.getMinLatitude(), bbox.getMaxLongitude(), bbox.getMaxLatitude());

        // The buffer is shared between calls and search appends to it, so it must be emptied
        // first.
        tmpEventDrawables.clear();
        ((LocalVectorTileSource)mTileSource).getSpatialDrawables().search(box, tmpEventDrawables);

        for(Drawable currPoly: tmpEventDrawables) {
            if(currPoly.getGeometry().contains(p)) {
                result.add(currPoly.getGeometry());
            }
        }

        return result;
    }

    private List<Geometry> getGeometriesAtEvent(MotionEvent e) {
        List<Geometry> result;
        // A disabled layer reports no hits, so the gesture is left unhandled.
        if (isEnabled()) {
            result = getGeometriesAtPoint(e.getX(), e.getY());
        } else {
            result = new LinkedList<>();
        }

        return result;
    }

    /**
     * Every hit is dispatched, even after one returns true. i is the position in the hit list, not
     * an element id.
     */
    private boolean dispatchLongPress(List<Geometry> geometries) {
        boolean res = false;
        for (int i = 0; i < geometries.size(); i++) {
            res |= mOnItemGestureListener.onItemLongPress(i, geometries.get(i));
        }
        return res;
    }

    private boolean dispatchSingleTap(List<Geometry> geometries) {
        boolean res = false;
        for (int i = 0; i < geometries.size(); i++) {
            res |= mOnItemGestureListener.onItemSingleTapUp(i, geometries.get(i));
        }
        return res;
    }

    // --------------- Public API of this layer

    /**
     * Add a Polygon to the current Layer
     * @see PolygonDrawable
     * @param points Coordinates of the polygon
     * @param id Id for the Polygon
     * @param areaStyle Style of the Area
     */
    public PolygonDrawable add(List<GeoPoint> points, String id,AreaStyle areaStyle) {
        return ((LocalVectorTileSource)mTileSource).add(points,id, areaStyle);
    }

    public void addText(VTMTextItemWrapper text) {
        textLayer.addText(text);
    }

    @Override
    protected TileLoader createLoader() {
        return new LocalVectorTileLoader(this);
    }

    public AreaStyle getStyleForElement(String id) {
        return ((LocalVectorTileSource)mTileSource).getStyleForElement(id);
    }

    public RenderStyle getTextStyleForMapElement(MapElement e) {
        // Builds a new style on each call, and it is the same for every element.
        return TextStyle
                .builder()
                .fontSize(16)
                .fontStyle(Paint.FontStyle.BOLD)
                .strokeColor(0xFFFFFFFF)
                .strokeWidth(3)
                .color(0xFF444444)
                .isCaption(true)
                .build();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mTileSource != null) {
            mTileSource.close();
        }
    }

    @Override
    public boolean onGesture(Gesture g, MotionEvent e) {
        boolean handled = false;

        // Only taps and long presses are dispatched. Other gestures return false.
        if (g instanceof Gesture.Tap) {
            handled = dispatchSingleTap(getGeometriesAtEvent(e));
        } else if (g instanceof Gesture.LongPress) {
            handled = dispatchLongPress(getGeometriesAtEvent(e));
        } else {
            // Currently not dispatching other than Tap and Longpress
        }

        return handled;
    }

    /**
     * Remove all elements from the Layer. I.e. reset to initial state.
     * Note: This is a complete clear and not just evicting from the tile cache
     * @throws UnsupportedOperationException when the Tilesource does not implement the 'clear' Interface
     */
    public void removeAllItems() throws UnsupportedOperationException {
        // Loaders are paused before the source is emptied so that no query runs against a
        // half-cleared source.
        pauseLoaders(true);
        if (mTileSource instanceof LocalVectorTileSource) {
            ((LocalVectorTileSource) mTileSource).clear();
        }
        else {
            throw new UnsupportedOperationException("The Tilesource does not implement the 'clear' Interface");
        }

        for (TileLoader tileLoader: mTileLoader) {
            tileLoader.cancel();
            tileLoader.dispose();
        }


        // Jobs are dropped, the manager is reset and the index is dropped so that tiles reload
        // from the now empty source.
        mTileManager.clearJobs();
        mTileManager.init();
        tmpEventDrawables.clear();
        mTileManager.dropIndex();
        textLayer.clear();
        resumeLoaders();
    }

    public void setTextLayerEnabled(boolean enabled) {
        textLayer.setEnabled(enabled);
    }

    public boolean setTileSource(TileSource tileSource) {
        // Loaders are paused and queued jobs dropped before the swap. If open fails, the previous
        // source is already closed and mTileSource stays null.
        pauseLoaders(true);
        mTileManager.clearJobs();

        if (mTileSource != null) {
            mTileSource.close();
            mTileSource = null;
        }

        TileSource.OpenResult openResult = tileSource.open();
        if (openResult != TileSource.OpenResult.SUCCESS) {
            logger.debug(openResult.getErrorMessage());
            return false;
        }

        mTileSource = tileSource;
        mTileManager.setZoomLevel(tileSource.getZoomLevelMin(), tileSource.getZoomLevelMax());

        // Relies on createLoader producing only LocalVectorTileLoader instances.
        for (TileLoader loader : mTileLoader) {
            ((LocalVectorTileLoader) loader).setDataSource(mTileSource.getDataSource());
        }

        resumeLoaders();
        return true;
    }

    @Override
    public void setzIndex(int zIndex){
        super.setzIndex(zIndex);
    }

    /**
     * Replace the Style of an existing Polygon.
     * The Geometries are left untouched, so you don't need to re-upload the new polygon.
     * @param id Id of the polygon to change.. Must be unique per-layer
     * @param areaStyle New style; Use the same instance for replacing many polygons
     */

    synchronized public void updateStyle(String id, AreaStyle areaStyle) {
        // Update the style
        ((LocalVectorTileSource)mTileSource).updateStyle(id, areaStyle);

        // Replace all Tiles which are affected by the style change
        BoundingBox boundingBox = ((LocalVectorTileSource)mTileSource).getBoundingBoxForElement(id);
        // Only tiles under the element's bounding box at the current zoom are replaced. At zoom 2,
        // longitude 0 gives tile x 2 and latitude 0 gives tile y 2.
        MapPosition mapPosition = new MapPosition();
        map().viewport().getSyncMapPosition(mapPosition);
        // The int cast truncates, which acts as floor for the non-negative tile indices.
        int minX = (int) Projection.longitudeToTileX(boundingBox.getMinLongitude(), mapPosition.getZoomLevel());
        // tile Y grows southwards, so the northern edge gives the smallest row
        int minY = (int) Projection.latitudeToTileY(boundingBox.getMaxLatitude(), mapPosition.getZoomLevel());
        int maxX = (int) Projection.longitudeToTileX(boundingBox.getMaxLongitude(), mapPosition.getZoomLevel());
        int maxY = (int) Projection.latitudeToTileY(boundingBox.getMinLatitude(), mapPosition.getZoomLevel());

        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                mTileManager.replaceTile(x, y, mapPosition.zoomLevel);
            }
        }

        mTileManager.dropIndex();
    }
}
