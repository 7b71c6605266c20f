/*
 * Supplies the readable cache database of the DataHub for a Context, resolving it on every
 * invocation, so opening waits until a caller invokes it.
 */
package com.dratetro.app.android.dratetro.core

import android.content.Context

import com.dratetro.app.android.dratetro.core.cache.DataHub

import net.sqlcipher.database.SQLiteDatabase

internal class GuideCacheReadableDatabase(
        private val context: Context
) : () -> SQLiteDatabase {
    override operator fun invoke(): SQLiteDatabase {
        return DataHub.getDataHub(context)
                .cacheDatabase
                .readableDatabase
    }
}
