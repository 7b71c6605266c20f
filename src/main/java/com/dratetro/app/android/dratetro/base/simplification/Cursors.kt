/*
 * Wraps a database cursor with readers that look up columns by name and return numbers, strings
 * and date-time values. The get methods read the current row and throw when the column name is
 * absent. The try methods return the supplied default when the column is absent, the cursor is not
 * on a row, or the value is NULL. Most readers take move, which advances the cursor once before
 * reading, and close, which closes it afterwards, so a single-row query can be read in one call.
 */
package com.dratetro.app.android.dratetro.base.simplification

import net.sqlcipher.Cursor
import org.threeten.bp.Duration
import org.threeten.bp.Instant
import org.threeten.bp.OffsetTime
import org.threeten.bp.format.DateTimeParseException

class Cursors(
    val cursor: Cursor
) {

    /**
     * Also false before the first row or past the last, for example on a fresh cursor read with
     * move false, or on an empty cursor read with move true.
     */
    private fun hasColumn(column: String): Boolean {
        return cursor.columnNames.contains(column) && ! cursor.isBeforeFirst && ! cursor.isAfterLast
    }

    /**
     * Unlike the other readers it has no move flag, so the cursor must already be on a row.
     */
    fun getDouble(column: String, close: Boolean = false): Double {
        return if (close) cursor.use {
            it.getDouble(it.getColumnIndexOrThrow(column))
        } else cursor.getDouble(cursor.getColumnIndexOrThrow(column))
    }

    fun getInstant(column: String, move: Boolean = false, close: Boolean = false): Instant {
        return Instants.parse(getString(column, move, close))
    }

    fun getInt(column: String, move: Boolean = false, close: Boolean = false): Int {
        if (move) cursor.moveToNext()
        // use closes the cursor even if the column lookup throws.
        return if (close) cursor.use {
            return@use cursor.getInt(cursor.getColumnIndexOrThrow(column))
        } else cursor.getInt(cursor.getColumnIndexOrThrow(column))
    }

    fun getLong(column: String, move: Boolean = false, close: Boolean = false): Long {
        if (move) cursor.moveToNext()
        return if (close) cursor.use {
            return@use cursor.getLong(cursor.getColumnIndexOrThrow(column))
        } else cursor.getLong(cursor.getColumnIndexOrThrow(column))
    }

    fun getOffsetTime(column: String, move: Boolean = false, close: Boolean = false): OffsetTime = OffsetTime.parse(getString(column, move, close))

    fun getString(column: String, move: Boolean = false, close: Boolean = false): String {
        if (move) cursor.moveToNext()
        return if (close) cursor.use {
            return@use cursor.getString(cursor.getColumnIndexOrThrow(column))
        } else cursor.getString(cursor.getColumnIndexOrThrow(column))
    }

    fun moveToNext() = cursor.moveToNext()

    /**
     * Integer 1 gives true and any other integer false. The text form, read through
     * String.toBoolean without moving again, is tried only when no integer is read, and closing
     * waits until both reads are done.
     */
    fun tryBoolean(column: String, move: Boolean = false, close: Boolean = false, default: Boolean? = null): Boolean? {
        return (tryInt(column, move)?.let { it == 1 } ?: tryString(column)?.toBoolean()).also { if (close) cursor.close() } ?: default
    }

    fun tryDouble(column: String, move: Boolean = false, close: Boolean = false, default: Double? = null): Double? {
        if (move) cursor.moveToNext()
        return (if (hasColumn(column)) {
            cursor.getColumnIndex(column).let { columnIndex ->
                (if (cursor.isNull(columnIndex)) null else cursor.getDouble(columnIndex))
            }
        } else null)
            .let { result ->
                if (close) cursor.close()
                result ?: default
            }
    }

    /**
     * defaultSeconds is applied before conversion, so a NULL column with defaultSeconds 90 yields
     * a 90-second Duration.
     */
    fun tryDuration(column: String, move: Boolean = false, close: Boolean = false, defaultSeconds: Long? = null): Duration? {
        return tryLong(column, move, close, defaultSeconds)?.let { Duration.ofSeconds(it) }
    }

    /**
     * The parsed default has type Instant?, so this call resolves to the overload below rather
     * than recursing.
     */
    fun tryInstant(column: String, move: Boolean = false, close: Boolean = false, default: String?): Instant? {

        return tryInstant(column, move, close, default?.let {
            Instants.parse(it)
        })
    }

    fun tryInt(column: String, move: Boolean = false, close: Boolean = false, default: Int? = null): Int? {
        if (move) cursor.moveToNext()
        return (if (hasColumn(column)) {
            cursor.getColumnIndex(column).let { columnIndex ->
                (if (cursor.isNull(columnIndex)) null else cursor.getInt(columnIndex))
            }
        } else null)
            .let { result ->
                if (close) cursor.close()
                result ?: default
            }
    }

    fun tryLong(column: String, move: Boolean = false, close: Boolean = false, default: Long? = null): Long? {
        if (move) cursor.moveToNext()
        return (if (hasColumn(column)) {
            cursor.getColumnIndex(column).let { columnIndex ->
                (if (cursor.isNull(columnIndex)) null else cursor.getLong(columnIndex))
            }
        } else null)
            .let { result ->
                if (close) cursor.close()
                result ?: default
            }
    }

    /**
     * The default also passes through OffsetTime.parse, and unlike tryInstant a malformed value
     * throws DateTimeParseException.
     */
    fun tryOffsetTime(column: String, move: Boolean = false, close: Boolean = false, default: String? = null): OffsetTime? {

        return tryString(column, move, close, default)?.let {
            OffsetTime.parse(it)
        }
    }

    fun tryString(column: String, move: Boolean = false, close: Boolean = false, default: String? = null): String? {
        if (move) cursor.moveToNext()
        return (if (hasColumn(column)) {
            cursor.getColumnIndex(column).let { columnIndex ->
                (if (cursor.isNull(columnIndex)) null else cursor.getString(columnIndex))
            }
        } else null)
            .let { result ->
                if (close) cursor.close()
                result ?: default
            }
    }

    /**
     * Text that fails to parse is treated like a missing value and yields default.
     */
    fun tryInstant(column: String, move: Boolean = false, close: Boolean = false, default: Instant? = null): Instant? {
        return tryString(column, move, close)?.let {
            try {
                Instants.parse(it)
            } catch (exception: DateTimeParseException) {
                null
            }
        } ?: default
    }
}
