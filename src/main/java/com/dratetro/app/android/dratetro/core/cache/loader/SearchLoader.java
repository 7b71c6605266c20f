/*
 * Runs a full-text search over the cached tag index on a loader thread and returns the raw cursor
 * wrapped in a LoaderResult. The constructor reads the search terms from the parameter bundle and
 * logs the request. loadInBackground then binds the current device position and the terms to one
 * fixed query, which orders matches by rank first and then by distance from that position. SQL
 * errors are caught and carried in the result instead of being thrown. SearchType names the kind
 * of a result row; the query stores it by ordinal in the search_type column.
 */
package com.dratetro.app.android.dratetro.core.cache.loader;

import android.content.Context;
import android.os.Bundle;

import com.dratetro.app.android.dratetro.core.DratetroManager;
import com.dratetro.app.android.dratetro.core.cache.DratetroLoader;
import com.dratetro.app.android.dratetro.core.cache.DratetroLoaderDataBundleFactory;
import com.dratetro.app.android.dratetro.core.cache.LoaderResult;
import com.dratetro.app.android.dratetro.core.persistence.database.CacheDatabaseHelper;
import com.dratetro.cps.helper.LatLong;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

import org.json.JSONException;

public class SearchLoader extends DratetroLoader {

    public final static String COL_SEARCH_TYPE = "search_type";
    public final static String COL_DIST = "dist";
    private final static String SEARCH_QUERY = "SELECT "
            + " t.tag_id AS _id, "
            + "t.description, "
            + "t.floor, "
            + "t.lat, "
            + "t.lon, "
            + "t.displayname, "
            + SearchType.SEARCH_NORMAL.ordinal() + " AS " + COL_SEARCH_TYPE + ", "
            + "0 AS sortkey, "
            + "icon.path, "
            + "icon.updated, "
            + "distance(t.lat, t.lon, @lat, @lon) AS " + COL_DIST + " "
            + "FROM tag_searching AS t "
            + "LEFT OUTER JOIN (SELECT * FROM cache_tag_icon) AS icon ON (icon._id = t.tag_id) "
            + "LEFT OUTER JOIN tag_has_room AS thr ON (thr.tag_id = _id) "
            + "LEFT OUTER JOIN room AS r ON (r.id = thr.room_id) "
            + "WHERE t.displayname != '' AND tag_searching MATCH @searchterms "
            + "GROUP BY t.tag_id "
            + "ORDER BY rank, dist;";

    private final String searchTerms;

    public SearchLoader(Context context, CacheDatabaseHelper guideHelper, Bundle parameters) {
        super(context, guideHelper, parameters);

        searchTerms = DratetroLoaderDataBundleFactory.getSearchTermsNonArray(parameters);
        // Errors from logging are swallowed so that a failed log never stops the loader from being
        // built.
        try {
            DratetroManager.getInstance().getDataHub().logSearchRequest(searchTerms);
        } catch (JSONException | IllegalArgumentException ex) {
        }
    }

    @Override
    public LoaderResult loadInBackground() {
        SQLiteException cachedException = null;
        Cursor cursor = null;
        // A position must be available: it is read outside the try block, so a null position fails
        // before any query runs.
        LatLong latLong = DratetroManager.getInstance().getPosition();

        SQLiteDatabase db = databaseHelper.getReadableDatabase();

        try {
            // The trailing "*" makes the last search term a prefix match, so "caf" also finds
            // "cafe". With several words, only the last one is treated as a prefix.
            cursor = db.rawQuery(SEARCH_QUERY, new String[]{String.valueOf(latLong.latitude),
                    String.valueOf(latLong.longitude),
                    searchTerms + "*"});
        } catch (SQLiteException ex) {
            //TODO: Cached result pattern is hard to understand for implementors 
            //Throw the exception! -> better to have the errors close to their
            //source
            cachedException = ex;
        }

        // When an exception was caught, the cursor is null. The caller owns the cursor and must
        // close it.
        return new LoaderResult(cachedException, cursor);
    }

    /**
     * The SearchType gives information what sort of data we have regarding the
     * current row.
     *
     */
    public enum SearchType {

        SEARCH_NORMAL,
        SEARCH_ROUTE_START,
        SEARCH_ROUTE_DESTINATION;

        /**
         * values() builds a new array on each call, so it is cached once for lookups.
         */
        private static final SearchType[] VALUES = SearchType.values();

        /**
         * Out-of-range ordinals throw ArrayIndexOutOfBoundsException. For example, get(0) gives
         * SEARCH_NORMAL, the value the query writes.
         */
        public static SearchType get(int ordinal) {
            return VALUES[ordinal];
        }
    }
}
