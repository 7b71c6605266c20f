/*
 * Opens and manages an SQLCipher-encrypted cache database file in the app's internal cache
 * directory. Construction loads the native libraries, and the database property opens the file on
 * first access with a key taken from a stored preference, deleting and reopening the file if that
 * open fails. Creation, upgrade and downgrade all end in onCreate, which builds the schema from
 * every object subclass of Tables.Creatable. clear empties or drops tables inside one transaction,
 * and the delete methods close and remove the file.
 */
package com.dratetro.app.android.dratetro.base.persistence.database

import android.content.Context
import androidx.annotation.Keep
import com.dratetro.app.android.dratetro.base.AesCbcWithIntegrity
import com.dratetro.app.android.dratetro.base.persistence.Preferences
import java.io.File
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SQLiteException
import net.sqlcipher.database.SQLiteOpenHelper
import timber.log.Timber

/**
 * Encrypted cache database stored in the app's internal cache directory. The schema version is the
 * stored exporter version plus 3. Any change to that preference therefore triggers onUpgrade or
 * onDowngrade, and both drop every table and view and recreate the schema rather than migrate it.
 */
@Keep
open class BaseCacheDatabaseHelper protected constructor(
    context: Context
) : SQLiteOpenHelper(
    context,
    getDatabasePath(context),
    null,
    Preferences.DATABASE_EXPORTER_VERSION.getInteger(context)!! + Constants.Database.CACHE_VERSION
) {

    /**
     * Assigned in init and read later by the lazy database property and by delete(database); the
     * superclass constructor call receives the context parameter directly instead.
     */
    private val context: Context

    companion object {

        /**
         * Removes the file at the same path the helper opens and returns Context.deleteDatabase's
         * result, false when nothing was deleted; it needs no helper instance.
         */
        fun deleteCacheDatabase(context: Context): Boolean {
            val path = getDatabasePath(context)
            Timber.i("Deleting database $path")

            return context.deleteDatabase(path)
        }

        /**
         * Get the path to the cache directory.
         */
        private fun getCacheDirectoryPath(context: Context): String {
            // Always resolves to the internal cacheDir, ending in a separator so that appending
            // FILE_NAME gives <cacheDir>/cache.db.
            val cacheDirectory = context.externalCacheDir
            cacheDirectory?.absolutePath
            return context.cacheDir.absolutePath + File.separator
        }

        private fun getDatabasePath(context: Context): String {
            return getCacheDirectoryPath(context) + Constants.Database.FILE_NAME
        }
    }

    /**
     * Opened only on first access, so loadLibs in init has already run. On SQLiteException the
     * file is deleted and opened once more; a second failure propagates to the caller.
     */
    val database by lazy {
        val key = AesCbcWithIntegrity.keyString(Preferences.getDatabaseKey(context))
        try {
            super.getWritableDatabase(key)
        } catch (e: SQLiteException) {
            Timber.w(e, "Failed to open database, deleting and recreating file")
            deleteCacheDatabase(context)
            super.getWritableDatabase(key)
        }
    }

    init {
        SQLiteDatabase.loadLibs(context)
        this.context = context
    }

    /**
     * With retainSchema true only the rows of tables are deleted and views stay; otherwise each
     * table and view is dropped and not recreated. An SQLiteException skips
     * setTransactionSuccessful, so endTransaction rolls everything back and false is returned.
     */
    fun clear(retainSchema: Boolean = false): Boolean {
        Timber.i("Clearing database")

        val database = this.database
        try {
            database.beginTransaction()

            // Drop or empty every table and view.
            val cursor = database.rawQuery("SELECT name, type FROM sqlite_master WHERE (type = 'table' OR type = 'view') AND name NOT LIKE 'sqlite_%'", null)
            cursor.use {
                while (cursor.moveToNext()) {
                    val tableName = cursor.getString(0)
                    Timber.e("%s %s", if (retainSchema) "DELETING FROM" else "DROPPING", tableName)
                    if (retainSchema) { if (cursor.getString(1) == "table") database.delete(tableName, null, null) }
                    else drop(database, tableName, cursor.getString(1))
                }
            }
            database.setTransactionSuccessful()

        } catch (e: SQLiteException) {
            Timber.w(e, "Failed to drop table")
            return false
        } finally {
            database.endTransaction()
        }
        return true
    }

    /**
     * type comes from sqlite_master as 'table' or 'view'; SQL keywords ignore case, so "DROP view
     * IF EXISTS" works, and IF EXISTS makes a repeated drop harmless.
     */
    private fun drop(database: SQLiteDatabase, name: String, type: String = "TABLE") {
        Timber.i("Dropping $name $type")
        database.execSQL("DROP $type IF EXISTS $name")
    }

    fun delete(): Boolean {
        return delete(database)
    }

    /**
     * Only sealed subclasses declared as objects have an objectInstance; any other subclass is
     * skipped without error.
     */
    override fun onCreate(db: SQLiteDatabase) {
        Tables.Creatable::class.sealedSubclasses.forEach {
            it.objectInstance?.create(db)
        }
    }

    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        dropAll(db)
    }

    /**
     * These settings favour speed over durability by keeping the journal and temporary storage in
     * memory; cache_size counts pages.
     */
    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)

        db.rawQuery("PRAGMA encoding = 'UTF-8'", null).close()
        db.rawQuery("PRAGMA synchronous = OFF", null).close()
        db.rawQuery("PRAGMA journal_mode = MEMORY", null).close()
        db.rawQuery("PRAGMA temp_store = 2", null).close() // Do not allow sqlite to use hard disk for processing.
        db.rawQuery("PRAGMA cache_size = 20000", null).close()
        db.rawQuery("PRAGMA foreign_keys = OFF;", null).close()
        db.rawQuery("PRAGMA defer_foreign_keys = ON;", null).close()
        db.rawQuery("PRAGMA automatic_index = false;", null).close()
        db.rawQuery("PRAGMA auto_vacuum = FULL;", null).close()

        db.disableWriteAheadLogging()
        db.setForeignKeyConstraintsEnabled(false)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        Timber.w("Upgrading database by dropping it")
        dropAll(db)
    }

    /**
     * Names are collected and the cursor closed before any drop, so sqlite_master is not changed
     * while it is still being read; onCreate then rebuilds the schema on the same handle.
     */
    private fun dropAll(db: SQLiteDatabase) {
        val objects = mutableListOf<Pair<String, String>>()
        db.rawQuery("SELECT name, type FROM sqlite_master WHERE (type = 'table' OR type = 'view') AND name NOT LIKE 'sqlite_%'", null).use {
            while (it.moveToNext()) objects.add(it.getString(0) to it.getString(1))
        }
        objects.forEach { drop(db, it.first, it.second) }
        onCreate(db)
    }

    @Keep
    @Deprecated("Obsolete", ReplaceWith("this.database"))
    fun open(): SQLiteDatabase? {
        return database
    }

    @Suppress("NAME_SHADOWING")
    fun delete(database: SQLiteDatabase): Boolean {
        val path = database.path
        Timber.i("Deleting database $path")

        database.close()
        return context.deleteDatabase(getDatabasePath(context))
    }
}
