/*
 * Loads the most recently stored tags from the cache database, optionally limited to one building,
 * and returns the raw cursor in a LoaderResult. The query is a format template. loadInBackground
 * fills its first placeholder with the date-time format that the constructor read from resources,
 * and its second with a building filter or nothing. It then binds the building id and the row
 * limit as positional arguments, in that order. Rows come back newest first by modified time. SQL
 * errors are caught and returned inside the result.
 */
package com.dratetro.app.android.dratetro.core.cache.loader;

import android.content.Context;
import android.os.Bundle;

import com.dratetro.app.android.dratetro.core.R;
import com.dratetro.app.android.dratetro.core.cache.DratetroLoader;
import com.dratetro.app.android.dratetro.core.cache.LoaderResult;
import com.dratetro.app.android.dratetro.core.persistence.database.CacheDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

/**
 * A worker for loading evicted locations.
 *
 */
@Deprecated
public class StoredTagsLoader extends DratetroLoader {

    public static final String BUNDLE_KEY_BUILDINGID = "bid";
    public static final String BUNDLE_KEY_LIMIT = "limit";
    public static final String COLUMN_ID = "tag_id";
    public static final String COLUMN_DATE = "modified";
    /**
     * The template holds two %s: the one inside strftime is replaced by dateTimeFormat, so
     * modified_result uses the resource pattern, and the second takes the WHERE clause or an empty
     * string.
     */
    public static final String QUERY
            = "SELECT tagdetails.*, modified AS dateTemp, strftime('%s', modified, 'localtime') AS modified_result "
            + "FROM cache_stored_tags "
            + "JOIN tagdetails ON (cache_stored_tags.tag_id = tagdetails._id) "
            + "%s "
            + "ORDER BY modified DESC LIMIT ?";

    private final String dateTimeFormat;

    public StoredTagsLoader(Context context, CacheDatabaseHelper guideHelper, Bundle parameters) {
        super(context, guideHelper, parameters);

        dateTimeFormat = context.getString(
                R.string.datetimeFormat);
    }

    @Override
    public LoaderResult loadInBackground() {
        SQLiteException cachedException = null;
        Cursor cursor = null;

        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        List<String> argsB = new ArrayList<>();

        String query = null;

        // Only the presence of the key decides the filter, and toString accepts any stored type.
        // The building id is added first because its ? comes before the LIMIT ?.
        if (getBundle().containsKey(BUNDLE_KEY_BUILDINGID)) {
            argsB.add(getBundle().get(BUNDLE_KEY_BUILDINGID).toString());

            query = String.format(QUERY,
                    dateTimeFormat, "WHERE building_id = ?");
        } else {
            query = String.format(QUERY,
                    dateTimeFormat, "");
        }

        // With no limit in the bundle, one row is returned.
        argsB.add(String.valueOf(getBundle().getInt(BUNDLE_KEY_LIMIT, 1)));

        try {
            cursor = db.rawQuery(query, argsB.toArray(new String[argsB.size()]));
        } catch (SQLiteException ex) {
            cachedException = ex;
        }

        return new LoaderResult(cachedException, cursor);
    }
}
