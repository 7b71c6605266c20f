/*
 * Runs database and file cache housekeeping as queued JobIntentService work, choosing the job by
 * the Intent's action. CLEANUP_DBCACHE first gives every building a metadata row, then trims the
 * cache to 15 buildings by removing the least recently accessed ones, and finally drops buildings
 * whose time to live has expired. CLEANUP_TTL does only that last step, and CLEANUP_TILECACHE
 * takes a building ID extra. Removal walks sub-buildings recursively and deletes each building's
 * rows in one transaction. It also deletes the building's cache directories and, when the current
 * tag's building disappears, clears the manager's tags and switches the UI.
 */
package com.dratetro.app.android.dratetro.core.cache;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Debug;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.dratetro.app.android.dratetro.core.DratetroManager;
import com.dratetro.app.android.dratetro.core.IDratetroManager;
import com.dratetro.app.android.dratetro.core.Utils;
import com.dratetro.app.android.dratetro.core.data.Tag;
import com.google.common.base.Preconditions;

import java.io.File;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheMaintenance extends JobIntentService {
    /**
     * These are the action names matched in onHandleWork. PARAMS_BID is a long extra for
     * CLEANUP_TILECACHE, where an absent extra selects all buildings.
     */
    public static final String CLEANUP_DBCACHE = "CLEANUP_DBCACHE";
    public static final String CLEANUP_TILECACHE = "CLEANUP_TILECACHE";
    public static final String CLEANUP_TTL = "CLEANUP_TTL";
    public static final String PARAMS_BID = "BID";

    private final static Logger logger = LoggerFactory.getLogger(CacheMaintenance.class);

    public CacheMaintenance() {
    }
    /**
     * JobIntentService expects the same job ID for every enqueue of one service class, hence the
     * fixed value 1.
     */
    public static void enqueueWork(Context context, Intent work) {
        JobIntentService.enqueueWork(context, CacheMaintenance.class, 1, work);
    }

    /**
     * Only a non-empty result triggers removal; removeBuildings closes the cursor itself before it
     * is closed again here.
     */
    private void deleteTtlExpiredBuildings(SQLiteDatabase sqliteDB) {
        Cursor expiredBuildingIDs = Utils.getTTLExpiredBuildingIDs(sqliteDB);
        if (expiredBuildingIDs != null) {
            if (expiredBuildingIDs.getCount() > 0) {
                logger.trace("CacheMaintenace will now delete {} buildings with TTL timed out.", expiredBuildingIDs.getCount());
                removeBuildings(expiredBuildingIDs, sqliteDB);
            }
            expiredBuildingIDs.close();
        }
    }

    /**
     * Deletes depth-first, because File.delete removes only empty directories. Only the top-level
     * result is returned, so failures inside are ignored; a directory that does not exist gives
     * false.
     */
    private boolean deleteDirectory(File directory) {
        // get list of files in path and delete all of them, even subfolders
        if (directory.exists()) {
            // Subdirectories are emptied through the recursive call before the loop moves on.
            for (File f : directory.listFiles()) {
                if (f.isDirectory()) {
                    deleteDirectory(f);
                } else {
                    f.delete();
                }
            }
        }
        return directory.delete();

    }

    /**
     * Returns -1 if the query yields no row.
     */
    private int countBuildings(SQLiteDatabase sqliteDB) {
        int count = -1;
        Cursor allBuildingIDs = sqliteDB.rawQuery("SELECT COUNT(id) FROM building", null);
        if (allBuildingIDs.moveToFirst()) {
            count = allBuildingIDs.getInt(0);
        }
        allBuildingIDs.close();
        return count;
    }

    private Cursor queryCacheMetadata(SQLiteDatabase db) {
        String table = "cache_metadata";
        String[] columns = {"building_id", "update_time"};
        String selection = null;
        String[] selectionArgs = null;
        String groupBy = null;
        String having = null;
        String orderBy = null;
        String limit = null;

        Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        return cursor;
    }

    /**
     * Ascending access_time puts the least recently used buildings first, and the LIMIT cuts the
     * list to the number to remove. Example: 18 buildings against a cap of 15 give a limit of 3,
     * which selects the three oldest accesses.
     */
    private Cursor queryOldestBuildingIds(SQLiteDatabase db, Integer limit){
        String table = "cache_metadata";
        String[] columns = {"building_id"};
        String selection = null;
        String[] selectionArgs = null;
        String groupBy = null;
        String having = null;
        String orderBy = "access_time ASC ";

        Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit.toString());
        return cursor;
    }

    /**
     * Returns null when the building has no metadata row.
     */
    private Long getCacheUpdateTime(SQLiteDatabase db, Long bid) {
        Long result = null;
        String table = "cache_metadata";
        String[] columns = {"update_time"};
        String selection = "building_id = ?";
        String[] selectionArgs = {bid.toString()};
        String groupBy = null;
        String having = null;
        String orderBy = null;
        String limit = null;

        Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        if (cursor.moveToNext()) {
            result = cursor.getLong(0);
        }
        cursor.close();
        return result;
    }

    /**
     * Returns only the direct children; removeBuildings recurses to reach deeper levels.
     */
    private Cursor querySubBuildings(SQLiteDatabase db, long bid) {
        String sql = "SELECT building_id FROM building_has_parentbuilding WHERE parentbuilding_id = " + bid;
        return db.rawQuery(sql, null);
    }

    /**
     * Must run while the building row still exists, since the address ID is read from it;
     * deleteBuilding therefore calls it before deleting the building row.
     */
    private Integer deleteAddress(SQLiteDatabase db, Long bid) {
        Preconditions.checkArgument(bid != null, "ID must not be null");
        logger.trace("Removing address for building with id {}", bid);

        Cursor query = db.query("building",
            new String[]{"address_id"},
            "id = ?",
            new String[]{bid.toString()},
            null, null, null);

        Long aid = null;
        if (query != null) {
            if (query.moveToFirst()) {
                int index = query.getColumnIndexOrThrow("address_id");
                aid = query.getLong(index);
            }
            query.close();
        }
        // When no building row was found, aid is null and the clause becomes id = null, which SQL
        // never matches, so 0 rows are deleted.
        String whereClause = "id = " + aid;
        return db.delete("address", whereClause, null);
    }

    /**
     * With asChild true, the address and every row in routes, room, edges, edge_connections, tag
     * and nodes for this building are removed as well; otherwise only the building and its
     * cache_metadata row go. The return value is the sum of deleted rows across all tables.
     */
    private Integer deleteBuilding(SQLiteDatabase db, Long bid, boolean asChild) {
        logger.trace("Removing building with id {}, cascading: {}", bid, asChild);
        Integer deletedRows = 0;
        String idLiteral = " = " + bid;

        // Turn off foreign keys and journaling before deleting
        db.execSQL("PRAGMA foreign_keys = OFF; PRAGMA journal_mode = OFF");

        db.beginTransaction();
        try {
            if (asChild) {
                deletedRows += deleteAddress(db, bid);
                deletedRows += db.delete("routes",
                    "building_id" + idLiteral, null);
                deletedRows += db.delete("room",
                    "building_id" + idLiteral, null);
                deletedRows += db.delete("edges",
                    "building_id" + idLiteral, null);
                deletedRows += db.delete("edge_connections",
                    "building_id" + idLiteral, null);
                deletedRows += db.delete("tag",
                    "building_id" + idLiteral, null);
                deletedRows += db.delete("nodes",
                    "building_id" + idLiteral, null);
            }

            deletedRows += db.delete("building",
                "id" + idLiteral, null);
            deletedRows += db.delete("cache_metadata",
                "building_id" + idLiteral, null);

            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            logger.error("Error while removing Building " + bid, e);
        } finally {
            db.endTransaction();
        }
        return deletedRows;
    }

    /**
     * Consumes and closes the given cursor. Children are removed before their parent, and each
     * sub-building cursor is closed either by the recursive call or in the else branch.
     */
    private void removeBuildings(Cursor elements, SQLiteDatabase db) {

        DratetroManager dratetroManager = DratetroManager.getInstance();
        Tag currentTag = dratetroManager.getCurrentTag();
        // -1 stands for no current building, so when there is no current tag the comparison below
        // cannot match.
        Long currentBID = -1L, currentPID = -1L;
        if (currentTag != null) {
            currentBID = currentTag.getBuildingID();
            currentPID = currentTag.getParentBuildingID();
        }
        // iterate over all buildings and their subbuildings
        while (elements.moveToNext()) {
            long bid = elements.getLong(0);

            // get children as well
            Cursor subBuildings = querySubBuildings(db, bid);
            // Example: a building with two children removes both of them, and their own children,
            // before its own rows are deleted.
            if (subBuildings != null && subBuildings.getCount() > 0) {
                logger.trace("Building {} has {} subbuildings that will be removed, too", bid, subBuildings.getCount());
                removeBuildings(subBuildings, db);
            } else if (subBuildings != null) {
                subBuildings.close();
            }
            // now delete node, edges and route entries
            deleteBuilding(db, bid, true);
            // delete cached files of the building
            deleteCacheDirectories(bid);
            // delete current tag from cache as well
            if (bid == currentBID || bid == currentPID) {

                // Removing the building the current tag belongs to, or that building's parent,
                // clears all tags held by the manager.
                dratetroManager.removeAllTags();
                // Check if we are not in background
                if (dratetroManager.getCurrentAndroidState() != IDratetroManager.AndroidState.BACKGROUND) {

                    // UI calls are made only outside BACKGROUND; runOnUiThread is needed because
                    // onHandleWork runs on a worker thread, not the main thread.
                    dratetroManager.getLifecycleController().getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dratetroManager.getLifecycleController().selectItem(2);
                        }
                    });
                }
            }
        }
        elements.close();
    }

    /**
     * Only the DESTINATIONS, MAPS and DDL directories are handled as per-building here; a failed
     * deletion is logged and not retried.
     */
    private void deleteCacheDirectories(long bid) {
        Context context = getApplicationContext();
        Map<DataHub.DirectoryName, File> contentDirectories = CacheUtils.getCacheDirectories(bid, context);
        DataHub.DirectoryName[] oneBuildingScope = {DataHub.DirectoryName.DESTINATIONS, DataHub.DirectoryName.MAPS, DataHub.DirectoryName.DDL};
        // iterate over desired directories
        for (DataHub.DirectoryName current : oneBuildingScope) {
            File toDelete = contentDirectories.get(current);
            if (deleteDirectory(toDelete)) {
                logger.trace("Cache dir {} of building {} has been successfully deleted.", toDelete, bid);
            } else {
                logger.trace("Cache dir {} of building {} could not be deleted.", toDelete, bid);
            }
        }
    }

    /**
     * OR IGNORE leaves existing rows untouched. The added rows let queryOldestBuildingIds, which
     * reads only cache_metadata, consider every building.
     */
    private void insertMissingCacheMetadata(SQLiteDatabase sqliteDB) {
        String sql = "INSERT OR IGNORE INTO cache_metadata (building_id) SELECT id AS building_id FROM building";
        sqliteDB.execSQL(sql);
    }

    public void cleanTileCacheForAllBuildings(SQLiteDatabase sqliteDB) {
        Cursor metaDataCursor = queryCacheMetadata(sqliteDB);

        while (metaDataCursor.moveToNext()) {
            long bid = metaDataCursor.getLong(0);
            int updateTime = metaDataCursor.getInt(1);
        }
        metaDataCursor.close();
    }

    public void cleanTileCacheForBuilding(SQLiteDatabase sqliteDB, long bid) {
        Long cacheTime = getCacheUpdateTime(sqliteDB, bid);
        if (cacheTime == null) {
            // Building not in database
            logger.warn("Cleaning TileCache for Building " + bid + " failed. Could not find it in Database.");
        }
    }

    protected @Override void onHandleWork(@NonNull final Intent intent) {
        if (Debug.isDebuggerConnected()) {
            Debug.waitForDebugger();
        }
        try {
            // All branches share this writable database. An SQLiteException raised while opening
            // it or in any branch ends the job with a logged warning.
            SQLiteDatabase sqliteDB = DratetroManager.getInstance().getDataHub().getCacheDatabase().getWritableDatabase();

            // determine which maintenance to run depending on the intent action
            switch (intent.getAction()) {
                // An action other than the three constants matches no case and does nothing.
                case CLEANUP_DBCACHE:
                    insertMissingCacheMetadata(sqliteDB);
                    int numberOfBuildings = countBuildings(sqliteDB);
                    int maxNumberOfBuildings = 15;
                    // Example: 20 buildings against the cap of 15 remove the 5 with the oldest
                    // access_time, and then any TTL-expired buildings among the rest.
                    if ( numberOfBuildings > maxNumberOfBuildings) {
                        logger.trace("CacheMaintenace will now delete {} buildings.", numberOfBuildings - maxNumberOfBuildings);
                        Cursor oldestBuildingIds = queryOldestBuildingIds(sqliteDB, numberOfBuildings - maxNumberOfBuildings);
                        // iterate over all old entries and delete them
                        removeBuildings(oldestBuildingIds, sqliteDB);
                    }
                    // delete expired buildings as well
                    deleteTtlExpiredBuildings(sqliteDB);
                    break;
                case CLEANUP_TTL:
                    deleteTtlExpiredBuildings(sqliteDB);
                    break;
                case CLEANUP_TILECACHE:
                    logger.trace("CacheMaintenace will now clean the TileCache");
                    // A missing extra yields -1, which takes the all-buildings path.
                    long bidExtra = intent.getLongExtra(PARAMS_BID, -1);
                    if (bidExtra != -1) {
                        cleanTileCacheForBuilding(sqliteDB, bidExtra);
                    } else {
                        cleanTileCacheForAllBuildings(sqliteDB);
                    }
                    break;
            }
        } catch (SQLiteException e) {
            logger.warn("Cannot run CacheMaintenance, maybe there is no building in the DB, yet: ", e);
        }
    }
}
