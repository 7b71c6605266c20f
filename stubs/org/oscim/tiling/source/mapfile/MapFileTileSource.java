// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.tiling.source.mapfile;

import org.oscim.core.BoundingBox;
import org.oscim.layers.tile.MapTile;
import org.oscim.tiling.ITileDataSink;
import org.oscim.tiling.ITileDataSource;
import org.oscim.tiling.QueryResult;
import org.oscim.tiling.TileSource;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A Mapsforge binary map file. setMapFile reads the file header (magic "mapsforge binary OSM",
 * header size, version, file size, date, bounding box in microdegrees) for the map info; a file
 * that is missing or has no such header is refused. The ways and POIs are not decoded (nothing
 * is drawn): a tile query succeeds, with no elements, for tiles that touch the file's area and
 * gives TILE_NOT_FOUND elsewhere.
 */
public class MapFileTileSource extends TileSource {
    static final String MAGIC = "mapsforge binary OSM";

    private final int mOverZoom;
    private String mMapFile;
    private String mPreferredLanguage;
    private MapInfo mMapInfo;

    public MapFileTileSource(int zoomMin, int zoomMax, int overZoom) {
        super(zoomMin, zoomMax);
        mOverZoom = overZoom;
    }

    /** True when the file exists and has a map file header. */
    public boolean setMapFile(String filename) {
        File f = new File(filename);
        if (!f.isFile() || !f.canRead())
            return false;
        try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
            byte[] magic = new byte[MAGIC.length()];
            in.readFully(magic);
            if (!MAGIC.equals(new String(magic, StandardCharsets.US_ASCII)))
                return false;
            in.readInt(); // header size
            in.readInt(); // file version
            in.readLong(); // file size
            in.readLong(); // date of creation
            double minLat = in.readInt() / 1E6;
            double minLon = in.readInt() / 1E6;
            double maxLat = in.readInt() / 1E6;
            double maxLon = in.readInt() / 1E6;
            mMapInfo = new MapInfo(new BoundingBox(minLat, minLon, maxLat, maxLon));
        } catch (IOException e) {
            return false;
        }
        mMapFile = filename;
        return true;
    }

    public void setPreferredLanguage(String language) {
        mPreferredLanguage = language;
    }

    public MapInfo getMapInfo() {
        return mMapInfo;
    }

    @Override
    public OpenResult open() {
        if (mMapFile == null || mMapInfo == null)
            return new OpenResult("no map file set");
        return OpenResult.SUCCESS;
    }

    @Override
    public void close() {
    }

    @Override
    public ITileDataSource getDataSource() {
        final BoundingBox box = mMapInfo.boundingBox;
        return new ITileDataSource() {
            @Override
            public void query(MapTile tile, ITileDataSink sink) {
                long minX = Projection.longitudeToTileX(box.getMinLongitude(), tile.zoomLevel);
                long maxX = Projection.longitudeToTileX(box.getMaxLongitude(), tile.zoomLevel);
                long minY = Projection.latitudeToTileY(box.getMaxLatitude(), tile.zoomLevel);
                long maxY = Projection.latitudeToTileY(box.getMinLatitude(), tile.zoomLevel);
                boolean inside = tile.tileX >= minX && tile.tileX <= maxX && tile.tileY >= minY && tile.tileY <= maxY;
                sink.completed(inside ? QueryResult.SUCCESS : QueryResult.TILE_NOT_FOUND);
            }

            @Override
            public void dispose() {
            }

            @Override
            public void cancel() {
            }
        };
    }
}
