// Stand-in for the SQLite Android Bindings' org.sqlite.database.sqlite.SQLiteDatabase (native, Android only): the member core.persistence.database.SqlUtils calls, handing on to the net.sqlcipher stand-in over sqlite-jdbc.
package org.sqlite.database.sqlite;

import android.database.Cursor;

import java.io.File;

/** A database file opened through sqlite-jdbc. */
public final class SQLiteDatabase {
    private final net.sqlcipher.database.SQLiteDatabase database;

    /** Opens (and creates when missing) the database file at path. */
    public SQLiteDatabase(String path) {
        this.database = net.sqlcipher.database.SQLiteDatabase.openOrCreateDatabase(new File(path), null, null);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return database.rawQuery(sql, selectionArgs);
    }
}
