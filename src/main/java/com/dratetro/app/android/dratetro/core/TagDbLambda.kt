/*
 * Passes each call straight through to the wrapped database supplier.
 */
package com.dratetro.app.android.dratetro.core

import net.sqlcipher.database.SQLiteDatabase

private class TagDbLambda(private val database : ()->SQLiteDatabase) : ()->SQLiteDatabase { override fun invoke() : SQLiteDatabase = database()}
