// Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteDatabaseCorruptException (its native library is built for Android only).
package net.sqlcipher.database;

/** SQLite found the database file corrupt, or the file is not a database. */
public class SQLiteDatabaseCorruptException extends SQLiteException {
    public SQLiteDatabaseCorruptException() {
        super();
    }

    public SQLiteDatabaseCorruptException(String error) {
        super(error);
    }

    public SQLiteDatabaseCorruptException(String error, Throwable cause) {
        super(error, cause);
    }
}
