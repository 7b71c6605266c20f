// Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteDatabase (its native library is built for Android only), handing on to org.xerial:sqlite-jdbc. sqlite-jdbc has no encryption: the key is accepted and ignored, the file is plain SQLite. Adds the SQL function DISTANCE(lat1, lon1, lat2, lon2) in metres on every connection.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.MatrixCursor;

import org.sqlite.Function;
import org.sqlite.JDBC;
import org.sqlite.SQLiteErrorCode;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One open database file, on one JDBC connection. Like Android's database, a transaction holds the
 * database for its thread: other threads wait until it ends. Nested transactions commit only when
 * every level was marked successful. Queries run at once and their rows are copied into the cursor.
 */
public class SQLiteDatabase {

    public static final int CONFLICT_NONE = 0;
    public static final int CONFLICT_ROLLBACK = 1;
    public static final int CONFLICT_ABORT = 2;
    public static final int CONFLICT_FAIL = 3;
    public static final int CONFLICT_IGNORE = 4;
    public static final int CONFLICT_REPLACE = 5;

    private static final String[] CONFLICT_VALUES =
            {"", " OR ROLLBACK ", " OR ABORT ", " OR FAIL ", " OR IGNORE ", " OR REPLACE "};

    /** WGS84 equatorial radius in metres, as in core.Utils.distance. */
    private static final double EARTH_RADIUS = 6378137.0;

    /** Makes the cursors of a query; the helper passes null, which gives the default cursor. */
    public interface CursorFactory {
    }

    private final String path;
    private Connection connection;
    private final ReentrantLock lock = new ReentrantLock(true);
    /** One entry per open transaction level of the owning thread: true once marked successful. */
    private final Deque<Boolean> transactions = new ArrayDeque<>();
    private boolean innerTransactionFailed;

    /**
     * SQLCipher loads its native libraries here. sqlite-jdbc loads its own when the first
     * connection is made, so this only makes sure the driver class is there.
     */
    public static synchronized void loadLibs(Context context) {
        try {
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException e) {
            throw new UnsatisfiedLinkError("sqlite-jdbc is not on the class path: " + e);
        }
    }

    /**
     * Opens the file, creating it and its directory when missing. The password is accepted for
     * SQLCipher's API and not used (sqlite-jdbc has no encryption).
     */
    public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory) {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        return new SQLiteDatabase(file.getPath());
    }

    private SQLiteDatabase(String path) {
        this.path = path;
        try {
            connection = JDBC.createConnection(JDBC.PREFIX + path, new Properties());
            Function.create(connection, "DISTANCE", new Distance(), 4, Function.FLAG_DETERMINISTIC);
        } catch (java.sql.SQLException e) {
            throw translate(e);
        }
    }

    /** DISTANCE(lat1, lon1, lat2, lon2): metres between two WGS84 points on a sphere; NULL if any argument is NULL. */
    private static final class Distance extends Function {
        @Override
        protected void xFunc() throws java.sql.SQLException {
            for (int i = 0; i < 4; i++) {
                if (value_type(i) == 5 /* SQLITE_NULL */) {
                    result();
                    return;
                }
            }
            double lat1 = value_double(0);
            double lon1 = value_double(1);
            double lat2 = value_double(2);
            double lon2 = value_double(3);
            if (lat1 == lat2 && lon1 == lon2) {
                result(0d);
                return;
            }
            double a = Math.sin(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2))
                    + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.cos(Math.toRadians(lon2 - lon1));
            // Rounding can push a just past 1 for very close points; acos would then give NaN.
            result(Math.acos(Math.max(-1d, Math.min(1d, a))) * EARTH_RADIUS);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // State

    public String getPath() {
        return path;
    }

    public boolean isOpen() {
        return connection != null;
    }

    public void close() {
        lock.lock();
        try {
            if (connection != null) {
                try {
                    connection.close();
                } catch (java.sql.SQLException ignored) {
                    // closing anyway
                }
                connection = null;
            }
        } finally {
            lock.unlock();
        }
    }

    public int getVersion() {
        return (int) longForQuery("PRAGMA user_version");
    }

    public void setVersion(int version) {
        execSQL("PRAGMA user_version = " + version);
    }

    public boolean isDatabaseIntegrityOk() {
        net.sqlcipher.Cursor cursor = rawQuery("PRAGMA integrity_check", (String[]) null);
        try {
            return cursor.moveToFirst() && "ok".equalsIgnoreCase(cursor.getString(0));
        } finally {
            cursor.close();
        }
    }

    /** Write-ahead logging is never switched on here. */
    public void disableWriteAheadLogging() {
        execSQL("PRAGMA journal_mode = DELETE");
    }

    public void setForeignKeyConstraintsEnabled(boolean enable) {
        if (inTransaction()) {
            throw new IllegalStateException("Foreign key constraints may not be changed while in a transaction");
        }
        execSQL("PRAGMA foreign_keys = " + (enable ? "ON" : "OFF"));
    }

    // ---------------------------------------------------------------------------------------------
    // Transactions

    public void beginTransaction() {
        lock.lock();
        try {
            Connection c = open();
            if (transactions.isEmpty()) {
                // Switching off autocommit makes sqlite-jdbc begin its default deferred
                // transaction, so the write lock is taken only at the first write, unlike
                // SQLCipher's beginTransaction, which begins in exclusive mode.
                c.setAutoCommit(false);
                innerTransactionFailed = false;
            }
            transactions.push(Boolean.FALSE);
        } catch (java.sql.SQLException e) {
            lock.unlock();
            throw translate(e);
        } catch (RuntimeException e) {
            lock.unlock();
            throw e;
        }
    }

    public void setTransactionSuccessful() {
        checkTransactionOwner();
        if (transactions.peek()) {
            throw new IllegalStateException("setTransactionSuccessful may only be called once per call to beginTransaction");
        }
        transactions.pop();
        transactions.push(Boolean.TRUE);
    }

    public void endTransaction() {
        checkTransactionOwner();
        try {
            boolean successful = transactions.pop();
            if (!successful) {
                innerTransactionFailed = true;
            }
            if (transactions.isEmpty()) {
                Connection c = open();
                try {
                    if (innerTransactionFailed) {
                        c.rollback();
                    } else {
                        c.commit();
                    }
                } finally {
                    c.setAutoCommit(true);
                }
            }
        } catch (java.sql.SQLException e) {
            throw translate(e);
        } finally {
            lock.unlock();
        }
    }

    public boolean inTransaction() {
        return lock.isHeldByCurrentThread() && !transactions.isEmpty();
    }

    public boolean isDbLockedByCurrentThread() {
        return lock.isHeldByCurrentThread();
    }

    private void checkTransactionOwner() {
        if (!lock.isHeldByCurrentThread() || transactions.isEmpty()) {
            throw new IllegalStateException("no transaction pending");
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Statements

    /** Runs one statement (the first, if the text holds several). */
    public void execSQL(String sql) {
        execSQL(sql, new Object[0]);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        lock.lock();
        try (PreparedStatement statement = prepare(sql, bindArgs)) {
            statement.execute();
        } catch (java.sql.SQLException e) {
            throw translate(e);
        } finally {
            lock.unlock();
        }
    }

    /** Runs every statement of the text. */
    public void rawExecSQL(String sql) {
        lock.lock();
        try (java.sql.Statement statement = open().createStatement()) {
            statement.executeUpdate(sql);
        } catch (java.sql.SQLException e) {
            throw translate(e);
        } finally {
            lock.unlock();
        }
    }

    public SQLiteStatement compileStatement(String sql) {
        lock.lock();
        try {
            return new SQLiteStatement(this, open().prepareStatement(sql));
        } catch (java.sql.SQLException e) {
            throw translate(e);
        } finally {
            lock.unlock();
        }
    }

    public net.sqlcipher.Cursor rawQuery(String sql, String[] selectionArgs) {
        return query(sql, selectionArgs);
    }

    public net.sqlcipher.Cursor rawQuery(String sql, Object[] args) {
        return query(sql, args);
    }

    public net.sqlcipher.Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                                      String groupBy, String having, String orderBy) {
        return query(false, table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
    }

    public net.sqlcipher.Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                                      String groupBy, String having, String orderBy, String limit) {
        return query(false, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public net.sqlcipher.Cursor query(boolean distinct, String table, String[] columns, String selection,
                                      String[] selectionArgs, String groupBy, String having, String orderBy,
                                      String limit) {
        StringBuilder sql = new StringBuilder("SELECT ");
        if (distinct) {
            sql.append("DISTINCT ");
        }
        if (columns != null && columns.length != 0) {
            sql.append(String.join(", ", columns));
        } else {
            sql.append("*");
        }
        sql.append(" FROM ").append(table);
        appendClause(sql, " WHERE ", selection);
        appendClause(sql, " GROUP BY ", groupBy);
        // A HAVING clause is appended even when groupBy is empty; Android's query building throws
        // IllegalArgumentException for HAVING without GROUP BY.
        appendClause(sql, " HAVING ", having);
        appendClause(sql, " ORDER BY ", orderBy);
        appendClause(sql, " LIMIT ", limit);
        return query(sql.toString(), selectionArgs);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        try {
            return insertWithOnConflict(table, nullColumnHack, values, CONFLICT_NONE);
        } catch (net.sqlcipher.SQLException e) {
            return -1;
        }
    }

    public long replace(String table, String nullColumnHack, ContentValues values) {
        try {
            return insertWithOnConflict(table, nullColumnHack, values, CONFLICT_REPLACE);
        } catch (net.sqlcipher.SQLException e) {
            return -1;
        }
    }

    /** Returns the new row id, or -1 when no row was inserted (for example ignored on conflict). */
    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        StringBuilder sql = new StringBuilder("INSERT").append(CONFLICT_VALUES[conflictAlgorithm]).append(" INTO ")
                .append(table).append(" (");
        List<Object> args = new ArrayList<>();
        if (values != null && values.size() > 0) {
            List<String> names = new ArrayList<>();
            for (Map.Entry<String, Object> entry : values.valueSet()) {
                names.add(entry.getKey());
                args.add(entry.getValue());
            }
            sql.append(String.join(",", names)).append(") VALUES (");
            for (int i = 0; i < names.size(); i++) {
                sql.append(i == 0 ? "?" : ",?");
            }
        } else {
            sql.append(nullColumnHack).append(") VALUES (NULL");
        }
        sql.append(")");
        lock.lock();
        try (PreparedStatement statement = prepare(sql.toString(), args.toArray())) {
            int changes = statement.executeUpdate();
            return changes > 0 ? lastInsertRowId() : -1;
        } catch (java.sql.SQLException e) {
            throw translate(e);
        } finally {
            lock.unlock();
        }
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return updateWithOnConflict(table, values, whereClause, whereArgs, CONFLICT_NONE);
    }

    public int updateWithOnConflict(String table, ContentValues values, String whereClause, String[] whereArgs,
                                    int conflictAlgorithm) {
        if (values == null || values.size() == 0) {
            throw new IllegalArgumentException("Empty values");
        }
        StringBuilder sql = new StringBuilder("UPDATE").append(CONFLICT_VALUES[conflictAlgorithm]).append(" ")
                .append(table).append(" SET ");
        List<Object> args = new ArrayList<>();
        int i = 0;
        for (Map.Entry<String, Object> entry : values.valueSet()) {
            sql.append(i++ > 0 ? "," : "").append(entry.getKey()).append("=?");
            args.add(entry.getValue());
        }
        if (whereArgs != null) {
            for (String arg : whereArgs) {
                args.add(arg);
            }
        }
        appendClause(sql, " WHERE ", whereClause);
        return changes(sql.toString(), args.toArray());
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        StringBuilder sql = new StringBuilder("DELETE FROM ").append(table);
        appendClause(sql, " WHERE ", whereClause);
        return changes(sql.toString(), whereArgs);
    }

    // ---------------------------------------------------------------------------------------------
    // Plumbing, also used by SQLiteStatement

    Connection open() {
        if (connection == null) {
            throw new IllegalStateException("database not open");
        }
        return connection;
    }

    ReentrantLock lock() {
        return lock;
    }

    static void bind(PreparedStatement statement, int index, Object value) throws java.sql.SQLException {
        if (value == null) {
            statement.setNull(index, java.sql.Types.NULL);
        } else if (value instanceof byte[]) {
            statement.setBytes(index, (byte[]) value);
        } else if (value instanceof Float || value instanceof Double) {
            statement.setDouble(index, ((Number) value).doubleValue());
        } else if (value instanceof Number) {
            statement.setLong(index, ((Number) value).longValue());
        } else if (value instanceof Boolean) {
            statement.setLong(index, (Boolean) value ? 1 : 0);
        } else {
            statement.setString(index, value.toString());
        }
    }

    static SQLiteException translate(java.sql.SQLException e) {
        if (e instanceof org.sqlite.SQLiteException) {
            SQLiteErrorCode code = ((org.sqlite.SQLiteException) e).getResultCode();
            if (code == SQLiteErrorCode.SQLITE_CORRUPT || code == SQLiteErrorCode.SQLITE_NOTADB) {
                return new SQLiteDatabaseCorruptException(e.getMessage(), e);
            }
        }
        return new SQLiteException(e.getMessage(), e);
    }

    private PreparedStatement prepare(String sql, Object[] args) throws java.sql.SQLException {
        PreparedStatement statement = open().prepareStatement(sql);
        try {
            int count = statement.getParameterMetaData().getParameterCount();
            if (args != null) {
                if (args.length > count) {
                    throw new IllegalArgumentException("Too many bind arguments.  " + args.length
                            + " arguments were provided but the statement needs " + count + " arguments.");
                }
                for (int i = 0; i < args.length; i++) {
                    bind(statement, i + 1, args[i]);
                }
            }
            return statement;
        } catch (java.sql.SQLException | RuntimeException e) {
            statement.close();
            throw e;
        }
    }

    private net.sqlcipher.Cursor query(String sql, Object[] args) {
        lock.lock();
        try (PreparedStatement statement = prepare(sql, args)) {
            if (!statement.execute()) {
                return new ResultCursor(new String[0]);
            }
            try (ResultSet resultSet = statement.getResultSet()) {
                ResultSetMetaData meta = resultSet.getMetaData();
                int count = meta.getColumnCount();
                String[] names = new String[count];
                for (int i = 0; i < count; i++) {
                    names[i] = meta.getColumnLabel(i + 1);
                }
                ResultCursor cursor = new ResultCursor(names);
                while (resultSet.next()) {
                    Object[] row = new Object[count];
                    for (int i = 0; i < count; i++) {
                        row[i] = resultSet.getObject(i + 1);
                    }
                    cursor.addRow(row);
                }
                return cursor;
            }
        } catch (java.sql.SQLException e) {
            throw translate(e);
        } finally {
            lock.unlock();
        }
    }

    private int changes(String sql, Object[] args) {
        lock.lock();
        try (PreparedStatement statement = prepare(sql, args)) {
            return statement.executeUpdate();
        } catch (java.sql.SQLException e) {
            throw translate(e);
        } finally {
            lock.unlock();
        }
    }

    long lastInsertRowId() {
        return longForQuery("SELECT last_insert_rowid()");
    }

    private long longForQuery(String sql) {
        lock.lock();
        try (java.sql.Statement statement = open().createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            return resultSet.next() ? resultSet.getLong(1) : 0;
        } catch (java.sql.SQLException e) {
            throw translate(e);
        } finally {
            lock.unlock();
        }
    }

    private static void appendClause(StringBuilder sql, String name, String clause) {
        if (clause != null && !clause.isEmpty()) {
            sql.append(name).append(clause);
        }
    }

    /** The rows of one query, copied from the result set. */
    private static final class ResultCursor extends MatrixCursor implements net.sqlcipher.Cursor {
        ResultCursor(String[] columnNames) {
            super(columnNames);
        }

        /** As SQLite's cursor window: text reads as its leading number, 0 when it has none (MatrixCursor throws). */
        @Override
        public long getLong(int column) {
            Object value = getType(column) == FIELD_TYPE_STRING ? getString(column) : null;
            if (value == null) {
                return super.getLong(column);
            }
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("^\\s*[-+]?\\d+").matcher((String) value);
            return m.find() ? Long.parseLong(m.group().trim()) : 0L;
        }

        @Override
        public int getInt(int column) {
            return getType(column) == FIELD_TYPE_STRING ? (int) getLong(column) : super.getInt(column);
        }
    }
}
