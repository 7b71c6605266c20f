/*
 * Turns locally stored polygons into render buckets for one tile. loadTile derives a line scale
 * from zoom and latitude, attaches a fresh RenderBuckets to the tile and queries the data source,
 * which calls back process for each element and then completed. process handles only polygons: it
 * looks up the AreaStyle through the layer by the element's id tag and adds the element to a mesh
 * or polygon bucket. completed prepares the buckets and resets per-element state before reporting
 * the result.
 */
package org.oscim.layers.vector.local;

import org.oscim.core.MapElement;
import org.oscim.core.MercatorProjection;
import org.oscim.core.Tile;
import org.oscim.layers.tile.MapTile;
import org.oscim.layers.tile.TileLoader;
import org.oscim.renderer.bucket.CircleBucket;
import org.oscim.renderer.bucket.LineBucket;
import org.oscim.renderer.bucket.LineTexBucket;
import org.oscim.renderer.bucket.MeshBucket;
import org.oscim.renderer.bucket.PolygonBucket;
import org.oscim.renderer.bucket.RenderBuckets;
import org.oscim.theme.styles.AreaStyle;
import org.oscim.theme.styles.CircleStyle;
import org.oscim.theme.styles.ExtrusionStyle;
import org.oscim.theme.styles.LineStyle;
import org.oscim.theme.styles.RenderStyle;
import org.oscim.theme.styles.SymbolStyle;
import org.oscim.theme.styles.TextStyle;
import org.oscim.tiling.ITileDataSource;
import org.oscim.tiling.QueryResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalVectorTileLoader extends TileLoader implements RenderStyle.Callback {

  static final Logger logger = LoggerFactory.getLogger(LocalVectorTileLoader.class);

  /**
   * Number of bucket levels; getValidLayer clamps element layers into 0..10.
   */
  protected static final byte LAYERS = 11;
  protected static final double STROKE_INCREASE = 1.4;
  public static final byte STROKE_MIN_ZOOM = 12;
  /**
   * When true, every area goes to a mesh bucket regardless of its style.
   */
  public static boolean USE_MESH_POLY = false;

  private final LocalVectorTileLayer layer;

  /**
   * Element being processed; the render callbacks read it and clearState drops it.
   */
  protected MapElement mElement;

  protected ITileDataSource mTileDataSource;

  protected RenderBuckets mBuckets;

  protected int mCurBucket;
  protected LineBucket mCurLineBucket;
  protected float mLineScale = 1;

  public LocalVectorTileLoader(LocalVectorTileLayer layer) {
    super(layer.getManager());
    this.layer=layer;
  }

  @Override
  public void cancel() {
    if (mTileDataSource != null)
      mTileDataSource.cancel();
  }

  protected void clearState() {
    mCurLineBucket = null;
    mElement = null;
  }

  @Override
  public void completed(QueryResult result) {
    QueryResult result2 = QueryResult.SUCCESS;
    // Buckets are finalized before super.completed reports the tile's result.
    mBuckets.prepare();
    clearState();

    super.completed(result);
  }

  @Override
  public void dispose() {
    if (mTileDataSource != null)
      mTileDataSource.dispose();
  }

  @Override
  public boolean loadTile(MapTile tile) {
    if (mTileDataSource == null) {
      logger.error("no tile source is set");
      return false;
    }

    // approximation for tilt-scale.
    double lat = MercatorProjection.toLatitude(tile.y);

    // The result is 1.4 raised to (zoom - 12), floored at 1. Zoom 14 gives 1.96, and zoom 10 gives
    // about 0.51, which is raised to 1.
    mLineScale = (float) Math.pow(STROKE_INCREASE, tile.zoomLevel - STROKE_MIN_ZOOM);

    if (mLineScale < 1f)
      mLineScale = 1;

    // The scale is then multiplied by 0.4 + 0.6·sin|lat|, which is 0.4 at the equator and 1 at the
    // poles. For example, zoom 14 at 30° gives 1.96 × 0.7 ≈ 1.37.
    mLineScale *= 0.4f + 0.6f * (float) Math.sin(Math.abs(lat) * (Math.PI / 180));

    RenderBuckets buckets = new RenderBuckets();
    mBuckets = buckets;

    // indicate that this tile has data
    tile.data = buckets;

    try {
      // An exception reports FAILED without preparing the buckets, and the method returns true
      // either way.
      mTileDataSource.query(tile, this);
    } catch (NullPointerException e) {
      super.completed(QueryResult.FAILED);
      logger.error("NPE {} {}", tile, e.getMessage());
    } catch (Exception e) {
      super.completed(QueryResult.FAILED);
      logger.error("#1 {} {} {}", tile, e.getMessage(), mTileDataSource);
    }
    return true;

  }

  @Override
  public void process(MapElement element, MapElement originalElement) {
    // Elements that arrive after a cancel, or once the tile has left LOADING, are ignored.
    if (isCanceled() || !mTile.state(MapTile.State.LOADING)) {
      return;
    }

    mElement = element;

    switch (element.type) {
      case POLY:
        // Process polygon
        mCurBucket = getValidLayer(element.layer);
        // The bucket index is the clamped layer plus the raw layer. With layers numbered from 121,
        // as the local tile source assigns them, the first polygon lands in bucket 10 + 121 = 131
        // and the next in 132.
        renderArea(layer.getStyleForElement(element.tags.get("id").value), element.layer);
        break;
      default:
        break;
    }
    clearState();
  }

  @Override
  public void renderArea(AreaStyle area, int level) {
    // Areas are skipped on tiles zoomed out below the style's fadeScale.
    if (mTile.zoomLevel < area.fadeScale)
      return;

    int l = mCurBucket + level;

    if (USE_MESH_POLY || area.mesh) {
      MeshBucket ml = mBuckets.getMeshBucket(l);
      ml.area = area;
      ml.addMesh(mElement);
    } else {
      PolygonBucket pl = mBuckets.getPolygonBucket(l);
      pl.area = area;
      pl.addPolygon(mElement);
    }
  }

  @Override
  public void renderCircle(CircleStyle circle, int level) {
    int l = mCurBucket + level;
    CircleBucket cl = mBuckets.getCircleBucket(l);
    cl.circle = circle;
    cl.addCircle(mElement);
  }

  @Override
  public void renderExtrusion(ExtrusionStyle extrusions, int level) {

  }

  @Override
  public void renderSymbol(SymbolStyle symbol) {

  }

  @Override
  public void renderText(TextStyle text) {

  }

  @Override
  public void renderWay(LineStyle line, int level) {
    int l = mCurBucket + level;

    if (line.stipple != 0 || line.texture != null) {

      // draw textured lines..
      LineTexBucket lt = mBuckets.getLineTexBucket(l);
      // The first line added to a bucket fixes its style and scale, and later lines in that bucket
      // keep them.
      if (lt.line == null) {
        lt.line = line;
        lt.scale = line.fixed ? 1 : mLineScale;
        // limit line coord to tile + some border to hide sharp ends.
        lt.setExtents(-16, Tile.SIZE + 16);
      }
      lt.addLine(mElement);
    } else {

      LineBucket ll = mBuckets.getLineBucket(l);
      if (ll.line == null) {
        ll.line = line;
        ll.scale = line.fixed ? 1 : mLineScale;
        ll.setExtents(-16, Tile.SIZE + 16);
      }
      // Outline styles only configure the bucket; their geometry is not added.
      if (!line.outline)
        ll.addLine(mElement);
    }
  }

  public void setDataSource(ITileDataSource tileDataSource) {
    // The previous source is disposed before the new one is stored.
    dispose();
    mTileDataSource = tileDataSource;
  }

  /**
   * Clamps into 0..LAYERS-1: -3 becomes 0 and 15 becomes 10.
   */
  private static int getValidLayer(int layer) {
    if (layer < 0) {
      return 0;
    } else if (layer >= LAYERS) {
      return LAYERS - 1;
    }
    return layer;
  }
}
