/*
 * Forwards each call to the wrapped database supplier, returning whatever it yields.
 */
package com.dratetro.app.android.dratetro.core

import net.sqlcipher.database.SQLiteDatabase

private class ImageUriLookupDbLambda(val database : ()->SQLiteDatabase) : ()->SQLiteDatabase {
    override fun invoke() : SQLiteDatabase {
        return database()
    }
}
