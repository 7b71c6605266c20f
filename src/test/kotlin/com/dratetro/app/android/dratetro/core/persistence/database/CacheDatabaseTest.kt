/*
 * Tests the keyed cache database, preferences and key derivation on a bare Application under
 * Robolectric. CacheDatabaseHelper opens cache.db in the cache directory, with a key kept as
 * "dbKey" in the core.pref preferences, and creates the app's tables. A file that is not a
 * database is replaced. Guide SQL shaped like the backend's dump is loaded to check the Distance
 * expression and the full-text Search table. The last tests cover Preferences change listeners and
 * AesCbcWithIntegrity key derivation from a password and salt.
 */
package com.dratetro.app.android.dratetro.core.persistence.database

import android.app.Application
import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.dratetro.app.android.dratetro.base.AesCbcWithIntegrity
import com.dratetro.app.android.dratetro.base.persistence.Preferences
import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CacheDatabaseTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /** A small guide as the backend's SQL dump would bring it: two tags in one building. */
    private val guideSql = listOf(
        "CREATE TABLE building (id INTEGER PRIMARY KEY, name TEXT, address_id INTEGER)",
        "CREATE TABLE nodes (id INTEGER PRIMARY KEY, building_id INTEGER, node_id INTEGER, lat REAL, lon REAL)",
        "CREATE TABLE tag (id TEXT PRIMARY KEY, group_id INTEGER, parent_id TEXT, node_id INTEGER, building_id INTEGER)",
        "CREATE TABLE tag_has_attributes (tag_id TEXT, attribute_name TEXT, attribute_value TEXT)",
        "INSERT INTO building VALUES (7, 'Town hall', 1)",
        "INSERT INTO nodes VALUES (1, 7, 1, 51.0, 7.0), (2, 7, 2, 51.001, 7.0)",
        "INSERT INTO tag VALUES ('AAAAAAAA', 0, NULL, 1, 7), ('BBBBBBBB', 0, NULL, 2, 7)",
        "INSERT INTO tag_has_attributes VALUES ('AAAAAAAA', 'displayname', 'Entrance'), ('BBBBBBBB', 'displayname', 'Cafe')",
    )

    @Test
    fun cacheDatabaseOpensWithItsKeyAndCreatesItsTables() {
        val database = CacheDatabaseHelper(context).writableDatabase

        assertEquals(File(context.cacheDir, "cache.db").path, database.path)
        assertTrue(context.getSharedPreferences("core.pref", Context.MODE_PRIVATE).contains("dbKey"))
        // generateSequence stops at the first null, which comes when moveToNext fails. The set
        // therefore holds every name in sqlite_master, including tables and views.
        val created = database.rawQuery("SELECT name FROM sqlite_master", null).use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor.getString(0) else null }.toSet()
        }
        listOf(Tables.Tag.Details, Tables.Search, Tables.Images, Tables.Guide.Metadata, Tables.Campaign)
            .forEach { assertTrue(it.tableName, it.tableName in created) }
    }

    @Test
    fun unreadableCacheFileIsReplacedByANewDatabase() {
        // Overwrites the file with plain text, so the helper finds a file it cannot open as a
        // database.
        File(context.cacheDir, "cache.db").writeText("not a database")

        val database = CacheDatabaseHelper(context).writableDatabase
        // The Images table exists afterwards, so a fresh database was created in place of the
        // unreadable file.
        database.rawQuery("SELECT name FROM sqlite_master WHERE name = ?", arrayOf(Tables.Images.tableName)).use {
            assertTrue(it.moveToFirst())
        }
    }

    @Test
    fun distanceQueryAndFullTextSearchFindTheRightRows() {
        val database = CacheDatabaseHelper(context).writableDatabase
        // execSQL runs a single statement, so each line of the dump is executed on its own.
        guideSql.forEach { database.execSQL(it) }

        // Distance is built from the column names and the @lat/@lon parameters, which are bound in
        // order from the args below. Those args, 51.001 and 7.0, are node 2's coordinates, where
        // Cafe is.
        val distance = Tables.Methods.Distance("lat", "lon", "@lat", "@lon")
        database.rawQuery(
            "SELECT id, displayname, $distance FROM ${Tables.Tag.Details.tableName} ORDER BY distance",
            arrayOf("51.001", "7.0")
        ).use { cursor ->
            assertTrue(cursor.moveToFirst())
            assertEquals("Cafe", cursor.getString(1))
            // Cafe sits exactly on the query point, so its distance is 0 and it sorts first.
            assertEquals(0.0, cursor.getDouble(2), 1e-6)
            assertTrue(cursor.moveToNext())
            assertEquals("Entrance", cursor.getString(1))
            assertEquals(111.3, cursor.getDouble(2), 0.1) // 0.001° of latitude in metres
        }

        // Fills the Search table from the Tag.Details rows the dump produced, with displayname
        // used for both text columns.
        database.execSQL(
            "INSERT INTO ${Tables.Search.tableName} (tag_id, displayname, searchname, guide_id) " +
                "SELECT id, displayname, displayname, building_id FROM ${Tables.Tag.Details.tableName}"
        )
        // MATCH "cafe" finds "Cafe" regardless of case and must return only tag BBBBBBBB.
        database.rawQuery(
            "SELECT tag_id FROM ${Tables.Search.tableName} WHERE ${Tables.Search.tableName} MATCH ? ORDER BY rank",
            arrayOf("cafe")
        ).use { cursor ->
            assertEquals(1, cursor.count)
            assertTrue(cursor.moveToFirst())
            assertEquals("BBBBBBBB", cursor.getString(0))
        }
    }

    @Test
    fun preferenceIsWrittenReadBackAndItsListenerTold() {
        val told = mutableListOf<Preferences>()
        Preferences.MAP_TILT.addChangeListener(context, object : Preferences.OnPreferenceChangeListener {
            override fun onPreferenceChanged(preference: Preferences) {
                told += preference
            }
        })

        // Setting the value must call the listener registered above exactly once.
        Preferences.MAP_TILT.setValue(context, true)

        assertEquals(true, Preferences.MAP_TILT.getBoolean(context))
        assertEquals(listOf(Preferences.MAP_TILT), told)
        // Preferences.get maps the stored key string back to the same preference entry.
        assertEquals(Preferences.MAP_TILT, Preferences.get(context, Preferences.MAP_TILT.getKey(context)))
    }

    @Test
    fun keyDerivationIsStableForOneSaltAndDiffersForAnother() {
        // Two freshly generated salts, so a key can be derived twice with one salt and once with
        // the other.
        val salt = AesCbcWithIntegrity.saltString(AesCbcWithIntegrity.generateSalt())
        val otherSalt = AesCbcWithIntegrity.saltString(AesCbcWithIntegrity.generateSalt())

        val key = AesCbcWithIntegrity.keyString(AesCbcWithIntegrity.generateKeyFromPassword("password", salt))
        // The same password and salt must give the same key again.
        assertEquals(key, AesCbcWithIntegrity.keyString(AesCbcWithIntegrity.generateKeyFromPassword("password", salt)))
        assertNotEquals(key, AesCbcWithIntegrity.keyString(AesCbcWithIntegrity.generateKeyFromPassword("password", otherSalt)))
        // getDatabaseKey returns the same key each time it is called for one context.
        assertEquals(
            AesCbcWithIntegrity.keyString(Preferences.getDatabaseKey(context)),
            AesCbcWithIntegrity.keyString(Preferences.getDatabaseKey(context))
        )
    }
}
