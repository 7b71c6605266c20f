/*
 * Lists the distinct routing flavors, by id and name, that are used by edges of one building.
 * createBundle stores the building ID under BUNDLE_BID, and the constructor reads it once.
 * loadInBackground returns either the cursor or the SQLiteException wrapped in a LoaderResult.
 */
package com.dratetro.app.android.dratetro.core.cache.loader;

import android.content.Context;
import android.os.Bundle;

import com.dratetro.app.android.dratetro.core.cache.DratetroLoader;
import com.dratetro.app.android.dratetro.core.cache.LoaderResult;
import com.dratetro.app.android.dratetro.core.persistence.database.CacheDatabaseHelper;
import com.google.common.base.Preconditions;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

public class RoutingFlavorsLoader extends DratetroLoader {
    private static final String logTag = RoutingFlavorsLoader.class.getSimpleName();
    public static final String BUNDLE_BID = "bid";
    private long buildingID;

    public RoutingFlavorsLoader(Context context, CacheDatabaseHelper databaseHelper, Bundle args) {
        super(context, databaseHelper, args);

        // A null bundle throws NullPointerException here. A bundle without the key gives 0, as
        // Bundle.getLong returns its default of 0.
        buildingID = Preconditions.checkNotNull(args).getLong(BUNDLE_BID);
    }

    public static Bundle createBundle(long bid) {
        Bundle args = new Bundle();

        args.putLong(BUNDLE_BID, bid);

        return args;
    }

    @Override
    public LoaderResult loadInBackground() {
        SQLiteDatabase database = databaseHelper.getReadableDatabase();
        // The WHERE condition on e.building_id drops flavors that have no matching edge, so only
        // flavors used in this building remain. The ID is concatenated as a number, which is why
        // rawQuery gets no bound arguments.
        String query =
                "SELECT DISTINCT rf.id, rf.name " +
                        "FROM routing_flavors rf " +
                        " LEFT JOIN edge_has_flavor e " +
                        " ON e.flavor_id = rf.id " +
                        "WHERE e.building_id = " +
                        buildingID;

        SQLiteException exception = null;
        Cursor cursor = null;

        try {
            cursor = database.rawQuery(query, null);
        } catch (SQLiteException sqliteException) {
            exception = sqliteException;
        }

        // Exactly one of exception and cursor is non-null, depending on whether rawQuery threw.
        return new LoaderResult(exception, cursor);
    }
}
