/*
 * Finds up to 25 named tag entries on one floor within a given distance of a search position,
 * nearest first. The position, distance and floor are read once from the argument bundle in the
 * constructor. loadInBackground runs a single raw query and wraps either the cursor or the
 * SQLiteException in a LoaderResult, so callers check the result instead of catching the
 * exception.
 */
package com.dratetro.app.android.dratetro.core.cache.loader;

import android.content.Context;
import android.os.Bundle;

import com.dratetro.app.android.dratetro.core.cache.DratetroLoader;
import com.dratetro.app.android.dratetro.core.cache.DratetroLoaderDataBundleFactory;
import com.dratetro.app.android.dratetro.core.cache.LoaderResult;
import com.dratetro.app.android.dratetro.core.persistence.database.CacheDatabaseHelper;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

public class LocationSearchLoader extends DratetroLoader {

    private static final String logTag = LocationSearchLoader.class.getSimpleName();
    /**
     * Needs at least two elements: element 0 and element 1 are bound, in that order, to the two
     * placeholders that are compared against lat and lon.
     */
    private final String[] searchPosition;
    private final double searchDistance;
    private final int searchFloor;

    public LocationSearchLoader(Context context, CacheDatabaseHelper databaseHelper, Bundle args) {
        super(context, databaseHelper, args);
        this.searchPosition = DratetroLoaderDataBundleFactory.getSearchPosition(args);
        this.searchDistance = DratetroLoaderDataBundleFactory.getSearchDistance(args);
        this.searchFloor = DratetroLoaderDataBundleFactory.getSearchFloor(args);
    }

    @Override
    public LoaderResult loadInBackground() {
        SQLiteDatabase database = databaseHelper.getReadableDatabase();

        // Only the position is bound. The distance and floor are concatenated into the SQL text as
        // numbers. GROUP BY displayname, floor collapses entries that share a name on the floor
        // into one row, and dist is the alias computed in the SELECT.
        String query =
                " SELECT tagdetails.*,  distance(lat, lon," +
                        "CAST(? AS REAL)" +
                        "," +
                        "CAST(? AS REAL)" +
                        ") AS dist FROM tagdetails WHERE dist <= " +
                        this.searchDistance + " AND floor = " + this.searchFloor +  " AND  displayname IS NOT NULL GROUP BY displayname, floor ORDER BY dist ASC LIMIT 25";
        // The strings are cast to REAL inside SQL, so values such as "48.1" take part in the
        // distance computation as numbers.
        String[] queryArgs = new String[]{searchPosition[0], searchPosition[1]};

        SQLiteException exception = null;
        Cursor cursor = null;

        try {
            cursor = database.rawQuery(query, queryArgs);
        } catch (SQLiteException sqliteException) {
            exception = sqliteException;
        }

        // Exactly one of exception and cursor is non-null, depending on whether rawQuery threw.
        return new LoaderResult(exception, cursor);
    }
}
