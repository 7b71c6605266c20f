/*
 * Supplies the writable cache database from the DataHub for the given Context, looking it up again
 * on each invocation.
 */
package com.dratetro.app.android.dratetro.core

import android.content.Context

import com.dratetro.app.android.dratetro.core.cache.DataHub

import net.sqlcipher.database.SQLiteDatabase

internal class WritableCacheDatabase(private val context: Context)
    : () -> SQLiteDatabase {

    // Operators

    override fun invoke(): SQLiteDatabase {
        return DataHub.getDataHub(context)
                .cacheDatabase
                .writableDatabase
    }
}
