/*
 * Supplies a QuickSearch's database, calling search.database() again on each invocation instead of
 * keeping an earlier result.
 */
package com.dratetro.app.android.dratetro.core

import com.dratetro.app.android.dratetro.core.ImageProvider.ImageBackendProvider.QuickSearch

import net.sqlcipher.database.SQLiteDatabase

internal class QuickSearchDbLambda(val search: QuickSearch) : ()->SQLiteDatabase {
    override fun invoke(): SQLiteDatabase { return search.database() }
}
