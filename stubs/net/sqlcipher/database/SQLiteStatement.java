// Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteStatement (its native library is built for Android only), over a sqlite-jdbc prepared statement.
package net.sqlcipher.database;

import java.sql.PreparedStatement;

/** A compiled statement that can be bound and run again and again. */
public class SQLiteStatement {
    private final SQLiteDatabase database;
    private final PreparedStatement statement;

    SQLiteStatement(SQLiteDatabase database, PreparedStatement statement) {
        this.database = database;
        this.statement = statement;
    }

    public void bindString(int index, String value) {
        bind(index, value);
    }

    public void bindLong(int index, long value) {
        bind(index, value);
    }

    public void clearBindings() {
        try {
            statement.clearParameters();
        } catch (java.sql.SQLException e) {
            throw SQLiteDatabase.translate(e);
        }
    }

    /** Runs the statement with the current bindings. */
    public void execute() {
        database.lock().lock();
        try {
            database.open();
            statement.execute();
        } catch (java.sql.SQLException e) {
            throw SQLiteDatabase.translate(e);
        } finally {
            database.lock().unlock();
        }
    }

    /** Releases the prepared statement. */
    public void close() {
        try {
            statement.close();
        } catch (java.sql.SQLException e) {
            throw SQLiteDatabase.translate(e);
        }
    }

    private void bind(int index, Object value) {
        try {
            SQLiteDatabase.bind(statement, index, value);
        } catch (java.sql.SQLException e) {
            throw SQLiteDatabase.translate(e);
        }
    }
}
