/*
 * Supplies the readable cache database from the DataHub for the given Context. It looks the
 * database up again on every call rather than holding it.
 */
package com.dratetro.app.android.dratetro.core

import android.content.Context

import com.dratetro.app.android.dratetro.core.cache.DataHub

import net.sqlcipher.database.SQLiteDatabase

internal class GuideCache2ReadableDatabase(private val context: Context) : () -> SQLiteDatabase {

    // Operators

    override fun invoke(): SQLiteDatabase {
        return DataHub.getDataHub(context)
                .cacheDatabase
                .readableDatabase
    }
}
