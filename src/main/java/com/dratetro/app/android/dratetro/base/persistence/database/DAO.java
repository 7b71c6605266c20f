package com.dratetro.app.android.dratetro.base.persistence.database;

import android.database.Cursor;

/**
 * An object stored in a database row.
 *
 * @param <T> the type itself
 */
public abstract class DAO<T> {

    /**
     * Fills this object from the cursor's current row.
     *
     * @return the filled object
     */
    protected abstract T inflate(Cursor cursor);
}
