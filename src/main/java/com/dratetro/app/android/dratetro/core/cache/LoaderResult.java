/*
 * Holds the outcome of one load: an Exception and a Cursor. Either may be null, since the
 * constructor stores both without checks.
 */
package com.dratetro.app.android.dratetro.core.cache;

import android.database.Cursor;

public class LoaderResult {

    private final Exception exception;
    private final Cursor data;

    public LoaderResult(Exception e, Cursor cursor) {
        this.exception = e;
        this.data = cursor;
    }

    public Cursor getData() {
        return data;
    }

    public Exception getException() {
        return exception;
    }

}
