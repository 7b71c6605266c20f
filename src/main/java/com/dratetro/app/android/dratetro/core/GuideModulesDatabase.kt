/*
 * Wraps an already opened database as a supplier that returns that same instance on each call.
 */
package com.dratetro.app.android.dratetro.core

import net.sqlcipher.database.SQLiteDatabase

internal class GuideModulesDatabase(private val database: SQLiteDatabase) : () -> SQLiteDatabase {
    override fun invoke(): SQLiteDatabase {
        return database
    }
}
