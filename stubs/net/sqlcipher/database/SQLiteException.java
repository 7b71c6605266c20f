// Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteException (its native library is built for Android only).
package net.sqlcipher.database;

import net.sqlcipher.SQLException;

/** An error reported by SQLite while preparing or running a statement. */
public class SQLiteException extends SQLException {
    public SQLiteException() {
        super();
    }

    public SQLiteException(String error) {
        super(error);
    }

    public SQLiteException(String error, Throwable cause) {
        super(error, cause);
    }
}
