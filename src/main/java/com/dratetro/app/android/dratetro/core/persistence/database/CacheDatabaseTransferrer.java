package com.dratetro.app.android.dratetro.core.persistence.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dratetro.app.android.dratetro.core.DratetroManager;
import com.dratetro.app.android.dratetro.core.IDratetroManager;
import com.dratetro.app.android.dratetro.core.Utils;
import com.dratetro.app.android.dratetro.core.cache.Broadcast;
import com.dratetro.app.android.dratetro.core.helper.PointD;
import com.dratetro.app.android.dratetro.core.helper.RegionPolygon;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteStatement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds per-transfer state, so one instance serves one transfer at a time; nothing here
 * synchronizes access.
 */
public class CacheDatabaseTransferrer {
    private static final Logger logger = LoggerFactory.getLogger(CacheDatabaseTransferrer.class);
    // Class properties
    private final Context context;
    /**
     * Reusable buffer for the schema and index statements, cleared with setLength(0) before each
     * statement is built.
     */
    private StringBuilder sqlBuilder;
    private SQLiteDatabase sourceDatabase;
    private SQLiteDatabase destinationDatabase;
    private ArrayList<String> pendingTables;
    /**
     * When true, transferBuildingData first creates the target tables from the source schema; run
     * sets it to false after a parent transfer so the tables are not re-created.
     */
    private boolean copyStructure;
    /**
     * Gates updateCacheMetadata; when false, the source cache_metadata table is not touched.
     */
    private boolean updateLastUsed;
    /**
     * Primitive long, so it is 0 until executeTransfer or setBuildingID assigns a building.
     */
    private long buildingId;
    /**
     * Tag id passed to executeTransfer(String), returned by getCurrentBuildingTag; stays "" when a
     * transfer is started by building id.
     */
    private String tagId = "";
    // Remapped buildingID to ParentID, if existing (redirect)
    private String remappedBuildingId;
    /**
     * Parent of buildingId as found in building_has_parentbuilding, or null when there is none or
     * the lookup failed.
     */
    private Long parentBuildingId;

    /**
     * Short form: rejects a null source, copies no schema (copyStructure keeps its default false)
     * and updates last-used metadata.
     */
    public CacheDatabaseTransferrer(Context context, SQLiteDatabase src, SQLiteDatabase dst) {
        updateLastUsed = true;
        sqlBuilder = new StringBuilder();
        remappedBuildingId = null;
        parentBuildingId = null;
        this.context = context;
        this.sourceDatabase = Preconditions.checkNotNull(src, "Source database must no be null");
        this.destinationDatabase = dst;

        // Only ever initialized.
        this.pendingTables = new ArrayList<>();
    }

    // Constructor
    public CacheDatabaseTransferrer(Context context, SQLiteDatabase src, SQLiteDatabase dst, boolean structure, boolean updateLastUsed) {
        // No null check on src here; updateLastUsed is set to true and then overwritten by the
        // argument a few lines below.
        this.updateLastUsed = true;
        this.sqlBuilder = new StringBuilder();
        this.remappedBuildingId = null;
        this.parentBuildingId = null;
        this.context = context;
        this.sourceDatabase = src;
        this.destinationDatabase = dst;
        this.copyStructure = structure;
        this.updateLastUsed = updateLastUsed;
        this.pendingTables = new ArrayList<>();
    }

    /**
     * Maps each tag of the current building to every region polygon that contains the tag's node
     * position. It reads the copied tag and nodes rows from the destination, so it must run after
     * transferBuildingData.
     */
    private void populateTagRegions() {
        List<RegionPolygon> regions;

        // Composite primary key plus INSERT OR REPLACE below means a rerun does not duplicate
        // (tag, region) pairs.
        this.destinationDatabase.execSQL("CREATE TABLE IF NOT EXISTS tag_in_region (tag_id INT, region_id INT, PRIMARY KEY (tag_id, region_id))");

        // Joins tags to their nodes on both node_id and building_id, because node ids are only
        // unique within a building.
        Cursor cursor = this.destinationDatabase.rawQuery("SELECT tag.id, lat, lon FROM tag JOIN nodes ON (nodes.node_id = tag.node_id AND nodes.building_id = tag.building_id) WHERE tag.building_id = ?", new String[]{Long.toString(this.buildingId)});
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    regions = this.loadRegionPolygons();
                    do {
                        // Prep / increment coordinates
                        PointD point = new PointD(cursor.getDouble(cursor.getColumnIndexOrThrow("lat")) + 90, cursor.getDouble(cursor.getColumnIndexOrThrow("lon")) + 180);
                        // The tag id is concatenated into the INSERT inside quotes, so the stored
                        // value goes in as a text literal.
                        String tagId = cursor.getString(cursor.getColumnIndexOrThrow("id"));

                        // Check if in region(s)
                        for (RegionPolygon r : regions) {
                            // Points and polygon vertices both use the same +90 / +180 shift, so
                            // the hit test compares values in one shifted space; for example, lat
                            // -33.5 and lon -70.6 become 56.5 and 109.4.
                            if (Utils.hitTestPolygon(r, point)) {
                                // A tag that lies inside several overlapping regions gets one row
                                // per region.
                                this.destinationDatabase.execSQL("INSERT OR REPLACE INTO tag_in_region (tag_id, region_id) VALUES ('" + tagId + "', " + r.getId() + ")");
                            }
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
    }

    // Executes a statement without return value
    private void executeStatement(String statement) {
        // An empty string is skipped, which happens when the last batch in queryRowsForCopyGrouped
        // was flushed exactly at the batch limit.
        if (!statement.isEmpty()) {
            SQLiteStatement sqliteStatement = destinationDatabase.compileStatement(statement);
            try {
                sqliteStatement.execute();
            } finally {
                sqliteStatement.close();
            }
        }
    }

    private void copyTableSchema(String table) {
        // Null means that no column is forced UNIQUE beyond what the source declares.
        copyTableSchemaWithUniqueColumns(table, null);
    }

    // Copies the table information directly from the source database
    private void copyTableSchemaWithUniqueColumns(String table, String[] makeColumnUnique) {
        String type;
        String pk;
        String primaryKeyClause = ",\n PRIMARY KEY (";
        String name;
        Cursor indexCursor;
        Cursor indexInfoCursor;
        String indexInfoColumnName;
        String indexName;
        boolean primaryKey = false;
        List<String> uniqueColumns = null;

        // Wrapped as a List only to use contains() while the columns are scanned.
        if (makeColumnUnique != null) {
            uniqueColumns = Arrays.asList(makeColumnUnique);
        }
        Cursor cursor = sourceDatabase.rawQuery("PRAGMA table_info([" + table + "])", null);
        if (!cursor.moveToFirst()) {
            cursor.close();
            return;
        }

        // Create
        sqlBuilder.setLength(0);
        // IF NOT EXISTS leaves an existing destination table and its data as they are, so the
        // schema is never changed on a second run.
        sqlBuilder.append("CREATE TABLE IF NOT EXISTS ");
        sqlBuilder.append(table);
        sqlBuilder.append(" (\n");
        do {
            //Type
            type = mapColumnType(cursor.getString(cursor.getColumnIndex("type")));
            name = cursor.getString(cursor.getColumnIndex("name"));
            pk = cursor.getString(cursor.getColumnIndex("pk"));
            sqlBuilder.append(name);
            sqlBuilder.append(" ");
            sqlBuilder.append(type);
            // Non-key columns may get a UNIQUE constraint when they are named in makeColumnUnique;
            // key columns are gathered for one trailing PRIMARY KEY clause.
            if (pk.equals("0")) {
                if (pk.equals("UNIQUE") || (uniqueColumns != null && uniqueColumns.contains(name))) {
                    sqlBuilder.append(" UNIQUE ");
                }
            } else {
                primaryKeyClause = primaryKeyClause + name + ", ";
                primaryKey = true;
            }
            // A separator is added after every column except the last, so the column list has no
            // trailing comma before ");" or the key clause.
            if (cursor.getPosition() < (cursor.getCount() - 1)) {
                sqlBuilder.append(",\n");
            }
        } while (cursor.moveToNext());
        if (primaryKey) {
            // Drops the final ", " and closes the list, turning "PRIMARY KEY (tag_id, region_id, "
            // into "PRIMARY KEY (tag_id, region_id)".
            primaryKeyClause = primaryKeyClause.substring(0, primaryKeyClause.length() - 2) + ")";
            sqlBuilder.append(primaryKeyClause);
        }
        sqlBuilder.append(");");
        cursor.close();
        // The table must exist before its indexes can be created below.
        executeStatement(sqlBuilder.toString());

        // Get indices
        indexCursor = sourceDatabase.rawQuery("PRAGMA index_list(" + table + ")", null);
        // Each source index is re-created by name on the destination table, keeping its UNIQUE
        // flag.
        if (indexCursor.moveToFirst()) {
            do {
                sqlBuilder.setLength(0);
                // Check index info
                indexName = indexCursor.getString(indexCursor.getColumnIndex("name"));
                // Index info gives one row per indexed column; only the first row's column is read
                // below, so a multi-column index is re-created over that column alone.
                indexInfoCursor = sourceDatabase.rawQuery("PRAGMA index_info(" + indexName + ")", null);

                // Skip automatic indices and indices without info
                if (indexName.contains("sqlite_autoindex") || !indexInfoCursor.moveToFirst()) {
                    // sqlite_autoindex entries come from UNIQUE or PRIMARY KEY constraints and are
                    // rebuilt by the CREATE TABLE above.
                    indexInfoCursor.close();
                    continue;
                }

                // Get column name of the index
                indexInfoColumnName = indexInfoCursor.getString(indexInfoCursor.getColumnIndex("name"));

                // Check uniqueness
                boolean indexUnique = indexCursor.getInt(indexCursor.getColumnIndex("unique")) > 0;
                if (indexUnique) {
                    sqlBuilder.append("CREATE UNIQUE INDEX IF NOT EXISTS ");
                } else {
                    sqlBuilder.append("CREATE INDEX IF NOT EXISTS ");
                }
                sqlBuilder.append(indexName);
                // Names are inserted without quoting, so table, index and column names must be
                // plain identifiers.
                sqlBuilder.append(" ON ").append(table).append("(").append(indexInfoColumnName).append(");\n\n");
                executeStatement(sqlBuilder.toString());
                indexInfoCursor.close();
            } while (indexCursor.moveToNext());
            // Runs the last built index statement once more; IF NOT EXISTS makes that repeat do
            // nothing, and an empty buffer is skipped by executeStatement.
            executeStatement(sqlBuilder.toString());
        }
        indexCursor.close();
    }

    /**
     * Reads the region outlines of the current building from the destination into polygons. Vertex
     * rows are ordered by region id and then by ord, so each region's vertices arrive together and
     * in drawing order.
     */
    private List<RegionPolygon> loadRegionPolygons() {
        List<RegionPolygon> regions = new ArrayList<>();

        // Build the region polygons
        Cursor cursor = this.destinationDatabase.rawQuery("SELECT r.id, rhv.lat, rhv.lon FROM building_has_region as bhr INNER JOIN region AS r ON (r.id = bhr.region_id) INNER JOIN region_has_vertices AS rhv ON (r.id = rhv.region_id) WHERE bhr.building_id = ? ORDER BY r.id ASC, rhv.ord ASC", new String[]{Long.toString(this.buildingId)});
        // No rows gives an empty list, and populateTagRegions then records no mappings.
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    ArrayList<PointD> coordinates = new ArrayList<>();
                    // -1 marks that no region has been seen yet before the first row is read.
                    long polygonId = -1;
                    do {
                        // Build up current polygon vertices coordinates -> new polygon
                        long id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                        // A change of region id on a middle row closes the polygon collected so
                        // far under the previous id, before the current row's vertex is added.
                        if ((id != polygonId) && !(cursor.isFirst() || cursor.isLast())) {
                            // Current coordinates build a polygon, thats a region -> add
                            regions.add(new RegionPolygon(polygonId, coordinates));
                            // Start over (since we're somewhere else)
                            coordinates = new ArrayList<>();
                        }

                        // Build coordinate array for polygon
                        coordinates.add(new PointD(cursor.getDouble(cursor.getColumnIndexOrThrow("lat")) + 90, cursor.getDouble(cursor.getColumnIndexOrThrow("lon")) + 180));

                        // The last row closes the open polygon under its own id.
                        if (cursor.isLast()) {
                            // End of result = complete polygon -> add
                            regions.add(new RegionPolygon(id, coordinates));
                        }

                        // Store current polygon id for next iteration
                        polygonId = id;
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
        return regions;
    }

    // Adds the views including the tag/region mapping
    public void addViews() {
        // Convenience overload that also fills tag_in_region.
        addViews(true);
    }

    // Adds the tagdetails view and, if requested, the tag/region mapping
    public void addViews(boolean addTagHasRegionTables) {
        // The view and the region mapping read copied rows, so this runs after
        // transferBuildingData in run.
        try {
            // tag_details
            destinationDatabase.execSQL("DROP VIEW IF EXISTS tagdetails;");
            // Dropping first means each transfer gets the current view definition. The view turns
            // tag_has_attributes rows into columns: each LEFT OUTER JOIN picks one attribute name,
            // so a tag lacking that attribute still appears, with NULL in that column. LIKE
            // without wildcards acts as a case-insensitive match for ASCII names.
            destinationDatabase.execSQL("CREATE VIEW IF NOT EXISTS tagdetails AS SELECT DISTINCT tag.id AS _id, tag.parent_id, floor, building.name AS building_name, tag.building_id, displayname, description, nodes.lat AS lat, nodes.lon AS lon, hideFromSearch "
                    + "FROM tag JOIN building ON (tag.building_id = building.id) "
                    + "JOIN nodes ON (tag.node_id = nodes.node_id AND tag.building_id = nodes.building_id) "
                    + "LEFT OUTER JOIN (SELECT tag_id AS attr1_id, attribute_value AS displayname FROM tag_has_attributes WHERE attribute_name LIKE 'displayname') ON tag.id = attr1_id "
                    + "LEFT OUTER JOIN (SELECT tag_id AS attr2_id, attribute_value AS description FROM tag_has_attributes WHERE attribute_name LIKE 'description') ON tag.id = attr2_id "
                    + "LEFT OUTER JOIN (SELECT tag_id AS attr3_id, attribute_value AS floor FROM tag_has_attributes WHERE attribute_name LIKE 'floor') ON tag.id = attr3_id "
                    + "LEFT OUTER JOIN (SELECT tag_id AS attr4_id, attribute_value AS hideFromSearch FROM tag_has_attributes WHERE attribute_name LIKE 'hideFromSearch') ON tag.id = attr4_id;");
            // The view alone is created when false; tag_in_region is then left as it was.
            if (addTagHasRegionTables) {
                populateTagRegions();
            }
        } catch (IllegalStateException e) {
            // this might happen when thread is interrupted
            logger.error("Error while adding Views in CDT, maybe Thread got interrupted.");
        }
    }

    // Creates the search (FTS) table
    public void createFTSTable() {
        // The drop runs on the calling thread before the worker starts, so the worker's plain
        // CREATE VIRTUAL TABLE does not hit an existing table.
        destinationDatabase.execSQL("DROP TABLE IF EXISTS tag_searching;");
        // The search table is filled asynchronously; run and onPostExecute continue without
        // waiting for it.
        Thread thread = new Thread(this::createSearchTable);
        thread.start();
    }

    /**
     * Builds the fts5 search index from the tagdetails view, room contents and keywords; an SQL
     * failure at any step ends the fill quietly and leaves the table as far as it got.
     */
    private void createSearchTable() {
        try {
            // Porter stemming over unicode61, with diacritics removed and '.', ',', '_' and '-'
            // kept inside tokens, so a room label such as B.2-14 stays one searchable token.
            destinationDatabase.execSQL("CREATE VIRTUAL TABLE tag_searching USING fts5(tag_id , displayname, description, keyword, lat, lon, floor, tokenize = \"porter unicode61 remove_diacritics 2 tokenchars '.,_-'\");");
            indexTagDetails();
            indexTagRoomContent();
            indexTagKeywords();
        } catch (SQLException ignored) {
        }
    }

    /**
     * Maps a source column type to one of int, text or blob by prefix. Order matters only where
     * prefixes overlap; for example "integer" matches "int", and "tinyint" falls through to its
     * own branch. Unknown types become text.
     */
    private String mapColumnType(String type) {
        if (type.startsWith("int")) {
            return "int";
        } else if (type.startsWith("varchar")) {
            return "text";
        } else if (type.startsWith("double")) {
            // Floating and decimal types are stored as text in the copy.
            return "text";
        } else if (type.startsWith("mediumblob")) {
            return "blob";
        } else if (type.startsWith("text")) {
            return "text";
        } else if (type.startsWith("decimal")) {
            return "text";
        } else if (type.startsWith("float")) {
            return "text";
        } else if (type.startsWith("real")) {
            return "text";
        } else if (type.startsWith("binary")) {
            return "blob";
        } else if (type.startsWith("tinyint")) {
            return "int";
        } else if (type.startsWith("mediumint")) {
            return "int";
        } else if (type.startsWith("bigint")) {
            return "int";
        } else if (type.startsWith("blob")) {
            return "blob";
        } else if (type.startsWith("longblob")) {
            return "blob";
        } else if (type.startsWith("tinyblob")) {
            return "blob";
        }
        // Fallback for types that none of the prefixes match.
        return "text";
    }

    /**
     * Adds one search row per tag of the building, taking name, description, position and floor
     * from tagdetails.
     */
    private void indexTagDetails() {
        try {
            destinationDatabase.execSQL("INSERT INTO tag_searching ('tag_id', 'displayname', 'description', 'lat', 'lon', 'floor') SELECT _id AS tag_id, displayname, description, lat, lon, floor FROM tagdetails WHERE building_id = @bid;", new String[]{String.valueOf(buildingId)});
            getClass().getCanonicalName();
        } catch (SQLiteException e) {
            getClass().getCanonicalName();
        }
    }

    /**
     * Adds one search row per tag-keyword pair, so a tag with three keywords yields three extra
     * rows carrying the same tag data.
     */
    private void indexTagKeywords() {
        try {
            destinationDatabase.execSQL("INSERT INTO tag_searching('tag_id', 'displayname', 'description', 'keyword', 'lat', 'lon', 'floor') SELECT t._id AS tag_id, t.displayname, t.description, k.keyword, t.lat, t.lon, t.floor FROM tagdetails AS t INNER JOIN tag_has_keyword AS thk ON (thk.tag_id = t._id) INNER JOIN keywords AS k ON (thk.keyword_id = k.id) WHERE building_id = @bid;", new String[]{String.valueOf(buildingId)});
            getClass().getCanonicalName();
        } catch (SQLiteException e) {
            getClass().getCanonicalName();
        }
    }

    /**
     * Adds one search row per room content entry linked to a tag; the content text goes into the
     * description column, so room contents are searched there.
     */
    private void indexTagRoomContent() {
        try {
            destinationDatabase.execSQL("INSERT INTO tag_searching('tag_id', 'displayname', 'description', 'lat', 'lon', 'floor') SELECT t._id AS tag_id, t.displayname, rhc.content, t.lat, t.lon, t.floor FROM tagdetails AS t INNER JOIN tag_has_room AS thr ON (thr.tag_id = t._id) INNER JOIN room_has_content AS rhc ON (thr.room_id = rhc.room_id) WHERE building_id = @bid;", new String[]{String.valueOf(buildingId)});
            getClass().getCanonicalName();
        } catch (SQLiteException e) {
            getClass().getCanonicalName();
        }
    }

    /**
     * While remappedBuildingId is set, any building_id column outside the building table is
     * rewritten to that id; every other value is returned unchanged. For example, during the
     * parent pass with remappedBuildingId "42", a nodes row with building_id 7 is written with 42.
     */
    private String remapBuildingId(String tablename, String columnname, String value) {
        if (!((remappedBuildingId == null)
                || !columnname.equals("building_id")
                || tablename.equals("building")
        )) {
            return remappedBuildingId;
        } else if (!(remappedBuildingId == null)
                && columnname.equals("id")
                && tablename.equals("building")) {
        }

        return value;
    }

    // Make sure parent buildingID stays intact
    private Long findParentBuildingId(Long buildingId) {
        // Returns the first parent id recorded for the building, or null when there is no row or
        // the query throws an SQLiteException.
        long parentBuildingId;
        Cursor cursor = null;

        try {
            // Attempt to load parentBuildingId
            cursor = sourceDatabase.rawQuery("SELECT parentbuilding_id FROM building_has_parentbuilding WHERE building_id = ? LIMIT 1;", new String[]{buildingId.toString()});
            if (cursor != null && cursor.moveToFirst()) {
                parentBuildingId = cursor.getLong(cursor.getColumnIndex("parentbuilding_id"));
                return parentBuildingId;
            }
        } catch (SQLiteException ignored) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Turns on remapping in remapBuildingId for every later copy until it is cleared.
     */
    private void setRemappedBuildingId(String buildingId) {
        this.remappedBuildingId = buildingId;
    }

    /**
     * Ungrouped form of the copy; copies every matching row.
     */
    private List<String> queryRowsForCopy(String tablename, String wherestring, String[] whereargument, String keepResultsforColumn) {
        return queryRowsForCopyGrouped(tablename, wherestring, whereargument, keepResultsforColumn, null);
    }

    // Gets all unique rows and prepare copy SQL statement from sourcedatabase/tablename
    // keepResultsforColumn will keep all items that are referenced in tablename.foreignKeyColumn
    private List<String> queryRowsForCopyGrouped(String tablename, String wherestring, String[] whereargument, String keepResultsforColumn, String groupby) {
        // SQL
        StringBuilder statement = new StringBuilder();

        // Columncount
        int columnCount;
        // Copies the matching source rows into the destination and returns the values of
        // keepResultsforColumn, with null kept as the string "NULL", so callers can follow
        // references into related tables. Rows become "INSERT OR REPLACE INTO t SELECT 'v1' AS
        // 'c1', ... UNION SELECT 'v2', ...", where only the first SELECT names the columns. For
        // example, 1001 rows produce statements of 500, 500 and 1 rows.
        int rows = 0;
        List<String> columnNames = null;
        String tablecolumnname;
        String value;
        String valueremap;
        // Batch size in rows per statement; this bounds the length of each generated SQL string.
        int evaluateQuery = 500; // Rows per INSERT statement

        // Result array
        List<String> keepTheseValues = new ArrayList<>(250);

        // With a closed destination nothing is read and an empty list is returned.
        if (destinationDatabase.isOpen()) {
            // The declared column names are matched by index to the query's columns; both follow
            // the table's declaration order because the query selects all columns.
            Cursor cursor = sourceDatabase.rawQuery("PRAGMA table_info([" + tablename + "])", null);
            if (cursor.moveToFirst()) {
                // Builds a list of all attribute names separately so that columnnames per row can be matched
                columnNames = new ArrayList<>(10);
                do {
                    columnNames.add(cursor.getString(cursor.getColumnIndex("name")));
                } while (cursor.moveToNext());
                cursor.close();
                // Query rows of the table
                cursor = sourceDatabase.query(tablename, null, wherestring, whereargument, groupby, null, null);
                // No matching rows means no statement is run and the list stays empty.
                if (cursor.moveToFirst()) {
                    statement.setLength(0); // clear

                    do {
                        // begin new statement at the beginning (first record)
                        rows++;
                        // rows restarts at 0 after each flush, so each batch opens with its own
                        // INSERT header.
                        if (rows == 1) {
                            statement.append("INSERT OR REPLACE INTO ");
                            statement.append(tablename);
                            statement.append("\nSELECT ");
                        } else {
                            // UNION, not UNION ALL, so fully identical rows within one batch are
                            // inserted once.
                            statement.append("UNION SELECT ");
                        }
                        // All values are read as strings and written as quoted literals, so the
                        // destination stores them as text values, subject to each column's type
                        // affinity.
                        columnCount = cursor.getColumnNames().length;

                        for (int i = 0; i < columnCount; i++) {
                            // Retrieve table column name and matching value
                            tablecolumnname = cursor.getColumnNames()[i];
                            // Remapping happens before both the SQL text and the returned values
                            // are built, so followed references see the rewritten building id as
                            // well.
                            value = cursor.getString(cursor.getColumnIndex(tablecolumnname));
                            // If applicable, remap buildingId to the parent (putting data in for parent building, to allow access via parentID)
                            valueremap = remapBuildingId(tablename, columnNames.get(i), value);

                            // First record of a statement names the columns
                            if (rows == 1) {
                                // Nulls are written as bare NULL to keep them distinct from the
                                // text 'null'.
                                if (valueremap == null) {
                                    // null value -> prep
                                    statement.append("NULL AS '");
                                    statement.append(columnNames.get(i));
                                    statement.append("'");
                                } else {
                                    // regular value
                                    statement.append("'");
                                    // Single quotes are doubled for SQL string literals, e.g. it's
                                    // becomes 'it''s'.
                                    statement.append(valueremap.replace("'", "''"));
                                    statement.append("' AS '");
                                    statement.append(columnNames.get(i));
                                    statement.append("'");
                                }
                            } else {
                                // [UNION] repeated select records
                                if (valueremap == null) {
                                    statement.append("NULL");
                                } else {
                                    statement.append("'");
                                    statement.append(valueremap.replace("'", "''"));
                                    statement.append("'");
                                }
                            }

                            // Add comma if none-last element of row chunk
                            if (i < (columnCount - 1)) {
                                statement.append(",");
                            }

                            // See if we need to report on this value (so its parent multi-table records get persisted along too)
                            if ((keepResultsforColumn != null) && keepResultsforColumn.equals(tablecolumnname)) {
                                // The returned values are used as query arguments by callers, so a
                                // null key comes back as the literal text "NULL".
                                if (valueremap == null) {
                                    keepTheseValues.add("NULL");
                                } else {
                                    keepTheseValues.add(valueremap);
                                }
                            }
                        }
                        // After the 500th row the batch is executed and the buffer and counter
                        // reset; otherwise a newline separates the rows.
                        if (rows == evaluateQuery) {
                            executeStatement(statement.toString());
                            statement.setLength(0); // clear
                            rows = 0;
                        } else {
                            statement.append("\n");
                        }
                    } while (cursor.moveToNext());
                    // Flushes the remaining partial batch; it is empty when the row count was an
                    // exact multiple of 500, and executeStatement then skips it.
                    executeStatement(statement.toString());
                }
            }
            cursor.close();
        }
        // Duplicates are not removed, so callers may copy the same referenced row more than once;
        // INSERT OR REPLACE keeps a single copy wherever the target table has a key.
        return keepTheseValues;
    }

    // Update cache metadata with last used data
    private void updateCacheMetadata(Long buildingId) {
        // Writes to the source database, not the destination: it records when the building was
        // last used.
        if (updateLastUsed) {
            ContentValues values = new ContentValues();
            values.put("building_id", buildingId);
            // access_time is a local-time text timestamp, while the creation and update columns
            // below hold epoch seconds.
            values.put("access_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

            String[] whereArgs = {buildingId + ""};
            // The update touches an existing row for the building.
            sourceDatabase.updateWithOnConflict("cache_metadata", values, "building_id=?", whereArgs, SQLiteDatabase.CONFLICT_IGNORE);
            // The insert then adds the row when there is none; CONFLICT_IGNORE skips it if a
            // constraint on the table rejects it.
            sourceDatabase.insertWithOnConflict("cache_metadata", null, values, SQLiteDatabase.CONFLICT_IGNORE);

            // If creation_time and update_time are not set -> set (after migration)
            values.clear();
            // Epoch seconds, e.g. 1,700,000,000,123 ms becomes 1,700,000,000.
            long now = System.currentTimeMillis() / 1000; // seconds
            values.put("creation_time", now);
            // No building filter: every row whose creation_time (and below, update_time) is still
            // 0 gets the current time.
            sourceDatabase.updateWithOnConflict("cache_metadata", values, "creation_time = 0", null, SQLiteDatabase.CONFLICT_IGNORE);
            values.clear();
            values.put("update_time", now);
            sourceDatabase.updateWithOnConflict("cache_metadata", values, "update_time = 0", null, SQLiteDatabase.CONFLICT_IGNORE);
        }
    }

    // Actual data transfer
    private void transferBuildingData(final Long buildingId) throws IOException, GeneralSecurityException {
        // Copies one building's data in a single destination transaction, so a failure leaves the
        // destination as it was before the call.
        try {
            // Everything up to setTransactionSuccessful commits together; any exception skips that
            // call, and endTransaction then rolls back.
            destinationDatabase.beginTransaction();

            // Copy table structure
            if (copyStructure) {
                // Tables must exist before rows are inserted, so the schema copy runs first inside
                // the same transaction.
                long starttime = System.currentTimeMillis();

                copyTableSchema("address");
                copyTableSchema("building");
                copyTableSchema("building_has_category");
                copyTableSchema("building_has_tag");
                copyTableSchema("building_has_map");

                copyTableSchema("room_has_settings");
                copyTableSchema("cache_stored_tags");
                copyTableSchema("categories");
                copyTableSchema("building_has_ap");
                copyTableSchema("building_has_keyword");
                copyTableSchema("building_has_room");
                // keywords gets a UNIQUE constraint on id, so INSERT OR REPLACE overwrites a
                // keyword that is reached through buildings, rooms and tags instead of adding a
                // second copy.
                copyTableSchemaWithUniqueColumns("keywords", new String[]{"id"});
                copyTableSchema("room");
                copyTableSchema("room_has_keyword");
                copyTableSchema("room_has_corners");
                copyTableSchema("nodes");
                copyTableSchema("edges");
                copyTableSchema("edge_connections");
                copyTableSchema("routes");

                copyTableSchema("tag");
                copyTableSchema("tag_has_attributes");
                copyTableSchema("tag_has_keyword");
                copyTableSchema("tag_has_quicksearch");
                copyTableSchema("tag_has_room");

                copyTableSchema("edge_has_flavor");
                copyTableSchema("routing_flavors");

                // Regions
                copyTableSchema("building_has_region");
                // region and region_has_vertices are needed later by loadRegionPolygons.
                copyTableSchema("region");
                copyTableSchema("region_has_vertices");

                logger.debug("Export SQL-Structure took " + (System.currentTimeMillis() - starttime));
            }

            // Populate tables
            long starttime = System.currentTimeMillis();

            // Create and submit query for building
            List<String> keepAddressesForBuilding = queryRowsForCopy("building", "id=?", new String[]{buildingId + ""}, "address_id");
            // Follows the building's address_id values into the address table.
            for (int i = 0; i < keepAddressesForBuilding.size(); i++) {
                queryRowsForCopy("address", "id=?", new String[]{keepAddressesForBuilding.get(i)}, null);
            }

            // building_has_ap
            queryRowsForCopy("building_has_ap", "building_id = ?", new String[]{buildingId + ""}, null);
            // building_has_category
            List<String> keepCategoriesForBuilding = queryRowsForCopy("building_has_category", "building_id=?", new String[]{buildingId + ""}, "category_id");
            for (int i = 0; i < keepCategoriesForBuilding.size(); i++) {
                // Category rows are looked up by category_id, the column returned from
                // building_has_category.
                queryRowsForCopy("categories", "category_id=?", new String[]{keepCategoriesForBuilding.get(i)}, null);
            }
            // building_has_tag
            queryRowsForCopy("building_has_tag", "building_id=?", new String[]{buildingId + ""}, null);
            // building_has_map
            queryRowsForCopy("building_has_map", "building_id=?", new String[]{buildingId + ""}, null);

            // Keyword handling (copies mapping rows and find out the keywords belonging to the building in the same run)
            List<String> keywordsOfBuilding = queryRowsForCopy("building_has_keyword", "building_id=?", new String[]{buildingId + ""}, "keyword_id");
            // Store keyword dictionary into cache
            for (String keywordRow : keywordsOfBuilding) {
                // Copy all mapping rows of this keyword
                List<String> keywordIds = queryRowsForCopy("building_has_keyword", "keyword_id=?", new String[]{keywordRow}, "keyword_id");
                // Each keyword id is re-queried in building_has_keyword, which also copies that
                // keyword's mapping rows for other buildings; the ids returned are then used to
                // copy the keywords rows.
                for (String keepTableRows : keywordIds) {
                    queryRowsForCopy("keywords", "id=?", new String[]{keepTableRows}, null);  // Store all the keywords
                }

            }

            // Store room tuples into cache
            List<String> keepRoomsOfBuilding = queryRowsForCopy("building_has_room", "building_id=?", new String[]{buildingId + ""}, "room_id");
            // Each room of the building brings along its corners, settings and keyword links.
            for (String keepRoomsOfThisBuilding : keepRoomsOfBuilding) {
                queryRowsForCopy("room", "id=?", new String[]{keepRoomsOfThisBuilding}, null);
                queryRowsForCopy("room_has_corners", "room_id=?", new String[]{keepRoomsOfThisBuilding}, null);
                queryRowsForCopy("room_has_settings", "room_id=?", new String[]{keepRoomsOfThisBuilding}, null);

                // Store keywords belonging to rooms
                List<String> keywordsOfThisRoom = queryRowsForCopy("room_has_keyword", "room_id=?", new String[]{keepRoomsOfThisBuilding}, "keyword_id");
                // store keyword dictionary into cache
                for (String keywordRow : keywordsOfThisRoom) {
                    queryRowsForCopy("keywords", "id=?", new String[]{keywordRow}, null);  // Store all the keywords
                }
            }

            // Store nodes into cache
            queryRowsForCopy("nodes", "building_id=?", new String[]{buildingId + ""}, null);
            // Copies cached stored tags if there are any for this building
            queryRowsForCopy("cache_stored_tags", "tag_id IN (SELECT id FROM " + "tag" + " WHERE building_id = ? )", new String[]{buildingId + ""}, null);

            // Copy all routing flavors
            queryRowsForCopy("routing_flavors", "", new String[]{}, null);

            // Store tags into cache
            List<String> tagOfBuilding = queryRowsForCopy("tag", "building_id=?", new String[]{buildingId + ""}, "id");
            // The tag ids collected here drive the copy of attributes, room links, quicksearch
            // entries and keywords per tag.
            for (String keepTag : tagOfBuilding) {
                // Attributes
                queryRowsForCopy("tag_has_attributes", "tag_id=?", new String[]{keepTag}, null);

                // Matching rooms for tag
                queryRowsForCopy("tag_has_room", "tag_id=?", new String[]{keepTag}, null);
                // Quicksearch keywords for a tag
                queryRowsForCopy("tag_has_quicksearch", "tag_id=?", new String[]{keepTag}, null);

                // Keywords for tag
                List<String> keywordOfThisTag = queryRowsForCopy("tag_has_keyword", "tag_id=?", new String[]{keepTag}, "keyword_id");

                // Store keyword dictionary into cache
                for (String keepTableRows : keywordOfThisTag) {
                    queryRowsForCopy("keywords", "id=?", new String[]{keepTableRows}, null);  // Store all the keywords
                }
            }

            // Store Regions into cache
            List<String> regionsOfBuilding = queryRowsForCopy("building_has_region", "building_id=?", new String[]{buildingId + ""}, "region_id");
            // Each region linked to the building is copied with its vertices for the
            // point-in-region test.
            for (String keepTag : regionsOfBuilding) {
                // Region and its vertices
                queryRowsForCopy("region", "id=?", new String[]{keepTag}, null);
                queryRowsForCopy("region_has_vertices", "region_id=?", new String[]{keepTag}, null);
            }

            // Measure performance of transferrer
            logger.debug("Export SQL-Data took " + (System.currentTimeMillis() - starttime));
            // Reached only when every copy above has succeeded.
            destinationDatabase.setTransactionSuccessful();
        } catch (Exception ex) {
            logger.error("Error while transfering data to cache!", ex);
            // Any failure, SQL errors included, reaches the caller as an IOException after
            // logging.
            throw new IOException(ex);
        } finally {
            // Ends the transaction on every path: it commits after setTransactionSuccessful and
            // rolls back otherwise.
            destinationDatabase.endTransaction();
        }
    }

    /**
     * Resolves the tag's building and stores it for run. An unknown tag returns early and leaves
     * buildingId unchanged, so a following run would use the previous building.
     */
    public void executeTransfer(String tagId) {
        this.tagId = tagId;
        // We got a tag ID, and its building
        Long receivedBuildingId = null;
        // Looked up in the source database, since the destination may not hold the tag yet.
        Cursor cursor = this.sourceDatabase.rawQuery("SELECT building_id FROM tag WHERE id=?", new String[]{tagId});
        if (cursor != null) {
            // Only the first matching row is used.
            if (cursor.moveToNext()) {
                receivedBuildingId = cursor.getLong(0);
            } else {
                cursor.close();
                return;
            }
            cursor.close();
            // Stores the building only; the copy itself happens in run.
            this.executeTransfer(receivedBuildingId);
        }
    }

    // Sets the building to export
    public void executeTransfer(Long targetBuildingId) {
        // Stores the building only; call run to perform the copy.
        this.buildingId = targetBuildingId;
    }

    // Executes the export
    public void run() {
        // Copies the building, and before it its parent if one exists, then builds the views, the
        // region mapping and the search table. onPostExecute is called after success and after a
        // caught IOException or GeneralSecurityException.
        try {
            // Look up the parent building
            this.parentBuildingId = this.findParentBuildingId(this.buildingId);
            // A parent was found, so the parent's rows will be copied under this building's id.
            if (this.parentBuildingId != null) {
                // If parent is set, set remap item
                this.setRemappedBuildingId(Long.valueOf(this.buildingId).toString());
            }

            // The timing covers metadata, both copies, the views and the start of the FTS thread,
            // but not the FTS fill itself.
            long starttime = System.currentTimeMillis();

            // ################ copy base building data #####################################################
            this.updateCacheMetadata(this.buildingId);
            logger.trace("Now copying building: {}", this.buildingId);

            // Parent pass: its rows are copied with building_id columns rewritten to the child id,
            // and the schema is created here when copyStructure is true.
            if (this.remappedBuildingId != null) {
                // Parent Metadata store to cache
                this.updateCacheMetadata(this.parentBuildingId);
                // Parent data store to cache
                this.transferBuildingData(this.parentBuildingId);

                // Fall back to the actual building data
                this.copyStructure = false; // Reset back to false
                // Must be cleared before the building's own pass, or its rows would be remapped a
                // second time.
                this.clearRemappedBuildingId();
            }
            // ################ copy base building data #####################################################
            this.transferBuildingData(this.buildingId);

            // Requires the copied tag, nodes and region rows, so it follows the data transfer.
            this.addViews();
            // Starts the background search-table fill; it may still be running when onPostExecute
            // runs.
            this.createFTSTable();

            // Measure performance of transferrer
            logger.trace("CDT time taken overall: {}ms", (System.currentTimeMillis() - starttime));
        } catch (IOException | GeneralSecurityException e) {
            // The failure is logged and not rethrown, so the method still goes on to
            // onPostExecute.
            logger.error("{}", e);
        }
        // Runs on the thread that called run.
        this.onPostExecute();
    }

    /**
     * Turns remapping off again, so building_id values are copied unchanged.
     */
    private void clearRemappedBuildingId() {
        this.remappedBuildingId = null;
    }

    /**
     * Creates destination tables for every table listed in the given database, except
     * android_metadata.
     */
    public void exportTableStructures(SQLiteDatabase source) {
        Preconditions.checkArgument(source != null);
        // Only the table names come from this argument; copyTableSchema reads columns and indexes
        // from the sourceDatabase field, so a name not present there creates nothing.
        Cursor newCursor = source.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        while (newCursor.moveToNext()) {
            int nameColumnIndex = newCursor.getColumnIndex("name");
            // android_metadata is Android's own locale table and is not copied.
            if (!"android_metadata".equalsIgnoreCase(newCursor.getString(nameColumnIndex))) {
                this.copyTableSchema(newCursor.getString(nameColumnIndex));
            }
        }
        newCursor.close();
    }

    /**
     * Returns the building set last, which is 0 if none was ever set.
     */
    public long getCurrentBuildingID() {
        return this.buildingId;
    }

    /**
     * Sets the building without looking anything up; run then uses this id.
     */
    public void setBuildingID(long buildingId) {
        this.buildingId = buildingId;
    }

    /**
     * Returns the tag from the last executeTransfer(String) call, or "" if there was none.
     */
    public String getCurrentBuildingTag() {
        return this.tagId;
    }

    /**
     * Protected, so a subclass can replace the broadcast and the state change.
     */
    protected void onPostExecute() {
        logger.trace("Messaging first level DB update success");
        // Broadcasts the building id that was copied, then moves the manager to DATA_AVAILABLE,
        // even when the transfer had failed.
        new Broadcast.DBUpdateBroadcast().send(this.context, this.buildingId);

        // After modifying the state, set the actual next step here
        DratetroManager.getInstance().setCurrentState(IDratetroManager.State.DATA_AVAILABLE);
    }
}
