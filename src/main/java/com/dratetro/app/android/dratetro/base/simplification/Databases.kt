/*
 * Wraps an SQLCipher SQLiteDatabase with helpers that check for tables, drop tables, run queries
 * and read or write single values. Most single-value readers first call isTablePresent, which
 * queries sqlite_master. If the table is absent they return the caller's fallback. Otherwise they
 * build a cursor through query and hand it to Cursors for conversion. The upsert helpers try an
 * update first and fall back to an insert, and cursors returned by query and rawQuery belong to
 * the caller, who must close them.
 */
package com.dratetro.app.android.dratetro.base.simplification

import android.content.ContentValues

import com.dratetro.app.android.dratetro.base.data.Frontend
import com.dratetro.app.android.dratetro.base.persistence.database.Tables

import net.sqlcipher.Cursor
import net.sqlcipher.database.SQLiteDatabase

import timber.log.Timber

/**
 * The wrapped database is used as given; no method here opens or closes it.
 */
class Databases(val database: SQLiteDatabase) {

    /**
     * Checks each name in turn and stops at the first missing one, so an empty list returns true;
     * unlike isTablePresent, views count by default here.
     */
    fun areTablesPresent(vararg tables: String, acceptView: Boolean = true): Boolean {
        var result: Boolean
        for (table in tables) {
            result = isTablePresent(table, acceptView)
            if (!result) {
                return false
            }
        }
        return true
    }

    /**
     * Each name goes into DROP TABLE IF EXISTS, so a table that is already gone is skipped without
     * error; the warning lists every name before any drop runs.
     */
    fun drop(vararg tables: Tables) {
        Timber.w("Dropping tables '%s'", tables.joinToString { it.tableName })
        for (table: Tables in tables) {
            database.execSQL("DROP TABLE IF EXISTS ${table.tableName}")
        }
    }

    fun isTablePresent(table: String, acceptView: Boolean = false): Boolean {
        // A closed database reports every table as absent without running a query.
        return if (database.isOpen) {
            // The name is bound as an argument, and the optional clause widens the match to views;
            // use closes the cursor after the check.
            query(
                "sqlite_master",
                arrayOf("name"),
                "name = @name AND (type = 'table'${if (acceptView) " OR type = 'view'" else ""})",
                arrayOf(table)
            ).use {
                // No row gives false, and a returned row must also equal the requested name
                // exactly.
                it.moveToFirst() && (table == it.getString(0))
            }
        } else {
            false
        }
    }

    /**
     * With move set to true, the cursor is already on its first row when returned, so the caller
     * reads that row before calling moveToNext.
     */
    fun query(
        table: String,
        columns: Array<String>? = null,
        selection: String? = null,
        selectionArgs: Array<String>? = null,
        groupBy: String? = null,
        having: String? = null,
        orderBy: String? = null,
        limit: Number? = null,
        distinct: Boolean = false,
        move: Boolean = false
    ): Cursor {
        return database.query(
            distinct,
            table,
            columns,
            selection,
            selectionArgs,
            groupBy,
            having,
            orderBy,
            limit?.toString()
        ).apply {
            if (move) moveToNext()
        }
    }

    fun rawQuery(sql: String, args: Array<String>): Cursor {
        return database.rawQuery(sql, args)
    }

    /**
     * acceptView comes first so the vararg names can follow it; require throws
     * IllegalArgumentException at the first missing name, naming it.
     */
    fun requireAll(acceptView: Boolean = false, vararg tables: String) {
        tables.forEach { table ->
            require(isTablePresent(table, acceptView)) {
                "Database is missing '$table' ${if (acceptView) "table/view" else "table"}"
            }
        }
    }

    fun singleBooleanValue(
        table: String,
        column: String,
        selection: String? = null,
        selectionArgs: String? = null,
        orderBy: String? = null,
        fallback: Boolean? = null,
    ): Boolean? {
        // Uses the default acceptView of false, so a view with this name yields the fallback.
        return if (isTablePresent(table)) {
            Cursors(
                query(
                    table,
                    arrayOf(column),
                    selection,
                    selectionArgs?.let { arrayOf(it) },
                    orderBy = orderBy,
                    limit = 1
                )
            ).tryBoolean(column, true, true, fallback)
        } else {
            fallback
        }
    }

    fun singleCount(
        table: String,
        column: String,
        selection: String? = null,
        selectionArgs: Array<String>? = null,
        fallback: Int? = null
    ): Int? {
        // The selected column is the text of Count for the column, and the value is read back
        // under its resultAlias; no limit is set.
        val existing: Int?
        val count = Tables.Methods.Count(column)
        existing = if (isTablePresent(table)) {
            Cursors(
                query(
                    table,
                    arrayOf(count.toString()),
                    selection,
                    selectionArgs
                )
            ).tryInt(count.resultAlias, true, true, fallback)
        } else fallback
        return existing
    }

    /**
     * Wraps a single argument into a one-element array, keeps null as null, and delegates to the
     * array overload.
     */
    fun singleIntValue(
        table: String,
        column: String,
        selection: String? = null,
        selectionArgs: String? = null,
        orderBy: String? = null,
        fallback: Int? = null
    ): Int? = singleIntValue(
        table,
        column,
        selection,
        selectionArgs?.let { arrayOf(it) },
        orderBy,
        fallback
    )

    fun singleIntValue(
        table: String,
        column: String,
        selection: String? = null,
        selectionArgs: Array<String>? = null,
        orderBy: String? = null,
        fallback: Int? = null
    ): Int? {
        // LIMIT 1 together with orderBy decides which row is read when several match.
        val existing: Int?
        existing = if (isTablePresent(table)) {
            Cursors(
                query(
                    table,
                    arrayOf(column),
                    selection,
                    selectionArgs,
                    orderBy = orderBy,
                    limit = 1
                )
            ).tryInt(column, true, true, fallback)
        } else fallback
        return existing
    }

    fun singleLocation(
        table: String,
        latitudeColumn: String,
        longitudeColumn: String,
        selection: String? = null,
        selectionArgs: Array<String>? = null,
        fallback: Frontend.Location? = null
    ): Frontend.Location? {
        // No limit or order is set, so only the first row the database returns is read; use closes
        // the cursor even on the early return.
        if (isTablePresent(table)) {
            query(table, arrayOf(latitudeColumn, longitudeColumn),
                selection, selectionArgs).use {
                if (it.moveToNext()) {
                    val latitudeIndex = it.getColumnIndex(latitudeColumn)
                    // Checking isNull before getDouble keeps a NULL column from being read as 0.0.
                    val latitude: Double? = if (it.isNull(latitudeIndex)) null else it.getDouble(latitudeIndex)
                    val longitudeIndex = it.getColumnIndex(longitudeColumn)
                    val longitude: Double? = if (it.isNull(longitudeIndex)) null else it.getDouble(longitudeIndex)
                    // Both coordinates must be present; if either is NULL, or no row matches, the
                    // fallback is returned.
                    return if (latitude != null && longitude != null) {
                        Frontend.Location(latitude, longitude, 0)
                    } else fallback
                }
            }
        }
        return fallback
    }

    fun singleLongValue(table: String, column: String, selection: String? = null,
                        selectionArgs: String? = null, fallback: Long? = null): Long? {
        return singleLongValue(table, column, selection, selectionArgs?.let { arrayOf(it) },
            fallback)
    }

    fun singleLongValue(
        table: String,
        column: String,
        selection: String? = null,
        selectionArgs: Array<String>? = null,
        fallback: Long? = null
    ): Long? = if (isTablePresent(table)) {
            // Without orderBy or limit, the row that is read when several match depends on the
            // order the database returns them in.
            Cursors(query(table, arrayOf(column), selection, selectionArgs))
                .tryLong(column, true, true, fallback)
        } else fallback

    fun singleStringValue(
        table: String,
        column: String,
        selection: String? = null,
        selectionArgs: String? = null,
        orderBy: String? = null,
        fallback: String? = null
    ): String? {
        // A WHERE clause must come with its argument, or this throws IllegalArgumentException;
        // arguments without a selection are allowed.
        require(selection == null || selectionArgs != null) {
            "Selection (WHERE clause) without arguments"
        }
        // Unlike the other single-value readers, this one also accepts a view.
        return if (isTablePresent(table, acceptView = true)) {
            Cursors(
                query(
                    table,
                    arrayOf(column),
                    selection,
                    selectionArgs?.let { arrayOf(it) },
                    orderBy = orderBy,
                    limit = 1
                )
            ).tryString(column, true, true, fallback)
        } else fallback
    }

    fun upsert(
        table: String,
        values: ContentValues,
        whereClause: String,
        whereArgs: Array<String>?
    ): Boolean {
        var result = false
        // The update runs only when whereArgs is non-null, so null args go straight to the insert;
        // an update that changes 0 rows also falls through to the insert.
        if (whereArgs != null && database.updateWithOnConflict(
                table,
                values,
                whereClause,
                whereArgs,
                SQLiteDatabase.CONFLICT_IGNORE
            ) > 0
        ) {
            result = true
        } else if (database.insertWithOnConflict(
                table,
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE
            ) >= 0
        ) {
            result = true
        }

        return result
    }

    fun upsertReturningId(
        table: Tables,
        values: ContentValues,
        whereClause: String,
        whereArgs: Array<String>?,
        idColumn: String = "ROWID"
    ): Long? {
        // Null or empty arguments skip the update here, which is stricter than upsert.
        return if (!whereArgs.isNullOrEmpty()
            && database.updateWithOnConflict(
                table.tableName,
                values,
                whereClause,
                whereArgs,
                SQLiteDatabase.CONFLICT_IGNORE
            ) > 0
        ) {
            // After an update, the id is read back with the same WHERE clause; it falls back to
            // null when the table is absent.
            singleLongValue(table.tableName, idColumn, whereClause, whereArgs)
        } else {
            // CONFLICT_FAIL does not overwrite a clashing row, and the result is the new row id or
            // -1.
            database.insertWithOnConflict(
                table.tableName,
                null,
                values,
                SQLiteDatabase.CONFLICT_FAIL
            )
        }
    }

    fun isTablePresent(table: Tables, acceptView: Boolean = false): Boolean
        = isTablePresent(table.tableName, acceptView)

}
