// Stand-in for the forked VTM map engine (a renderer, unpublished; GL does not run here): written from the callers in this repo.
package org.oscim.android.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.oscim.core.Tile;
import org.oscim.tiling.ITileCache;

import java.io.File;

/**
 * Fetched tiles in an SQLite database (cacheDirectory/dbName). When the stored data grows beyond
 * the cache size (bytes), the least recently used tiles are removed.
 */
public class TileCache implements ITileCache {
    private final SQLiteDatabase mDb;
    private long mCacheSize = Long.MAX_VALUE;

    public TileCache(Context context, String cacheDirectory, String dbName) {
        File dir = cacheDirectory != null ? new File(cacheDirectory) : context.getCacheDir();
        dir.mkdirs();
        mDb = SQLiteDatabase.openOrCreateDatabase(new File(dir, dbName), null);
        mDb.execSQL("CREATE TABLE IF NOT EXISTS tiles (x INTEGER NOT NULL, y INTEGER NOT NULL, z INTEGER NOT NULL, "
                + "time INTEGER NOT NULL, last_access INTEGER NOT NULL, data BLOB NOT NULL, PRIMARY KEY(x, y, z))");
    }

    @Override
    public synchronized void setCacheSize(long size) {
        mCacheSize = size;
        trim();
    }

    @Override
    public synchronized byte[] getTile(Tile tile) {
        String[] args = {String.valueOf(tile.tileX), String.valueOf(tile.tileY), String.valueOf(tile.zoomLevel)};
        try (Cursor c = mDb.rawQuery("SELECT data FROM tiles WHERE x = ? AND y = ? AND z = ?", args)) {
            if (!c.moveToFirst()) return null;
            byte[] data = c.getBlob(0);
            ContentValues v = new ContentValues();
            v.put("last_access", System.currentTimeMillis());
            mDb.update("tiles", v, "x = ? AND y = ? AND z = ?", args);
            return data;
        }
    }

    @Override
    public synchronized void saveTile(Tile tile, byte[] data) {
        long now = System.currentTimeMillis();
        ContentValues v = new ContentValues();
        v.put("x", tile.tileX);
        v.put("y", tile.tileY);
        v.put("z", tile.zoomLevel);
        v.put("time", now);
        v.put("last_access", now);
        v.put("data", data);
        mDb.insertWithOnConflict("tiles", null, v, SQLiteDatabase.CONFLICT_REPLACE);
        trim();
    }

    private void trim() {
        while (true) {
            long total;
            try (Cursor c = mDb.rawQuery("SELECT COALESCE(SUM(LENGTH(data)), 0) FROM tiles", null)) {
                c.moveToFirst();
                total = c.getLong(0);
            }
            if (total <= mCacheSize) return;
            mDb.execSQL("DELETE FROM tiles WHERE rowid = (SELECT rowid FROM tiles ORDER BY last_access LIMIT 1)");
        }
    }
}
