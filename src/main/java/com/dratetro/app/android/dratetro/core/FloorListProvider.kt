/*
 * Loads the floors of one guide from the local cache database and hands them to a caller's
 * Observer as a single list. loadFloorList wraps FloorCacheProvider in an Observable that runs the
 * query on the io scheduler, observes on computation, and gathers the emitted floors with toList.
 * FloorCacheProvider opens the database through its supplier, emits one Frontend.Floor per map row
 * ordered by floor, and then completes. A failure reaches the caller through onError.
 */
package com.dratetro.app.android.dratetro.core

import android.content.Context
import android.os.Looper

import androidx.annotation.Keep
import androidx.annotation.VisibleForTesting

import com.dratetro.app.android.dratetro.base.data.Frontend
import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.app.android.dratetro.base.simplification.Cursors
import com.dratetro.app.android.dratetro.base.simplification.Databases
import com.dratetro.app.android.dratetro.core.cache.DataHub
import com.google.common.base.Preconditions

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Observer
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import net.sqlcipher.Cursor
import net.sqlcipher.database.SQLiteDatabase

import timber.log.Timber

@Keep
class FloorListProvider(private val context: Context) {

    @Keep
    fun loadFloorList(observer: Observer<List<Frontend.Floor>>, guideID: Long) {
        Timber.i("Loading floor list for Guide %d.", guideID)
        // The database supplier is evaluated only when the subscription runs on the io thread, not
        // on the thread that calls loadFloorList.
        val obs = Observable.create(FloorCacheProvider({
            DataHub
                .getDataHub(context)
                .cacheDatabase
                .readableDatabase
        }, guideID, context))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .toList()
        obs.subscribe(object : SingleObserver<MutableList<Frontend.Floor>> {
            override fun onSubscribe(d: Disposable) {
                observer.onSubscribe(d)
            }

            override fun onError(e: Throwable) {
                Timber.tag(FloorListProvider::class.simpleName).e(e, "Error while loading floor list")
                observer.onError(e)
            }

            override fun onSuccess(t: MutableList<Frontend.Floor>) {
                Timber.tag(FloorListProvider::class.simpleName).i("Successfully load %d floor(s).", t.size)
                observer.onNext(t)
                observer.onComplete()
            }
        })
    }

    @VisibleForTesting
    class FloorCacheProvider(val database: () -> (SQLiteDatabase),
                             val guideID: Long,
                             val context: Context
    ) : ObservableOnSubscribe<Frontend.Floor> {
        override fun subscribe(observer: ObservableEmitter<Frontend.Floor>) {
            // Throws IllegalStateException before the try block when run on the main thread, so
            // the query never starts there.
            Preconditions.checkState(Looper.getMainLooper().thread != Thread.currentThread())
            Timber.d("Querying local cache for floors.")
            val db = database()
            // Collects opened cursors so the finally block closes them whether the loop finishes
            // or throws.
            val cursors: MutableList<Cursor> = mutableListOf()
            try {
                val checker = Databases(db)
                val mapTable = Tables.Guide.Map
                // When the map table is missing, nothing is emitted and the stream just completes,
                // so the caller receives an empty list.
                if (checker.areTablesPresent(mapTable.tableName)) {
                    val query = db.query(mapTable.tableName,
                            null,
                            "guide_id = @gid",
                            arrayOf(guideID.toString()),
                            null,
                            null,
                            "floor")
                    cursors.add(query)
                    while (query.moveToNext()) {
                        val cursor = Cursors(query)
                        var floorName: String = cursor.getString("floor_name")
                        val floor = cursor.getInt("floor")
                        // An empty stored name is replaced by a label that Utils.getFloorLabel
                        // derives from the floor number.
                        if (floorName.isEmpty()) floorName = Utils.getFloorLabel(context, floor)
                        observer.onNext(Frontend.Floor(floor, floorName))
                    }
                }
                observer.onComplete()
            } catch (e: Exception) {
                Timber.e(e, "Error while querying local cache for floors.")
                // tryOnError skips delivery, instead of reporting to the global error handler,
                // when the stream is already disposed or terminated.
                observer.tryOnError(e)
            } finally {
                cursors.forEach {
                    if (!it.isClosed) it.close()
                }
            }
        }
    }
}
