/*
 * Runs one SQL query per load on a background thread and turns the cursor into a result through
 * subclass hooks. loadInBackground binds getQueryArgs(parameters) to getQuery() and hands the
 * cursor to objectify. The last delivered result is kept, so a restart hands it back without a new
 * query unless a content change was flagged.
 */
package com.dratetro.app.android.dratetro.core.cache.loader;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.util.Log;

import com.dratetro.app.android.dratetro.core.persistence.database.CacheDatabaseHelper;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

abstract class ACursorAsyncTaskLoader<T> extends AsyncTaskLoader<T> {
    private final CacheDatabaseHelper databaseHelper;
    private T cachedData;
    private Bundle parameters;

    ACursorAsyncTaskLoader(Context context, CacheDatabaseHelper databaseHelper, Bundle args) {
        super(context);
        this.databaseHelper = databaseHelper;
        parameters = args;
    }

    SQLiteDatabase getReadableDatabase() {
        return databaseHelper.getReadableDatabase();
    }

    @Override
    public void deliverResult(T data) {
        // The result is cached even while the loader is stopped, so the next onStartLoading can
        // deliver it without querying again.
        if (isStarted()) {
            super.deliverResult(data);
        }
        cachedData = data;
    }

    protected abstract String getQuery();

    protected abstract T objectify(Cursor cursor);
    /**
     * @param args Bundle with the given parameters
     * @return the arguments bound to the query
     */
    protected abstract String[] getQueryArgs(Bundle args);

    public Bundle getParameters() {
        return parameters;
    }

    @Override
    public T loadInBackground() {
        // If the query throws, objectify receives this MergeCursor, built from a single null
        // cursor, instead of a query result.
        Cursor result = new MergeCursor(new Cursor[1]);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        try {
            result = db.rawQuery(getQuery(), getQueryArgs(parameters));
        } catch (SQLiteException exception) {
            Log.e(getClass().getCanonicalName(), "Query could not be run", exception);
        }
        return objectify(result);
    }

    @Override
    protected void onReset() {
        // A pending load is cancelled before the cached result is dropped, so a reset loader
        // starts with nothing.
        onStopLoading();
        cachedData = null;
    }

    @Override
    protected void onStartLoading() {
        // takeContentChanged also clears the changed flag, so one change forces one fresh load;
        // with no cached result a load is forced as well.
        if (!takeContentChanged() && cachedData != null) {
            deliverResult(cachedData);
        } else {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }
}
