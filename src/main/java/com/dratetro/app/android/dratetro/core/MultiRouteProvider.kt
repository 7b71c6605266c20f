/*
 * Reads multi-routes and their ordered destination tag ids from the cache database through raw SQL
 * and delivers them as RxJava Single lists. Each public load method wraps one
 * ObservableOnSubscribe class in Observable.create, subscribes on the IO scheduler and delivers on
 * the computation scheduler. Each row is emitted, and toList then gathers the rows into one list
 * for the SingleObserver. Both classes refuse to run on the main looper's thread and close every
 * cursor they open in a finally block.
 */
package com.dratetro.app.android.dratetro.core

import android.content.Context
import android.os.Looper
import androidx.annotation.Keep
import com.dratetro.app.android.dratetro.base.data.Frontend
import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.app.android.dratetro.base.simplification.Cursors
import com.dratetro.app.android.dratetro.base.simplification.Databases
import com.dratetro.app.android.dratetro.core.cache.DataHub
import com.google.common.base.Preconditions
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.SingleObserver
import io.reactivex.schedulers.Schedulers
import net.sqlcipher.Cursor
import net.sqlcipher.database.SQLiteDatabase
import timber.log.Timber
import java.util.LinkedList

/**
 * Utility class to provide Frontend.MultiRoute objects.
 */
@Keep
class MultiRouteProvider(private val context: Context) {

    /**
     * Emits one Frontend.MultiRoute per route row belonging to guideId, and runs a nested
     * destination query for each row while the outer cursor is still open.
     */
    private class MultiRouteList(
        private val databaseProvider: () -> SQLiteDatabase,
        private val guideId: Long) : ObservableOnSubscribe<Frontend.MultiRoute> {

        /**
         * The provider lambda is invoked once, on first use inside subscribe or queryTagIds, and
         * the instance is reused for every nested query afterwards.
         */
        private val db by lazy { databaseProvider() }

        /**
         * Returns the route's tag ids sorted by ord, so ord values 2, 1, 3 yield the tags in the
         * order 1, 2, 3. A route with no destinations yields an empty list, and any exception
         * yields null instead of failing the whole stream.
         */
        fun queryTagIds(mrid: Int): List<String>? {
            val allCursors = mutableListOf<Cursor>()

            return try {
                val c = Cursors(
                        db.rawQuery(
                                "\n                            SELECT \n                                    tag_id\n                            FROM " +
                                        "${Tables.MultiRouteDestinations.tableName}" +
                                        "\n                            WHERE route_id = @mrid \n                            ORDER BY ord;\n                            ",
                                arrayOf(mrid)))
                // The cursor is registered for closing before iteration, so the finally block
                // closes it even if reading a row throws.
                allCursors += c.cursor

                val data = LinkedList<String>()
                while (c.cursor.moveToNext()) {
                    data += c.getString("tag_id")
                }

                data
            }catch(ex: Exception) {
                Timber.e(ex, "Error while querying local cache for categories.")
                // Returning null lets loadMultiRoutes filter this route out rather than aborting
                // every route.
                null
            }finally{
                allCursors.forEach {
                    if(!it.isClosed) it.close()
                }
            }
        }

        override fun subscribe(emitter: ObservableEmitter<Frontend.MultiRoute>) {
            // Guards against blocking UI work. This check sits outside the try, so its
            // IllegalStateException reaches the subscriber via Observable.create's own error
            // handling rather than the catch below.
            Preconditions.checkState(Looper.getMainLooper().thread != Thread.currentThread())

            Timber.d("Querying local cache for guide (%d)'s categories.", guideId)
            val allCursors = mutableListOf<Cursor>()

            try {
                // Verifies that both tables are available before querying. Its failure lands in
                // the catch and becomes an onError.
                Databases(db).requireAll(true, Tables.MultiRoute.tableName, Tables.MultiRouteDestinations.tableName)
                val c = Cursors(
                        db.rawQuery(
                                "\n                        SELECT \n                            id, \n                            name,\n                            description\n                        FROM " +
                                        "${Tables.MultiRoute.tableName}" +
                                        "\n                        WHERE building_id = @gid;\n                    ",
                                arrayOf(guideId)))
                allCursors += c.cursor

                while (c.cursor.moveToNext()) {
                    val id = c.getInt("id")
                    val name = c.getString("name")
                    val description = c.getString("description")

                    // Runs one extra query per route, and its cursor is closed before the next
                    // outer row is read.
                    val tagIds = queryTagIds(id)
                    emitter.onNext(Frontend.MultiRoute(id, name, description, tagIds))
                }

                emitter.onComplete()
            }catch(ex: Exception) {
                Timber.e(ex, "Error while querying local cache for categories.")
                emitter.tryOnError(ex)
            }finally{
                allCursors.forEach {
                    if(!it.isClosed) it.close()
                }
            }
        }
    }


    /**
     * Emits the tag ids of a single route one by one in ord order. Unlike MultiRouteList, it
     * resolves the database eagerly at the start of each subscription.
     */
    private class MultiRoute(private val databaseProvider: () -> SQLiteDatabase,
                               private val routeId: Int): ObservableOnSubscribe<String> {

        override fun subscribe(emitter: ObservableEmitter<String>) {
            Preconditions.checkState(Looper.getMainLooper().thread != Thread.currentThread())

            Timber.d("Querying local cache for multiroute with routeId (%d).", routeId)
            val allCursors = mutableListOf<Cursor>()

            val db = databaseProvider()

            try {
                val c = Cursors(
                        db.rawQuery(
                                "\n                            SELECT \n                                tag_id\n                            FROM " +
                                        "${Tables.MultiRouteDestinations.tableName}" +
                                        "\n                            WHERE route_id = @mrid \n                            ORDER BY ord;\n                        ",
                                arrayOf(routeId)))
                allCursors += c.cursor

                while (c.cursor.moveToNext()) {
                    val tagId = c.getString("tag_id")
                    emitter.onNext(tagId)
                }

                // Completes normally even when the route has no destinations, which toList turns
                // into an empty list.
                emitter.onComplete()
            }catch(ex: Exception) {
                Timber.e(ex, "Error while querying local cache for categories.")
                emitter.tryOnError(ex)
            }finally{
                allCursors.forEach {
                    if(!it.isClosed) it.close()
                }
            }
        }
    }

    /**
     * Loads a MultiRoute from a local database and returns its destinations as tag ids, in route order.
     * The observer receives them as a single list.
     */
    fun loadMultiRoute(observer: SingleObserver<List<String>>,
                       multiRouteId: Int,
                       database: SQLiteDatabase = DataHub.getDataHub(context).cacheDatabase.readableDatabase) {
        // The default database is evaluated on the calling thread when this method is invoked.
        // Only the query itself runs on the IO scheduler.
        Observable.create(MultiRoute({ database }, multiRouteId))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .toList()
                .subscribe(observer)
    }

    /**
     * Loads all MultiRoutes of the given guide from a local database, skipping those whose
     * destinations could not be loaded. The observer receives them as a single list.
     */
    fun loadMultiRoutes(observer: SingleObserver<List<Frontend.MultiRoute>>,
                        guideID: Long,
                        database: SQLiteDatabase = DataHub.getDataHub(context).cacheDatabase.readableDatabase) {
        // The lambda captures the already-opened database, so MultiRouteList's lazy initialisation
        // only defers reading this reference.
        Observable.create(MultiRouteList({ database }, guideID))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .filter {it.destinations != null}
                .toList()
                .subscribe(observer)
    }
}
