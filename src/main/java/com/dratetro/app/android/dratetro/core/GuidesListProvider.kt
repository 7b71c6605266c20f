/*
 * Loads pages of guide abstracts by combining a local SQLCipher cache with backend requests, and
 * keeps that cache filled and refreshed. loadGuidesList reads the cache through
 * GuidesCacheProvider first. If any cached row has timed out, a GuidesBackendProvider download is
 * sent to a separate update observer. An empty cache or a forced refresh goes to the backend first
 * and falls back to the cache on failure. Downloaded abstracts are written through Cacher, which
 * upserts the address row and then the guide row with a fresh UTC timestamp, and CacheMaintainer
 * re-fetches rows with old or missing timestamps by root tag. The cache and backend providers
 * refuse to run on the main thread, so their subscriptions must be moved to a background
 * scheduler.
 */
package com.dratetro.app.android.dratetro.core

import android.content.ContentValues
import android.content.Context
import android.os.Looper
import androidx.annotation.IntRange
import androidx.annotation.Keep
import androidx.annotation.VisibleForTesting
import com.dratetro.app.android.dratetro.base.data.Backend
import com.dratetro.app.android.dratetro.base.data.BackendFunctionResult
import com.dratetro.app.android.dratetro.base.data.Frontend
import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.app.android.dratetro.base.simplification.Cursors
import com.dratetro.app.android.dratetro.base.simplification.Databases
import com.dratetro.app.android.dratetro.base.simplification.Instants
import com.dratetro.app.android.dratetro.base.simplification.TimeOut
import com.dratetro.app.android.dratetro.core.cache.CacheMaintenanceEngine
import com.dratetro.app.android.dratetro.core.cache.CacheUtils
import com.dratetro.app.android.dratetro.core.cache.DataHub
import com.dratetro.app.android.dratetro.core.networking.DownloadScheduleWorker
import com.dratetro.app.android.dratetro.core.networking.Errors
import com.dratetro.app.android.dratetro.core.networking.ObservedBackendProvider
import com.dratetro.app.android.dratetro.core.networking.UnifiedBackendRequest
import com.google.common.base.Preconditions
import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.ObservableSource
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function
import io.reactivex.observers.TestObserver
import io.reactivex.schedulers.Schedulers
import net.sqlcipher.database.SQLiteDatabase
import org.threeten.bp.Clock
import org.threeten.bp.Duration
import org.threeten.bp.Instant
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber
import kotlin.time.ExperimentalTime

/**
 * Holds only a Context, which loadGuidesList uses to open the default cache database and passes on
 * to the providers and to the scheduled download worker.
 */
@Keep
class GuidesListProvider internal constructor(private val context: Context) {
    /**
     * Loads information for several Guides.
     * Results are retrieved from the local cache if possible, then checks for updates on the backend.
     * @param observer the observer to receive Guide Abstract information (parsed response)
     * @param offset the offset to load Guides from
     * @param count the maximum number of Guides to receive
     * @param location used to determine more relevant Guides and distance from the current location to the location of the specific Guide
     * @param forceRefresh set this to true to skip the local cache and query the backend first
     * @param db the database holding the local cache
     * @param updateObserver receives Guides loaded from the backend after cached ones were emitted
     */
    fun loadGuidesList(observer: Observer<List<Backend.GuideAbstract>>, @IntRange(from = 0) offset: Int = 0, count: Int = 5, location: Frontend.Location? = null, forceRefresh: Boolean = false, db: SQLiteDatabase = DataHub.getDataHub(context).cacheDatabase.writableDatabase, updateObserver: Observer<List<Backend.GuideAbstract>> = TestObserver()) {
        // Three outputs are wired here: observer gets one list per page from the cache or the
        // backend, updateObserver gets fresher backend pages after stale cached ones, and a
        // background download is enqueued when the backend fails. Subscription happens on the io
        // scheduler, which the providers require because they reject the main thread.
        Timber.v("Loading Guides %d to %d for %s", offset, offset + count, location)

        // Both providers take the database as a factory; this one always returns the db passed in,
        // so cache reads, fallback reads and backend writes share one connection.
        val database: () -> SQLiteDatabase = { db }
        // An empty source completes at once without items, which sends the chain straight to the
        // switchIfEmpty branch below.
        val cache = if (forceRefresh) Observable.empty<Map<Backend.GuideAbstract, Boolean>>() /* ignore local cache */ else Observable.create(GuidesCacheProvider(context, database, location, offset, count))
        // Observable.create makes this a cold source: no request is sent until something
        // subscribes, and each subscription sends a new request.
        val downloader = Observable.create(GuidesBackendProvider(context, database, offset, count = count, location = location))

        //Disposables
        var disposable: Disposable? = null  //ref to cache disposable
        // Set when updateObserver was handed a disposable by hand instead of having the downloader
        // subscribed to it; only then must doOnComplete finish it.
        var manualSubscribed = false

        cache
                .doOnSubscribe {
                    // Captured before the cache query runs, so doOnNext and the backend branch can
                    // pass this same disposable to updateObserver.
                    disposable = it
                }
                .doOnNext {
                    // Each value is the per-guide timed-out flag from GuidesCacheProvider; one
                    // stale guide, e.g. flags {A=false, B=true}, is enough to refetch the whole
                    // page with the same offset and count.
                    val updateRequired = it.values.contains(true)
                    if (updateRequired) {  //update required, merge cache and backend results
                        // The cached page still goes on to observer; the backend page goes only to
                        // updateObserver, and dropping its errors keeps a failed refresh from
                        // failing the cached load.
                        downloader
                                .onErrorResumeNext(Observable.empty()) //ignore errors for now
                                .subscribe(updateObserver)
                    } else {
                        // All cached guides are fresh, so updateObserver gets no data but is given
                        // the cache disposable, letting doOnComplete complete it later.
                        if (disposable != null) {
                            updateObserver.onSubscribe(disposable!!) //keep pipeline connected
                            manualSubscribed = true
                        }
                    }
                }
                .switchIfEmpty(ObservableSource<Map<Backend.GuideAbstract, Boolean>> {
                    //backend first, local cache as fallback
                    var backendError: Throwable? = null
                    // Reached only when the cache completed without a page: forced refresh, empty
                    // cache or no rows at this offset. Backend lists are turned into maps with
                    // every flag false, so freshly downloaded guides never count as stale.
                    downloader
                            .doOnSubscribe {
                                // As in the fresh-cache case, updateObserver receives no separate
                                // data here and is completed only when the main chain completes.
                                val cacheDisposable = disposable
                                if (cacheDisposable != null) {
                                    updateObserver.onSubscribe(cacheDisposable) //keep cache pipeline and observer connected
                                    manualSubscribed = true
                                }
                            }
                            .doOnError {
                                // Kept for the fallback below, so that if the cache also has
                                // nothing this error is raised instead of the chain completing
                                // silently. Without a location the scheduled download gets 0.0 for
                                // latitude and longitude.
                                backendError = it

                                //Enqueue scheduled download
                                DownloadScheduleWorker.enqueue(context, offset, doubleArrayOf(location?.latitude
                                        ?: 0.0, location?.longitude ?: 0.0))
                            }
                            .onExceptionResumeNext(ObservableSource<List<Backend.GuideAbstract>> { itt ->
                                Observable
                                        .create(GuidesCacheProvider(context, database, location, offset, count))
                                        .switchIfEmpty(
                                                backendError?.let { Observable.error<Map<Backend.GuideAbstract, Boolean>>(it) }
                                                        ?: Observable.empty()
                                        )
                                        .map { guides -> guides.keys.toList() }
                                        .subscribe(itt)
                            })
                            .map { guides -> guides.map { it to false }.toMap() }
                            .subscribe(it)
                })
                .doOnNext {
                    Timber.v("Loaded %d Guide abstracts.", it.size)
                }
                .doOnComplete {  //Close update observer
                    // Completes updateObserver only if it was subscribed by hand; when the
                    // downloader was subscribed to it in doOnNext, that subscription delivers its
                    // own completion.
                    if (manualSubscribed) updateObserver.onComplete()
                }
                .map { t: Map<Backend.GuideAbstract, Boolean> ->
                    t.keys.toList()
                }
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(observer)
    }

    /**
     * Fetches the metadata of the Guide belonging to a tag from the backend.
     */
    @VisibleForTesting
    class GuideBackendProvider(context: Context, private val tagID: String) : ObservedBackendProvider<Backend.GuideAbstract>(context) {
        override val description: String = "Guide metadata"

        /**
         * Both functions go into one request builder: TagInfoFunction looks up tagID, and
         * GuideInfoFunction is built on the TAG_INFO result with the field path tag.building_id,
         * so the guide is resolved from the tag's building.
         */
        override fun addBackendFunctions(builder: UnifiedBackendRequest.Builder): UnifiedBackendRequest.Builder {
            return builder.add(UnifiedBackendRequest.TagInfoFunction(tagID))
                    .add(UnifiedBackendRequest.GuideInfoFunction(UnifiedBackendRequest.Builder.Function.TAG_INFO, 0, "tag.building_id"))
        }

        /**
         * Emits one GuideAbstract per GUIDE_INFO result, converting the id to Int; a missing body
         * or a result that is not a List emits nothing. Only id, root tag, name, address and
         * position are filled, and the other fields keep their defaults.
         */
        override fun onSuccess(response: Response<UnifiedBackendRequest.StrictResponse>) {
            response.body()?.let { body ->
                val results = body[UnifiedBackendRequest.Builder.Function.GUIDE_INFO]
                if (results is List<*>) {
                    @Suppress("UNCHECKED_CAST")
                    (results as List<UnifiedBackendRequest.GuideInfoFunction.Result>).forEach {
                        observer.onNext(Backend.GuideAbstract(it.id.toInt(), it.roottag, it.name, it.address, position = it.position))
                    }
                }
            }
        }
    }

    /**
     * Caches Guide Abstracts when emitted.
     */
    class Cacher(private val context: Context, private val database: () -> SQLiteDatabase = { DataHub.getDataHub(context).cacheDatabase.writableDatabase }) : Function<Backend.GuideAbstract, Boolean> {
        // Writes one abstract to the cache and returns whether both upserts reported success, so
        // it can serve as a map step that yields a Boolean per guide.
        override fun apply(guide: Backend.GuideAbstract): Boolean {
            // The factory is called on every apply, so whoever constructs the Cacher decides which
            // connection each write uses.
            val database = database()

            //Ensure tables are present
            Tables.Address.create(database)
            // Both tables are created before writing, so the cacher also works on a database that
            // no query has touched yet.
            Tables.Guide.List.create(database)

            val guideValues = ContentValues()
            val addressValues = ContentValues()
            guideValues.run {
                put("_id", guide.guideID)
                put("name", guide.guideName)
                put("roottag", guide.rootTag)
                put("address_id", guide.address.id)
                // Stored as UTC Instant text; GuidesCacheProvider reads this column back to decide
                // staleness, and CacheMaintainer compares it with its cut-off.
                put("updated", Instant.now(Clock.systemUTC()).toString())
            }
            addressValues.run {
                put("id", guide.address.id)
                put("administrativarea", guide.address.administrativeArea)
                put("city", guide.address.city)
                put("postalcode", guide.address.postalCode)
                put("thoroughfare", guide.address.thoroughfare)
                put("thoroughfare_no", guide.address.thoroughfareNo)
                put("lat", guide.address.latitude)
                put("lon", guide.address.longitude)
            }

            // Both upserts always run, because each result is stored before the two are combined.
            // The guide row points at the address through address_id, which is the column the
            // cache query joins on.
            val addressSaved = Databases(database).upsert(Tables.Address.tableName, addressValues, "id = @aid", arrayOf(guide.address.id.toString()))
            val guideSaved = Databases(database).upsert(Tables.Guide.List.tableName, guideValues, "_id = @gid", arrayOf(guide.guideID.toString()))
            return addressSaved && guideSaved
        }
    }

    /**
     * Fetches a list of Guide Abstracts from the backend.
     */
    class GuidesBackendProvider(private val context: Context,
                                private val database: () -> SQLiteDatabase = { DataHub.getDataHub(context).cacheDatabase.writableDatabase },
                                @IntRange(from = 0) val offset: Int = 0,
                                @IntRange(from = 0) private val count: Int = 10,
                                private val location: Frontend.Location?) : ObservableOnSubscribe<List<Backend.GuideAbstract>>, Callback<UnifiedBackendRequest.StrictResponse> {
        // Set in subscribe and read by the Retrofit callbacks, so a second subscription on the
        // same instance replaces the emitter the callbacks use.
        private lateinit var observer: ObservableEmitter<List<Backend.GuideAbstract>>
        // Opened on first use in onResponse, then reused for table creation, caching and
        // transactions.
        private val db by lazy { database() }
        override fun subscribe(observer: ObservableEmitter<List<Backend.GuideAbstract>>) {
            // checkState throws IllegalStateException on the main thread; loadGuidesList meets
            // this with subscribeOn(Schedulers.io()).
            Preconditions.checkState(Looper.getMainLooper().thread != Thread.currentThread())
            Timber.i("Querying backend for guides.")

            this.observer = observer
            // This object is passed as the Retrofit callback, so results reach onResponse or
            // onFailure rather than being returned here.
            UnifiedBackendRequest.Builder()
                    .add(UnifiedBackendRequest.GuidesListFunction(offset, count, location?.asLatLong()))
                    .call(context, this)
        }

        // Looks up one function's result and runs block only when it is an instance of T. A
        // missing or differently typed result is skipped without error, and the caller then
        // completes with no data.
        inline fun <reified T : List<BackendFunctionResult>> UnifiedBackendRequest.StrictResponse.apply(function: UnifiedBackendRequest.Builder.Function, block: (T) -> Unit) {
            val v = this[function]
            if (v is T) {
                block(v)
            }
        }

        override fun onFailure(call: Call<UnifiedBackendRequest.StrictResponse>, t: Throwable) {
            Timber.w(t, "Failed to load list of Guides")
            // tryOnError does not route the error to the global handler when the subscriber has
            // already disposed.
            observer.tryOnError(t)
        }

        override fun onResponse(call: Call<UnifiedBackendRequest.StrictResponse>, response: Response<UnifiedBackendRequest.StrictResponse>) {
            // The database work below must not run on the main thread; require throws
            // IllegalArgumentException if the callback arrives there.
            require(Looper.getMainLooper().thread != Thread.currentThread())
            // Both the HTTP status and the body's own success flag must hold; otherwise an
            // ApiError carrying the HTTP code and message ends the stream.
            if (response.isSuccessful && response.body()?.isSuccessful == true) {
                Timber.i("Querying backend successful, processing data.")

                Tables.Address.create(db)
                Tables.Guide.List.create(db)

                response.body()?.apply(UnifiedBackendRequest.Builder.Function.GUIDES_LIST) { results: List<UnifiedBackendRequest.GuidesListFunction.Result> ->
                    results.forEach { result ->
                        val cacher = Cacher(context) { db }
                        // One transaction per result list: if any guide fails,
                        // setTransactionSuccessful is skipped and endTransaction rolls back every
                        // write for that list, so the cache never keeps part of it.
                        db.beginTransaction()
                        //Cache Guide Abstracts, stop at the first failure
                        val cached = result.fold(true) { success, guide ->
                            success && try {
                                // Because success && short-circuits, the cacher is not called for
                                // the rest of the list once one guide fails; an exception counts
                                // as a failure instead of escaping the callback.
                                cacher.apply(guide)
                            } catch (e: Exception) {
                                false
                            }
                        }
                        // A list is emitted only after it was cached; a list that failed is logged
                        // and dropped, while later lists are still processed.
                        if (cached) {
                            Timber.v("Received %d Guides from backend.", result.size)
                            db.setTransactionSuccessful()
                            observer.onNext(result.map {
                                // For example, a guide with distance 0.0 gets Double.MAX_VALUE,
                                // the same value the cache uses when no distance is known, so it
                                // sorts after any guide with a real distance.
                                if (it.distance == 0.0) { //no distance known: attach imagery and sort last
                                    it.copy(imagery = Backend.Imagery(DratetroManager.getInstance().settingsProvider.configApiUri, it.guideID), distance = Double.MAX_VALUE)
                                } else {
                                    it
                                }
                            })
                        } else {
                            Timber.w("Failed to cache %d Guides received from backend.", result.size)
                        }
                        // Runs on both paths so that each beginTransaction is paired with an end.
                        db.endTransaction()
                    }
                }
                // Completes even when the body held no GUIDES_LIST result, which loadGuidesList
                // then sees as an empty download.
                observer.onComplete()
            } else {
                Timber.w("Backend replied with a negative response (%s)", response.message())
                observer.tryOnError(Errors.ApiError(response.code(), response.message()))
            }
        }
    }

    /**
     * Provides a list of Guides from a local cache.
     */
    class GuidesCacheProvider(private val context: Context,
                              private val database: () -> SQLiteDatabase,
                              private val location: Frontend.Location?,
                              @IntRange(from = 0) val offset: Int = 0,
                              private val count: Int = -1) : ObservableOnSubscribe<Map<Backend.GuideAbstract, Boolean>> {

        /**
         * Emits at most one map per subscription, each guide abstract mapped to whether its
         * updated stamp has timed out, and then completes. An empty result completes with no item,
         * and that is what sends loadGuidesList to the backend.
         */
        override fun subscribe(observer: ObservableEmitter<Map<Backend.GuideAbstract, Boolean>>) {
            require(Looper.getMainLooper().thread != Thread.currentThread())
            Timber.d("Querying local cache for guides.")

            val result = mutableMapOf<Backend.GuideAbstract, Boolean>()

            val addressTable = Tables.Address
            val guidesListTable = Tables.Guide.List
            // Distance expression over the address coordinates bound to @lat and @lon; without a
            // location the same alias is selected as null, so the ORDER BY clause still works.
            val distanceColumn = Tables.Methods.Distance("lat", "lon", "@lat", "@lon")
            val cursor = try {
                database().run {
                    addressTable.create(this)    //ensure table is present
                    guidesListTable.create(this)                                                                        //ensure table is present
                    // With the default count of -1, SQLite's LIMIT -1 returns every row from
                    // offset onward. Rows sort by distance, then name; e.g. with no location every
                    // distance is null, so the page is sorted by name alone. GROUP BY gl._id keeps
                    // one row per guide, and the bind array holds latitude then longitude, or is
                    // empty.
                    rawQuery("""
                        SELECT *, ${if (location != null) "$distanceColumn" else "null AS ${distanceColumn.resultAlias}"} 
                        FROM ${guidesListTable.tableName} AS gl 
                        JOIN ${addressTable.tableName} AS a ON (a.id = gl.address_id)                             
                        GROUP BY gl._id
                        ORDER BY ${distanceColumn.resultAlias}, name
                        LIMIT $count
                        OFFSET $offset
                    """, listOfNotNull(location?.latitude, location?.longitude).toTypedArray())
                }
            } catch (e: Exception) {
                // Failures in table creation or the query end the subscription with an error and
                // no items.
                Timber.e(e, "Error while querying local cache for guides.")
                observer.tryOnError(e)
                return
            }

            try {
                // use closes the cursor whether the loop finishes or throws.
                cursor.use {
                    val cs = Cursors(it)
                    while (cursor.moveToNext()) {
                        // mutableMapOf keeps insertion order, so the keys stay in query order when
                        // loadGuidesList turns them into a list. Without a location the distance
                        // column is null and tryDouble falls back to Double.MAX_VALUE.
                        // isCurrentlyLoaded is true only when the current tag's buildingID equals
                        // this _id, and false when there is no current tag.
                        result.put(Backend.GuideAbstract(
                                guideID = cs.getInt("_id"),
                                rootTag = cs.getString("roottag"),
                                guideName = cs.getString("name"),
                                address = Backend.Address(
                                        id = cs.getInt("id"),
                                        administrativeArea = cs.tryString("administrativarea"),
                                        city = cs.getString("city"),
                                        thoroughfare = cs.getString("thoroughfare"),
                                        thoroughfareNo = cs.getString("thoroughfare_no"),
                                        postalCode = cs.getString("postalcode"),
                                        latitude = cs.getDouble("lat"),
                                        longitude = cs.getDouble("lon")
                                ),
                                distance = cs.tryDouble(distanceColumn.resultAlias, default = Double.MAX_VALUE)!!,
                                position = Backend.LatLong(cs.getDouble("lat"), cs.getDouble("lon")),
                                isAvailableOffline = CacheUtils.getMapFile(context, cs.getInt("_id").toLong(), 0).exists(), //map file present locally
                                isCurrentlyLoaded = DratetroManager.getInstance().currentTag?.buildingID?.let { cs.getInt("_id").toLong() == it }
                                        ?: false,
                                updateInstant = Instants.parse(cs.tryString("updated", default = "0")!!)
                        ), TimeOut.GUIDE_LIST.hasPassed(cs.tryInstant("updated")))
                    }
                    if (result.isNotEmpty()) {
                        observer.onNext(result)
                    }
                }
                // Rows are emitted only after the loop, so a row that fails to map ends the
                // subscription with an error and discards the rows read before it.
                observer.onComplete()
            } catch (e: Exception) {
                Timber.e(e, "Error while querying local cache for guides.")
                observer.tryOnError(e)
            }
        }
    }

    /**
     * Trigger for [CacheMaintenanceEngine].
     */
    @ExperimentalTime
    internal class CacheMaintainer(context: Context) : CacheMaintenanceEngine.CacheMaintainer(context, "Guides List") {
        /**
         * Re-fetches each guide row whose updated text compares below the cut-off, or is NULL,
         * with one GuideBackendProvider request per row's root tag, and writes each returned
         * abstract back through Cacher. All requests are merged into one Completable: it completes
         * when all do, completes at once when no row matched, and ends with the first error
         * raised.
         */
        override fun subscribeActual(emitter: CompletableEmitter) {
            val observables = mutableListOf<Observable<Boolean>>()

            val best = TimeOut.GUIDE_LIST.getBestAfterDate(Duration.ofHours(-2))
            val cursor = Databases(database).query(Tables.Guide.List.tableName, arrayOf("roottag", "updated"), "updated < @timeout OR updated IS NULL", arrayOf(best.toString()))
            // The cursor is closed before any request is sent, because the sources are only
            // subscribed after this loop.
            cursor.use {
                Timber.v("Found %d outdated Guide abstract(s), checking for updates", cursor.count)
                val cs = Cursors(cursor)
                while (cursor.moveToNext()) {
                    // Building the list sends nothing; each request starts only when the merged
                    // Completable subscribes. A false from Cacher is turned into an exception, so
                    // one unsaved guide fails the whole run.
                    val o = Observable
                            .create(GuidesListProvider.GuideBackendProvider(context, cs.getString("roottag")))
                            .map(Cacher(context) { database })
                            .doOnNext { success -> if (success != true) throw RuntimeException() }
                    observables.add(o)
                }
            }

            // Completable.fromObservable ignores the emitted Booleans and keeps only completion or
            // error, and the combined outcome is delivered to this maintainer.
            Completable
                    .merge(observables.map { Completable.fromObservable(it) })
                    .subscribe(this)
        }
    }
}
