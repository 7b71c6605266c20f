/*
 * Loads the categories linked to the building given as "bid" in the parameter bundle and passes
 * the raw cursor through unchanged.
 */
package com.dratetro.app.android.dratetro.core.cache.loader;

import android.database.Cursor;
import android.os.Bundle;

import com.google.common.base.Preconditions;

public class CategoryLoader extends ACursorAsyncTaskLoader<Cursor> {
    protected CategoryLoader() {
        super(null, null, null);
    }

    @Override
    protected String getQuery() {
        return "SELECT DISTINCT c.* "
                + "FROM categories AS c "
                + "INNER JOIN building_has_category AS bhc "
                + "ON ( c.category_id = bhc.category_id) "
                + "WHERE bhc.building_id = @bid;";
    }

    @Override
    protected Cursor objectify(Cursor cursor) {
        return cursor;
    }

    @Override
    protected String[] getQueryArgs(Bundle args) {
        Preconditions.checkArgument(args.containsKey("bid"), "Parameter bundle must contain 'bid' key.");
        // checkArgument throws IllegalArgumentException when the key is absent; getLong falls back
        // to -1 when the value under "bid" is not a long.
        return new String[] {String.valueOf(args.getLong("bid", -1))};
    }
}
