/*
 * Builds one SQLite UNION query for the current building. It lists the newest pin, the most
 * recently modified stored tag, the regions, a multi-destination entry, the visible categories
 * that have matching tags and the destinations of the given tag. Every branch yields the same
 * columns in the same order plus a __rank from 0 to 5. The outer query groups by __grouping_key
 * and sorts by rank, then by __sorting_key. The SQL is assembled in the constructor and rebuilt by
 * setTagRegionId. loadInBackground binds position, building, label and tag id and returns the
 * cursor or the SQLite error in a LoaderResult.
 */
package com.dratetro.app.android.dratetro.core.cache.loader;

import android.content.Context;
import android.os.Bundle;

import com.dratetro.app.android.dratetro.core.DratetroManager;
import com.dratetro.app.android.dratetro.core.R;
import com.dratetro.app.android.dratetro.core.cache.DratetroLoader;
import com.dratetro.app.android.dratetro.core.cache.LoaderResult;
import com.dratetro.app.android.dratetro.core.persistence.database.CacheDatabaseHelper;
import com.dratetro.cps.helper.LatLong;
import com.google.common.base.Preconditions;

import java.util.Locale;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

public class AwesomeLoader extends DratetroLoader {

    /**
     * These two are built once in the static block because they use no instance state; the other
     * branches read string resources or tagRegionId and are built per instance.
     */
    private static final String pinQuery;
    private static final String storedTagQuery;
    /**
     * UNION matches columns by position, so every branch must produce these result columns in the
     * same order.
     */
    public static final String COLUMN_CHILD_COUNT = "child_count";
    public static final String COLUMN_DISPLAY_NAME = "displayname";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_ICON_TEXT = "_icon_txt";
    public static final String COLUMN_ENTRY_TYPE = "entry_type";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_KEY = "_key";
    public static final String COLUMN_FASTSCROLL_ID = "fsid";
    public static final String COLUMN_MODIFIED = "modified_result";
    public static final String COLUMN_DATE_TMP = "dateTemp";
    public static final String COLUMN_DISTANCE = "distance";
    public static final String COLUMN_LAT = "lat";
    public static final String COLUMN_LON = "lon";
    public static final String COLUMN_FLOOR = "floor";
    private static final String TAG = AwesomeLoader.class.getSimpleName();

    private enum QUERY_TYPE {
        DESTINATION_QUERY,
        CATEGORY_QUERY
    }

    /**
     * Each constant's ordinal is written into the entry_type column, so reordering or inserting
     * constants changes how entry_type values map back through get.
     */
    public enum RowType {
        STORED_TAG,
        PINTAG,
        VIRTUAL_REGIONS,
        CATEGORY,
        DESTINATION,
        MULTIDESTINATION;
        /**
         * values() returns a new array on each call, so one copy is kept for get.
         */
        private static final RowType[] rowTypes = values();

        /**
         * Maps an entry_type value back to its constant; an ordinal outside 0 to 5 throws
         * ArrayIndexOutOfBoundsException.
         */
        public static RowType get(int ordinal) {
            return rowTypes[ordinal];
        }
    }

    static {
        // Picks at most one row: the building's stored tag with the latest modified time. Its
        // distance comes from the distance() SQL function applied to the tag's coordinates and the
        // bound user position. Its grouping key of -3 keeps it in a group of its own.
        storedTagQuery = "SELECT detail." + COLUMN_ID + " AS " + COLUMN_ID
                + ", " + COLUMN_DISPLAY_NAME + " AS " + COLUMN_DISPLAY_NAME
                + ", '\u2606' AS " + COLUMN_ICON_TEXT
                + ", 0 AS " + COLUMN_KEY
                + ", " + COLUMN_FLOOR + " AS " + COLUMN_FLOOR
                + ", modified AS " + COLUMN_DATE_TMP
                + ", strftime('%Y-%m-%dT%H:%M:%S', modified) AS " + COLUMN_MODIFIED
                + ", 0 AS __sorting_key" // only needed for union to work
                + ", -3 AS __grouping_key" // only needed for union to work
                + ", '\u2665' AS " + COLUMN_FASTSCROLL_ID
                + ", detail.lat AS " + COLUMN_LAT
                + ", detail.lon AS " + COLUMN_LON
                + ", distance(detail.lat, detail.lon, @distLat, @distLon) AS " + COLUMN_DISTANCE
                + ", 0 AS " + COLUMN_CHILD_COUNT
                + ", " + RowType.STORED_TAG.ordinal() + " AS " + COLUMN_ENTRY_TYPE + " "
                // some columns needed to UNION destination query and this query
                + ", NULL AS path"
                + ", NULL AS updated"
                + ", NULL AS type"
                + " FROM cache_stored_tags AS stored "
                + "JOIN tagdetails AS detail "
                + "ON (stored.tag_id = detail." + COLUMN_ID + ") "
                + "WHERE detail.building_id = @bid"
                + " ORDER BY " + COLUMN_MODIFIED + " DESC"
                + " LIMIT 1";

        // Same shape for the newest pin of the building. Its display name is the bound @name label
        // rather than a stored value. The grouping key -2 keeps it apart from the stored tag (-3)
        // and the multi-destination row (-1).
        pinQuery =  "SELECT pin_id AS " + COLUMN_ID
                + ", @name AS " + COLUMN_DISPLAY_NAME
                + ", '!' AS " + COLUMN_ICON_TEXT
                + ", 0 AS " + COLUMN_KEY
                + ", " + COLUMN_FLOOR + " AS " + COLUMN_FLOOR
                + ", date AS " + COLUMN_DATE_TMP
                + ", strftime('%Y-%m-%dT%H:%M:%S', date) AS " + COLUMN_MODIFIED
                + ", -1 AS __sorting_key" // only needed for union to work
                + ", -2 AS __grouping_key" // only needed for union to work
                + ", '!' AS " + COLUMN_FASTSCROLL_ID
                + ", " + COLUMN_LAT + " AS " + COLUMN_LAT
                + ", " + COLUMN_LON + " AS " + COLUMN_LON
                + ", distance(lat, lon, @distLat, @distLon) AS " + COLUMN_DISTANCE
                + ", 0 AS " + COLUMN_CHILD_COUNT
                + ", " + RowType.PINTAG.ordinal() + " AS " + COLUMN_ENTRY_TYPE
                // some columns needed to UNION destination query and this query
                + ", NULL AS path"
                + ", NULL AS updated"
                + ", NULL AS type"
                + " FROM cache_stored_pins"
                + " WHERE buildingID = @bid"
                + " ORDER BY date DESC"
                + " LIMIT 1";
    }

    private String multiDestinationQuery;
    private String destinationQuery;
    private String regionQuery;
    private String categoryQuery;
    private String unionQuery;
    /**
     * 0 means no region filter; any other value is written into the region JOIN of the category
     * and destination branches.
     */
    private int tagRegionId;
    /**
     * Can be null if the bundle maps the key to null, in which case loadInBackground runs no
     * query.
     */
    private final String tagId;

    /**
     * @param context         Context
     * @param databaseHelper  Helper for accessing the cache database.
     * @param bundle          Must contain the tag id under "dratetro.tag.id".
     */
    public AwesomeLoader(Context context, CacheDatabaseHelper databaseHelper, Bundle bundle) {
        super(context, databaseHelper, bundle);
        // Throws IllegalArgumentException when the key is absent.
        Preconditions.checkArgument(bundle.containsKey("dratetro.tag.id"));
        tagId = bundle.getString("dratetro.tag.id");
        categoryQuery = "";
        destinationQuery = "";
        regionQuery = "";
        multiDestinationQuery = "";
        tagRegionId = 0;
        unionQuery = buildUnionQuery();
        // The destination branch LEFT JOINs cache_tag_icon, so the table must exist before the
        // first query. IF NOT EXISTS makes repeated construction harmless, and UNIQUE with ON
        // CONFLICT REPLACE keeps one icon row per tag.
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        String[] sqls = {
                "CREATE TABLE IF NOT EXISTS cache_tag_icon ("
                        + "_id TEXT REFERENCES tag(id) ON UPDATE CASCADE, "
                        + "type TEXT NOT NULL, "
                        + "updated INTEGER NOT NULL DEFAULT CURRENT_TIMESTAMP, "
                        + "path TEXT NOT NULL, "
                        + "UNIQUE (_id) ON CONFLICT REPLACE);"
        };

        for(String sql : sqls) {
            db.execSQL(sql);
        }
    }

    private String buildRegionQuery() {
        // Produces one row per region linked to the building, all with grouping key 0. The outer
        // GROUP BY merges them into a single row carrying the buildings caption, which is inlined
        // into the SQL text.
        return "SELECT r.id AS " + COLUMN_ID
                + ", '" + getContext().getString(R.string.breadcrumb_buildings) + "' AS " + COLUMN_DISPLAY_NAME
                + ", '\u2302' AS " + COLUMN_ICON_TEXT
                + ", 0 AS " + COLUMN_KEY
                + ", 0 AS " + COLUMN_FLOOR
                + ", 0 AS " + COLUMN_DATE_TMP
                + ", 0 AS " + COLUMN_MODIFIED
                + ", 0 AS __sorting_key" // only needed for union to work
                + ", 0 AS __grouping_key" // only needed for union to work
                + ", '+' AS " + COLUMN_FASTSCROLL_ID
                + ", 0 AS " + COLUMN_LAT
                + ", 0 AS " + COLUMN_LON
                + ", 0 AS " + COLUMN_DISTANCE
                + ", 0 AS " + COLUMN_CHILD_COUNT
                + ", " + RowType.VIRTUAL_REGIONS.ordinal() + " AS " + COLUMN_ENTRY_TYPE
                // some columns needed to UNION destination query and this query
                + ", NULL AS path"
                + ", NULL AS updated"
                + ", NULL AS type"
                + " FROM building_has_region as bhr"
                +" INNER JOIN region AS r "
                + "ON (r.id = bhr.region_id) "
                + "WHERE bhr.building_id = @bid "
                + "GROUP BY r.id";
    }

    private String buildCategoryQuery() {
        // Lists the building's visible categories other than '#poi'. child_count counts keyword
        // links whose keyword equals the category handle, from tags in the building, and from the
        // current region only when tagRegionId is set. The WHERE clause can use the child_count
        // alias because SQLite resolves result-column aliases there. Example: a handle matched by
        // two tags in the building gives child_count 2 and the category stays; a count of 0 drops
        // it.
        return "SELECT DISTINCT cat.category_id AS " + COLUMN_ID
                + ", cat.category_name AS " + COLUMN_DISPLAY_NAME
                + ", UPPER(SUBSTR(cat.category_name, 1, 1)) AS " + COLUMN_ICON_TEXT
                + ", cat.category_handle AS " + COLUMN_KEY
                + ", 0 AS " + COLUMN_FLOOR
                + ", 0 AS " + COLUMN_DATE_TMP
                + ", 0 AS " + COLUMN_MODIFIED
                + ", cat.category_name AS __sorting_key"
                + ", cat.category_handle AS __grouping_key"
                + ", '#' AS " + COLUMN_FASTSCROLL_ID
                + ", 0 AS " + COLUMN_LAT
                + ", 0 AS " + COLUMN_LON
                + ", 0 AS " + COLUMN_DISTANCE
                + ", (SELECT COUNT (thk.keyword_id) FROM "
                + "keywords AS k "
                + "INNER JOIN tag_has_keyword AS thk "
                + "ON (thk.keyword_id = k.id) "
                + "INNER JOIN building_has_tag AS bht "
                + "ON (thk.tag_id = bht.tag_id) "
                + buildRegionJoin(QUERY_TYPE.CATEGORY_QUERY)
                + "WHERE k.keyword = cat.category_handle "
                + "AND bht.building_id = @bid"
                + " ) AS " + COLUMN_CHILD_COUNT
                + ", " + RowType.CATEGORY.ordinal() + " AS " + COLUMN_ENTRY_TYPE
                // some columns needed to UNION destination query and this query
                + ", NULL AS path"
                + ", NULL AS updated"
                + ", NULL AS type"
                + " FROM categories AS cat "
                + "INNER JOIN building_has_category AS bhc "
                + "ON (cat.category_id = bhc.category_id)"
                + "WHERE " + COLUMN_CHILD_COUNT + " > 0 "
                + "AND bhc.building_id = @bid "
                + "AND category_handle != '#poi' "
                + "AND bhc.visible = 1";
    }

    private String buildDestinationQuery() {
        // If the current tag (@tagID) owns quicksearch rows, only its destinations are listed.
        // Otherwise a quicksearch row is kept when its tag_id equals the destination's parent_id.
        // Rows without a display name or outside the building are left out. The LEFT JOIN fills
        // path, updated and type from a cached icon, or with NULL when there is none.
        return "SELECT dst.destination AS " + COLUMN_ID
                + ", displayname AS " + COLUMN_DISPLAY_NAME
                + ", UPPER(SUBSTR(displayname, 1, 1)) AS " + COLUMN_ICON_TEXT
                + ", 0 AS " + COLUMN_KEY
                + ", floor AS " + COLUMN_FLOOR
                + ", 0 AS " + COLUMN_DATE_TMP
                + ", 0 AS " + COLUMN_MODIFIED
                + ", displayname AS __sorting_key"
                + ", dst.destination AS __grouping_key"
                + ", UPPER(SUBSTR(displayname,1,1)) AS " + COLUMN_FASTSCROLL_ID
                + ", detail.lat AS " + COLUMN_LAT
                + ", detail.lon AS " + COLUMN_LON
                + ", 0 AS " + COLUMN_DISTANCE
                + ", 0 AS " + COLUMN_CHILD_COUNT
                + ", " + RowType.DESTINATION.ordinal() + " AS " + COLUMN_ENTRY_TYPE
                // some columns needed to UNION destination query and this query
                + ", path"
                + ", updated"
                + ", type"
                + " FROM tag_has_quicksearch AS dst "
                + "JOIN tagdetails AS detail "
                + "ON (dst.destination = detail._id) "
                + "LEFT JOIN cache_tag_icon "
                + "ON (cache_tag_icon._id = detail._id) "
                + buildRegionJoin(QUERY_TYPE.DESTINATION_QUERY)
                + "WHERE CASE WHEN (SELECT 1 FROM tag_has_quicksearch WHERE tag_id = @tagID) THEN "
                    + "dst.tag_id = @tagID "
                + "ELSE dst.tag_id = detail.parent_id "
                + "END AND displayname IS NOT NULL AND detail.building_id = @bid "
                + "COLLATE NOCASE";
    }


    private String buildUnionQuery() {
        categoryQuery = buildCategoryQuery();
        destinationQuery = buildDestinationQuery();
        regionQuery = buildRegionQuery();
        multiDestinationQuery = buildMultiDestinationQuery();

        // __rank fixes the order of the branches: pin 0, stored tag 1, regions 2,
        // multi-destination 3, categories 4, destinations 5. UNION also drops rows identical in
        // every column.
        String innerQuery =       "SELECT *, 0 AS __rank FROM (" + pinQuery + ") "
                + "UNION SELECT *, 1 AS __rank FROM (" + storedTagQuery + ") "
                + "UNION SELECT *, 2 AS __rank FROM (" + regionQuery + ") "
                + "UNION SELECT *, 3 AS __rank FROM (" + multiDestinationQuery + ") "
                + "UNION SELECT *, 4 AS __rank FROM (" + categoryQuery + ") "
                + "UNION SELECT *, 5 AS __rank FROM (" + destinationQuery + ")";


        // GROUP BY __grouping_key leaves one row per key, so several regions (key 0) or routes
        // (key -1) appear once. Example order: the pin, the stored tag, the regions row, the
        // multi-destination row, then categories by name and destinations by display name, both
        // ignoring case.
        return String.format(Locale.US,
                "SELECT * FROM ( %s ) GROUP BY %s ORDER BY %s ASC, %s COLLATE NOCASE ASC",
                innerQuery,
                "__grouping_key",
                "__rank",
                "__sorting_key"
        );
    }


    private String buildMultiDestinationQuery() {
        String query;
        // Emits one identical row per route of the building, with id -1 and the caption from
        // resources, so the routes collapse into one entry. child_count is the number of routes:
        // three routes give one row with child_count 3. With no routes the branch yields nothing.
        query = "SELECT -1 AS " + COLUMN_ID + ", "
                + "'" + getContext().getString(R.string.caption_multidest_category) + "'"
                + " AS " + COLUMN_DISPLAY_NAME + ", "
                + "'?'"
                + " AS " + COLUMN_ICON_TEXT + ", "
                + "0 AS " + COLUMN_KEY + ", "
                + "0 AS " + COLUMN_FLOOR + ", "
                + "0 AS " + COLUMN_DATE_TMP + ", "
                + "0 AS " + COLUMN_MODIFIED + ", "
                + "-1 AS __sorting_key, "
                + "-1 AS __grouping_key, "
                + "'?'" + " AS " + COLUMN_FASTSCROLL_ID + ", "
                + "0 AS " + COLUMN_LAT + ", "
                + "0 AS " + COLUMN_LON + ", "
                + "0 AS " + COLUMN_DISTANCE + ", "

                + "(SELECT DISTINCT COUNT(id) FROM multi_destination_route "
                + "WHERE building_id = @bid) AS " + COLUMN_CHILD_COUNT + ", "

                + RowType.MULTIDESTINATION.ordinal() + " AS " + COLUMN_ENTRY_TYPE + ", "
                // some columns needed to UNION destination query and this query
                + "NULL AS path, "
                + "NULL AS updated, "
                + "NULL AS type"
                + " FROM multi_destination_route AS mroute "
                + "WHERE building_id = @bid";

        return query;
    }
    /**
     * Returns a JOIN condition in case we're currently in a region mode
     */
    private String buildRegionJoin(QUERY_TYPE queryType) {
        String query = " ";
        // Both joins restrict rows to tags in region tagRegionId. The destination branch matches
        // the listed destination, and the category branch matches the tag carrying the keyword.
        // When tagRegionId is 0 the method returns only a space.
        if (tagRegionId != 0) {
            if (queryType == QUERY_TYPE.DESTINATION_QUERY) {
                query = "INNER JOIN tag_in_region AS tir "
                        + "ON (tir.tag_id = dst.destination "
                        + "AND tir.region_id = " + tagRegionId + ") ";
            } else if (queryType == QUERY_TYPE.CATEGORY_QUERY) {
                query = "INNER JOIN tag_in_region AS tir "
                        + "ON (tir.tag_id = thk.tag_id "
                        + "AND tir.region_id = " + tagRegionId + ") ";
            }
        }
        return query;
    }

    /**
     * Rebuilds every instance query, so the filter applies from the next loadInBackground on;
     * passing 0 removes it.
     */
    public void setTagRegionId(int regionId) {
        tagRegionId = regionId;
        unionQuery = buildUnionQuery();
    }

    @Override
    public LoaderResult loadInBackground() {
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        // Position and building are read from the DratetroManager singleton at load time, so each
        // load uses the current location and tag.
        DratetroManager cm = DratetroManager.getInstance();
        LatLong position = cm.getPosition();
        Long buildingID = cm.getCurrentTag().getBuildingID();
        String usrLat = "" + position.latitude;
        String usrLon = "" + position.longitude;
        String name = getContext().getResources().getString(R.string.label_pintag_list_name);

        Cursor result = null;
        SQLiteException exception = null;
        // SQLite numbers named parameters in order of first appearance. @name, @distLat, @distLon
        // and @bid first occur in the pin branch, and @tagID appears only in the destination
        // branch, which yields exactly this order of five values. Moving branches would change
        // this mapping.
        String[] args = new String[]{name, usrLat, usrLon, String.valueOf(buildingID), tagId};
        // With a null tag id no query runs, and the LoaderResult carries neither a cursor nor an
        // error.
        if (tagId != null) {
            try {
                result = db.rawQuery(unionQuery, args);
            } catch (SQLiteException e) {
                // The error travels in the LoaderResult instead of being thrown, leaving reporting
                // to the receiver.
                exception = e;
            }

        }
        return new LoaderResult(exception, result);
    }
}
