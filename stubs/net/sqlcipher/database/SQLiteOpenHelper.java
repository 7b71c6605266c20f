// Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteOpenHelper (its native library is built for Android only), handing on to org.xerial:sqlite-jdbc. The password is accepted and ignored: sqlite-jdbc has no encryption.
package net.sqlcipher.database;

import android.content.Context;

import java.io.File;

/**
 * Opens one database file under the app's database directory (context.getDatabasePath; an absolute
 * name is used as it is) and keeps it open. The schema version is PRAGMA user_version: on first
 * open onCreate runs, on a lower stored version onUpgrade, on a higher one onDowngrade, each in a
 * transaction that then stores the new version; onOpen runs last.
 */
public abstract class SQLiteOpenHelper {
    private final Context context;
    private final String name;
    private final SQLiteDatabase.CursorFactory factory;
    private final int newVersion;
    private SQLiteDatabase database;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        if (version < 1) {
            throw new IllegalArgumentException("Version must be >= 1, was " + version);
        }
        this.context = context;
        this.name = name;
        this.factory = factory;
        this.newVersion = version;
    }

    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        if (database != null && database.isOpen()) {
            return database;
        }
        File file = context.getDatabasePath(name);
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, password, factory);
        try {
            int version = db.getVersion();
            if (version != newVersion) {
                db.beginTransaction();
                try {
                    if (version == 0) {
                        onCreate(db);
                    } else if (version > newVersion) {
                        onDowngrade(db, version, newVersion);
                    } else {
                        onUpgrade(db, version, newVersion);
                    }
                    db.setVersion(newVersion);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            onOpen(db);
            database = db;
            return db;
        } catch (RuntimeException e) {
            if (db != database) {
                db.close();
            }
            throw e;
        }
    }

    /** Same database as getWritableDatabase: this stand-in opens every file for writing. */
    public synchronized SQLiteDatabase getReadableDatabase(String password) {
        return getWritableDatabase(password);
    }

    public synchronized void close() {
        if (database != null && database.isOpen()) {
            database.close();
        }
        database = null;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        throw new SQLiteException("Can't downgrade database from version " + oldVersion + " to " + newVersion);
    }

    public void onOpen(SQLiteDatabase db) {
    }
}
