package com.dratetro.app.android.dratetro.core.persistence.database;

import android.content.Context;

import com.dratetro.app.android.dratetro.base.persistence.database.BaseCacheDatabaseHelper;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The app's cache database. Readable and writable database are the same: the one database the
 * base helper opens, with its key, on first use.
 */
public class CacheDatabaseHelper extends BaseCacheDatabaseHelper {

    public CacheDatabaseHelper(Context context) {
        super(context);
    }

    public SQLiteDatabase getWritableDatabase() {
        return getDatabase();
    }

    public SQLiteDatabase getReadableDatabase() {
        return getDatabase();
    }
}
