/*
 * Loads the tag IDs of one multi-destination route in their stored order. getLoaderParameters puts
 * the route ID into a bundle under "rid". getQueryArgs supplies that ID for the query's single
 * @rid placeholder. objectify turns the resulting cursor into a list in ord order.
 */
package com.dratetro.app.android.dratetro.core.cache.loader;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.dratetro.app.android.dratetro.core.persistence.database.CacheDatabaseHelper;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

public class MultiDestinationLoader extends ACursorAsyncTaskLoader<List<String>> {

    MultiDestinationLoader(Context context, CacheDatabaseHelper cacheDatabaseHelper, Bundle args) {
        super(context, cacheDatabaseHelper, args);
    }

    public static Bundle getLoaderParameters(String routeID) {
        Bundle args = new Bundle();
        args.putString("rid", routeID);

        return args;
    }

    @Override
    protected String[] getQueryArgs(Bundle args) {
        // A bundle without "rid" fails fast with an IllegalArgumentException carrying this
        // message.
        Preconditions.checkArgument(args.containsKey("rid"), "Parameter bundle must contain 'rid' key.");

        return new String[]{args.getString("rid")};
    }

    @Override
    protected List<String> objectify(Cursor cursor) {
        List<String> stringList = new ArrayList<>();

        // A null cursor yields an empty list. getColumnIndexOrThrow throws if the tag_id column is
        // missing.
        while (cursor != null && cursor.moveToNext()) {
            String tagID = cursor.getString(cursor.getColumnIndexOrThrow("tag_id"));

            stringList.add(tagID);
        }

        // The cursor is closed here, so the caller must not use it after objectify returns.
        if (cursor != null) {
            cursor.close();
        }
        return stringList;
    }

    @Override
    protected String getQuery() {
        return "SELECT tag_id " +
        "FROM multi_destination_route_item " +
        "WHERE route_id = @rid ORDER BY ord ASC;";
    }
}
