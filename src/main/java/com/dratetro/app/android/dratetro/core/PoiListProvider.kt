/*
 * Loads the points of interest for one guide and floor from a SQLCipher cache database and
 * delivers them as one list through RxJava. PoiCacheProvider runs a single SQL join and builds
 * each POI with a category image read from the cache. PoiImageMapper then asks ImageProvider for
 * each POI's category image again and overwrites its imagery as results arrive. Both stages share
 * one SQLiteDatabase, handed over as a lambda that returns the instance held here. The whole chain
 * runs on io threads and emits at most one list before completing.
 */
package com.dratetro.app.android.dratetro.core

import android.annotation.SuppressLint
import android.content.Context
import android.os.Looper
import androidx.annotation.Keep
import androidx.annotation.VisibleForTesting
import com.dratetro.app.android.dratetro.base.data.Backend
import com.dratetro.app.android.dratetro.base.data.Frontend
import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.app.android.dratetro.base.simplification.Cursors
import com.dratetro.app.android.dratetro.base.simplification.Databases
import com.dratetro.app.android.dratetro.core.cache.DataHub
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import net.sqlcipher.Cursor
import net.sqlcipher.database.SQLiteDatabase
import timber.log.Timber

/**
 * The default database argument opens the writable cache database of the DataHub for this context,
 * so callers without their own database reuse that connection.
 */
@Keep
class PoiListProvider @JvmOverloads constructor(
    private val context: Context,
    private val database: SQLiteDatabase = DataHub.getDataHub(context).cacheDatabase.writableDatabase
) {
    /**
     * safeSubscribe wraps the observer so that an exception thrown inside its callbacks is routed
     * to onError instead of breaking the stream; the caller cancels through the Disposable it
     * receives in onSubscribe.
     */
    @SuppressLint("CheckResult")
    fun loadPoiList(observer: Observer<List<Frontend.Poi>>, guideID: Long, floor: Int) {
        Timber.i("Loading POI list for Guide '%d'.", guideID)
        poiList(guideID, floor).safeSubscribe(observer)
    }

    /**
     * Querying and image mapping both run on io threads. The guide id is narrowed to Int for the
     * image lookup, so ids beyond the Int range wrap there while the SQL query still uses the full
     * Long.
     */
    fun poiList(guideID : Long, floor : Int): Observable<List<Frontend.Poi>> =
        Observable.create(PoiCacheProvider({ database }, guideID, floor))
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .map(PoiImageMapper(context, { database }, guideID.toInt()))

    /**
     * Refreshes category images on an already built POI list by mutating each POI's imagery in
     * place and returning the same list instance.
     */
    @VisibleForTesting
    class PoiImageMapper(
        context : Context,
        val database: () -> SQLiteDatabase,
        val guideID: Int
    ) : Function<List<Frontend.Poi>, List<Frontend.Poi>> {
        private val imageProvider = ImageProvider(context)

        // Blocks the calling io thread until all image lookups have finished, so downstream
        // receives the list only after the refreshed imagery is applied.
        override fun apply(pois: List<Frontend.Poi>): List<Frontend.Poi> {
            val observables = mutableListOf<Observable<Frontend.ImageResource>>()
            pois.forEach { poi ->
                if (poi.category != null) {
                    val category = poi.category!!
                    val observable = imageProvider
                        .getImageObservable(Tables.Images.Type.CATEGORY, guideID, category, database.invoke())
                        .onErrorResumeNext(Observable.empty())
                        .doOnNext { applyImagery(poi, it) }
                    observables.add(observable)
                }
            }

            try {
                // With no POI categories the list is empty and zip completes at once. Otherwise
                // every emission has already been applied by doOnNext before zip combines it.
                Observable.zip(observables) { logImageUpdate(it) }.blockingSubscribe()
            } catch (ex: IllegalStateException) {
                Timber.i(ex, "Interrupted POI loading")
            }

            Timber.i("Deliver %d POI", pois.size)
            return pois
        }

        private fun applyImagery(poi: Frontend.Poi, resource: Frontend.ImageResource) {
            poi.imagery = Backend.Imagery(
                square = resource.uri,
                updateInstant = resource.updateInstant
            )
        }

        private fun logImageUpdate(it: Array<Any>) {
            Timber.d("Updating images for %d POI", it.size)
        }
    }

    /**
     * Runs the cache query when subscribed and also serves as the emitter's Disposable, so
     * cancelling downstream flips the disposed flag that the row loop checks.
     */
    @VisibleForTesting
    class PoiCacheProvider(
        val database : () -> SQLiteDatabase,
        private val guideID : Long,
        private val floor : Int
    ) : ObservableOnSubscribe<List<Frontend.Poi>>, Disposable {

        /**
         * The database lambda is called only once, on first use; the same lambda is passed on to
         * each image lookup.
         */
        private val cachedDatabase by lazy { database.invoke() }
        /**
         * Written by dispose on whichever thread cancels and read on the querying thread, hence
         * volatile.
         */
        @Volatile
        private var disposed = false

        override fun dispose() {
            disposed = true
        }

        override fun isDisposed(): Boolean {
            return disposed
        }

        override fun subscribe(observer: ObservableEmitter<List<Frontend.Poi>>) {
            // Fails fast with IllegalArgumentException if subscribed on the main thread, because
            // the query and the image lookups below block.
            require(Looper.getMainLooper().thread != Thread.currentThread())

            Timber.d("Querying local cache for POIs.")
            observer.setDisposable(this)

            // These three tables are created before the requireAll check below, which also
            // requires them to exist.
            Tables.Images.create(cachedDatabase)
            Tables.POI.Image.create(cachedDatabase)
            Tables.Tag.Details.create(cachedDatabase)

            val poiList = ArrayList<Frontend.Poi>()
            val cursors = ArrayList<Cursor>()
            try {
                // Checks that every listed table exists (views accepted) before querying; a
                // failure lands in the catch and is reported through tryOnError.
                Databases(cachedDatabase).requireAll(
                    acceptView = true,
                    tables = *arrayOf(
                        Tables.Keyword.tableName,
                        Tables.Category.tableName,
                        Tables.Guide.Categories.tableName,
                        Tables.POI.Image.tableName,
                        Tables.Images.tableName,
                        Tables.Tag.Keywords.tableName,
                        Tables.Tag.Details.tableName
                    )
                )
                // Joins the guide's categories to their keyword, tagged POIs and details, limited
                // to this guide and floor. An optional image-category attribute supplies
                // forceImageCategory. GROUP BY t.id leaves one row per POI.
                val query = """ 
                        SELECT DISTINCT 
                            t.id, 
                            t.building_id, 
                            t.floor, 
                            t.lat, 
                            t.lon, 
                            t.displayname, 
                            t.clusterPriority, 
                            t.showPoiTitle, 
                            t.mapImageType, 
                            t.iconSize,
                            c.category_handle, 
                            bhc.category_id,
                            categories.category_handle AS forceImageCategory
                        FROM ${Tables.Guide.Categories.tableName} AS bhc 
                        INNER JOIN ${Tables.Category.tableName} AS c ON (c.category_id = bhc.category_id)
                        INNER JOIN ${Tables.Keyword.tableName} AS k ON (k.keyword = c.category_handle) 
                        INNER JOIN ${Tables.Tag.Keywords.tableName} AS thk ON (thk.keyword_id = k.id) 
                        INNER JOIN ${Tables.Tag.Details.tableName} AS t ON (t.id = thk.tag_id)
                        LEFT OUTER JOIN ${Tables.Tag.Attributes.tableName} AS tha ON (t.id = tha.tag_id AND tha.attribute_name = '${Tables.Tag.Attributes.Name.IMAGE_CATEGORY}')
                        LEFT OUTER JOIN categories ON (tha.attribute_value = categories.category_id)
                        WHERE bhc.building_id = @gid AND t.building_id = @gid AND t.floor = @floor
                        GROUP BY t.id
                    """
                // @gid occurs twice but, as a named SQLite parameter, takes a single slot, so the
                // two arguments bind the guide id and then the floor.
                val result = cachedDatabase.rawQuery(query, arrayOf(guideID, floor))
                Cursors(result).also { cursor ->
                    cursors.add(cursor.cursor)

                    // Stops reading rows as soon as the subscription is disposed, leaving the
                    // remaining rows unread.
                    while (cursor.cursor.moveToNext() && !disposed) {
                        val showPoiTitle = cursor.getInt("showPoiTitle") == 1
                        // Uses the forced image category when present, with the POI's own
                        // category_handle passed as the default. If both are null the !! throws,
                        // and the error goes to tryOnError.
                        val category = cursor.tryString("forceImageCategory", default = cursor.getString("category_handle"))!!
                        // Synchronous cache lookup for the category image. When the Maybe
                        // completes empty, blockingGet returns the default pair built here, so
                        // every POI gets imagery fields.
                        val imageResource = Maybe.create(
                            ImageProvider.ImageCacheProvider.Category(
                                database = database,
                                type = Tables.Images.Type.CATEGORY,
                                guideID = guideID.toInt(),
                                categoryKey =  category
                            )
                        ).blockingGet(Frontend.ImageResource("", null, null) to true)
                        val poi = Frontend.Poi(
                            tag = cursor.getString("id"),
                            name = cursor.tryString("displayname"),
                            description = null,
                            category = category,
                            location = Frontend.Location(
                                cursor.getDouble("lat"),
                                cursor.getDouble("lon"),
                                cursor.getInt("floor")
                            ),
                            imagery = Backend.Imagery(
                                square = imageResource.first.uri,
                                updateInstant = imageResource.first.updateInstant,
                            ),
                            clusterPriority = cursor.getInt("clusterPriority"),
                            showPoiTitle = showPoiTitle,
                            mapImageType = cursor.tryString("mapImageType"),
                            iconSize = cursor.tryInt("iconSize")
                        )
                        poiList.add(poi)
                    }
                }

                // A disposed subscription gets no list, possibly a partial one, but onComplete is
                // still signalled.
                if (!disposed) {
                    observer.onNext(poiList)
                }

                observer.onComplete()
            } catch (ex: Exception) {
                Timber.e(ex, "Error while querying local cache for guides.")
                // tryOnError does not throw when the downstream is already disposed, so cancelled
                // queries fail silently apart from the log.
                observer.tryOnError(ex)
            } finally {
                // Closes the cursor on success, error and disposal alike.
                cursors.forEach {
                    if (!it.isClosed)
                        it.close()
                }
            }
        }
    }
}
