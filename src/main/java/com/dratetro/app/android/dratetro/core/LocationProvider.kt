/*
 * Looks up one tag's latitude, longitude and floor in the cache database and wraps the lookup in
 * an RxJava Maybe. ofTag defers the query until subscription and runs it on the IO scheduler.
 * queryLocationByTag reports the result through the emitter: a value when the row exists, empty
 * completion when it does not, or an error when anything throws.
 */
package com.dratetro.app.android.dratetro.core

import android.content.Context
import com.dratetro.app.android.dratetro.base.data.Frontend
import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.app.android.dratetro.base.simplification.Cursors
import com.dratetro.app.android.dratetro.base.simplification.Databases
import com.dratetro.app.android.dratetro.core.cache.DataHub
import io.reactivex.Maybe
import io.reactivex.MaybeEmitter
import io.reactivex.schedulers.Schedulers

/**
 * Utility class to provide Frontend.Location objects.
 */
class LocationProvider(private val context: Context) {

    /**
     * At most one row is read because of limit = 1. The use block closes the cursor on every path,
     * including when a column read throws.
     */
    private fun queryLocationByTag(tagID: String, emitter: MaybeEmitter<Frontend.Location>) {
        try {
            val db = DataHub.getDataHub(context).cacheDatabase.readableDatabase

            Databases(db).query(
                    Tables.Tag.Details.tableName,
                    columns = arrayOf(
                            "lat",
                            "lon",
                            "floor"),
                    selection = "id = @tid",
                    selectionArgs = arrayOf(tagID),
                    limit = 1).use {
                val c = Cursors(it)
                // When no row matches the tag id, nothing is emitted here, so the following
                // onComplete makes the Maybe complete empty.
                if (it.moveToFirst()) {
                    val lat = c.getDouble("lat")
                    val lon = c.getDouble("lon")
                    val floor = c.getInt("floor")

                    emitter.onSuccess(Frontend.Location(lat, lon, floor))
                }
                // After onSuccess, the Maybe emitter is already terminated and ignores this call,
                // so it only has an effect in the no-row case.
                emitter.onComplete()
            }
        }catch(ex: Exception) {
            // tryOnError does not rethrow if the downstream has already terminated or been
            // disposed.
            emitter.tryOnError(ex)
        }
    }

    fun ofTag(tagID: String): Maybe<Frontend.Location> =
        Maybe.create<Frontend.Location>{ emitter -> queryLocationByTag(tagID, emitter) }
                .subscribeOn(Schedulers.io())
}
