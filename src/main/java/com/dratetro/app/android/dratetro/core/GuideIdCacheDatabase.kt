package com.dratetro.app.android.dratetro.core

import net.sqlcipher.database.SQLiteDatabase

internal object GuideIdCacheDatabase : () -> SQLiteDatabase {

    // Operators

    override fun invoke(): SQLiteDatabase {
        // Resolved through the DratetroManager instance, so no Context is needed.
        return DratetroManager.getInstance()
                .dataHub
                .cacheDatabase
                .readableDatabase
    }
}
