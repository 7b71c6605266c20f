package com.dratetro.app.android.dratetro.base.persistence.database;

import android.content.Context;
import android.database.Cursor;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Super class for accessing the database.
 */
public abstract class DBAdapter<D extends DAO> {

    private final Context context;
    protected SQLiteDatabase database;
    private BaseCacheDatabaseHelper cacheHelper;
    protected Set<Table> tables;
    private Table currentTable;

    /**
     * Constructor to open database.
     *
     * @param ctx The context to work on
     */
    public DBAdapter(Context ctx) {
        // SQLCipher native libraries are loaded here, before any database call can run.
        this.context = ctx;
        this.tables = new HashSet<>();
        //initialize SQLCipher
        SQLiteDatabase.loadLibs(ctx);
    }

    /**
     * Starts a transaction. When it's done, always call the corresponding #endTransaction function.
     */
    public void beginTransaction() {
        // Opens lazily when there is no open database.
        if (database == null || !database.isOpen()) {
            open();
        }
        database.beginTransaction();
    }

    /**
     * Close the database. Do always call when something went wrong with the db.
     */
    public void close() {
        if (database != null && database.isOpen()) {
            // Throws while a transaction is open, so endTransaction must be called before close.
            if (database.inTransaction())
                throw new RuntimeException("Transaction have to be ended first!");
            database.close();
        }
    }

    /**
     * Stops a transaction.
     */
    public void endTransaction() {
        // Does nothing outside a transaction.
        if (database.inTransaction()) {
            database.endTransaction();
        }
    }

    /**
     * Creates the database helper, opens its database and creates the registered tables.
     *
     * @return this adapter
     * @throws SQLException if there was an SQL error
     */
    public DBAdapter<D> open() throws SQLException {
        cacheHelper = new BaseCacheDatabaseHelper(context);
        database = cacheHelper.getDatabase();
        for (Table table : tables) database.execSQL(table.create());
        return this;
    }

    /**
     * Tries to read rows from the given column where the given value was found in the whereColumn.
     *
     * @param table       Given table
     * @param columns     The columns to read
     * @param whereColumn The column to look for the value specified
     * @param whereValue  The value to check for
     * @return Cursor to the given rows or null
     */
    protected Cursor read(Table table, String[] columns, String whereColumn, String whereValue) {
        return read(table, columns, new String[]{whereColumn}, new String[]{whereValue});
    }

    /**
     * Run a simple select all query on the current table
     *
     * @return cursor, could be empty but not null
     */
    protected Cursor readAll() {
        // Reads currentTable, so setTable must have been called first.
        return database.query(this.currentTable.tableName(), null, null, null, null, null, null);
    }

    public void setTable(Table table) {
        this.currentTable = table;
        // Table does not override equals, so the same instance is added only once.
        this.tables.add(table);
    }

    public void setTransactionSuccessful() {
        // Does nothing outside a transaction.
        if (database.inTransaction()) {
            database.setTransactionSuccessful();
        }
    }

    /**
     * Tries to read rows from the given column where the given values were found in the whereColumns.
     *
     * @param table        Given table
     * @param columns      The columns to read
     * @param whereColumns The column to look for the value specified
     * @param whereValues  The values to check for
     * @return Cursor to the given rows or null
     * @throws IllegalArgumentException if whereColumns and whereValues differ in length
     */
    protected Cursor read(Table table, String[] columns, String[] whereColumns, String[] whereValues) {
        // Unequal lengths throw IllegalArgumentException.
        Preconditions.checkArgument(whereColumns.length == whereValues.length, "All WHERE clause parts must be of equal size.");
        // For example, {"a", "b"} gives "a = ? AND b = ?", and whereValues bind to the
        // placeholders in order.
        String whereClause = Joiner.on(" AND ").skipNulls().join(Lists.transform(
                Arrays.asList(whereColumns), input -> String.format("%s = ?", input)));
        Cursor cursor = null;
        try {
            cursor = this.database.query(true, table.tableName(), columns, whereClause, whereValues, null,
                    null, null, null);
        } catch (android.database.SQLException ignore) {
        }
        // An empty result is closed and returned as null, so a non-null cursor is already on its
        // first row.
        if (cursor != null && !cursor.moveToFirst()) {
            cursor.close();
            cursor = null;
        }
        return cursor;
    }
}
