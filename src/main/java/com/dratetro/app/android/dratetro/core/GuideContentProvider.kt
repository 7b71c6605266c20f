/*
 * Turns scanned tag identifiers into Guide content for the UI by reading a local SQLCipher cache
 * first and downloading from the backend when the cache lacks the Guide or marks it outdated.
 * openGuideObservable chains GuideIDCacheProvider (tag to Guide id plus staleness),
 * GuideDownloader (as fallback or background refresh), a rebuild of search, region and beacon
 * caches tracked by a preference, and GuideCacheProvider2, which builds the Frontend.Guide. Module
 * menus use the same cache-then-backend pattern through GuideModulesCacheProvider and
 * GuideModulesBackendProvider. processTagID dispatches on tag type, and CacheMaintainer
 * re-downloads outdated Guides. Database access is passed in as lambdas or parameters, and the
 * providers refuse to run on the main thread.
 */
package com.dratetro.app.android.dratetro.core

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Looper
import androidx.annotation.Keep
import androidx.annotation.VisibleForTesting
import com.dratetro.app.android.dratetro.base.data.Backend
import com.dratetro.app.android.dratetro.base.data.BackendFunctionResult
import com.dratetro.app.android.dratetro.base.data.Event
import com.dratetro.app.android.dratetro.base.data.Frontend
import com.dratetro.app.android.dratetro.base.data.Region
import com.dratetro.app.android.dratetro.base.data.TagType
import com.dratetro.app.android.dratetro.base.persistence.Preferences
import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.app.android.dratetro.base.simplification.Cursors
import com.dratetro.app.android.dratetro.base.simplification.Databases
import com.dratetro.app.android.dratetro.base.simplification.Instants
import com.dratetro.app.android.dratetro.base.simplification.TimeOut
import com.dratetro.app.android.dratetro.core.cache.CacheMaintenanceEngine
import com.dratetro.app.android.dratetro.core.cache.CacheUtils
import com.dratetro.app.android.dratetro.core.cache.DataHub
import com.dratetro.app.android.dratetro.core.error.FileSystemException
import com.dratetro.app.android.dratetro.core.networking.ObservedBackendProvider
import com.dratetro.app.android.dratetro.core.networking.SemaphoreObservedBackendProvider
import com.dratetro.app.android.dratetro.core.networking.UnifiedBackendRequest
import com.dratetro.app.android.dratetro.core.persistence.database.DatabaseConstants
import com.google.common.base.Preconditions
import com.google.common.base.Splitter
import com.google.common.collect.ArrayListMultimap
import com.google.common.collect.Multimap
import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.CompletableSource
import io.reactivex.Maybe
import io.reactivex.MaybeEmitter
import io.reactivex.MaybeOnSubscribe
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Observer
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.NoSuchElementException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.absoluteValue
import kotlin.time.ExperimentalTime
import kotlinx.serialization.InternalSerializationApi
import net.sqlcipher.Cursor
import net.sqlcipher.database.SQLiteDatabase
import org.threeten.bp.Clock
import org.threeten.bp.Instant
import retrofit2.Call
import retrofit2.Response
import timber.log.Timber

/**
 * Provides the content of Guides, handles importing them if required.
 * @param context
 * @param eventObserver called with events through processTagID in order of occurrence
 */
@Keep
class GuideContentProvider(private val context: Context, internal val eventObserver: Observer<Event>) {
    private fun cleanDatabase(database: Databases, guideID: Int) {
        database.database.delete(
            Tables.Guide.Feature.tableName,
            "building_id = @gid",
            arrayOf(guideID.toString())
        )
    }

    /**
     * Loads the virtual markers for a guide
     */
    fun loadVirtualRegions(
        observer: SingleObserver<List<Region.Briefing>>,
        guideID: Int,
        database: SQLiteDatabase = DataHub.getDataHub(context).cacheDatabase.readableDatabase
    ): Unit =
        Observable.create(RegionProvider.Briefing({ database }, guideID))
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.computation())
            .toList()
            .subscribe(observer)

    /**
     * Provide a guide based on a Tag.
     *
     * @param observer façade for [Frontend.Guide]
     */
    @VisibleForTesting
    fun loadGuideContent(observer: Observer<Frontend.Guide>, tagID: String) {
        // Throws IllegalArgumentException when called on the main thread, so every caller,
        // including processTagID for standard, parking and authentication tags, must already run
        // on a background thread.
        require(Looper.getMainLooper().thread != Thread.currentThread())
        Timber.i("Loading Guide content for Tag '%s'", tagID)
        // If the manager singleton has no instance, the safe call skips the request and the
        // observer receives no event at all.
        DratetroManager.getInstance()
            ?.openGuide(Uri.parse("https://cn.gt/$tagID"), observer, null)
    }

    /**
     * Provides the Guide's menu items
     */
    fun loadGuideModules(
        observer: SingleObserver<List<Backend.Module>>,
        guideID: Int,
        apiKey: String,
        token: String,
        database: SQLiteDatabase = DataHub.getDataHub(context).cacheDatabase.readableDatabase
    ) {
        // Cold stream: every subscription starts its own backend request. Failures become an empty
        // stream, and each module is paired with false so its element type matches the cache
        // stream's (module, expired) pairs and it can stand in for it below.
        val backendProvider =
            Observable.create(GuideModulesBackendProvider(context, { database }, guideID))
                .onErrorResumeNext(Observable.empty())
                .map { it to false }
        // The cache stream emits cached modules with an expiry flag. Each expired module starts a
        // fire-and-forget backend subscription that refreshes the table for later calls, while the
        // cached module is still delivered now. If the cache stream errors, for example with
        // NoSuchElementException when the Guide has no module rows, the backend stream replaces it
        // and its modules reach the observer. The flags are then dropped and everything is
        // collected into one list, which is empty when both sources fail.
        Observable
            .create(
                GuideModulesCacheProvider(
                    { database },
                    guideID,
                    apiKey,
                    token
                )
            )
            .doOnNext { (_, expired) -> if (expired) backendProvider.subscribe() }
            .onErrorResumeNext(backendProvider)
            .flatMap { (module) -> Observable.just(module) }
            .onErrorResumeNext(Observable.empty())
            .toList()
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe(observer)
    }

    /*
     * downloadNotifier is called when the Guide is being downloaded.
     * This should be used as a hint that rendering the Guide content may now take longer than usual.
     */
    @Suppress("NAME_SHADOWING")
    @ExperimentalTime
    fun openGuideObservable(
        tagID: String,
        database: () -> SQLiteDatabase = { DataHub.getDataHub(context).cacheDatabase.writableDatabase },
        downloadNotifier: (() -> Unit)? = {}
    ): Maybe<Frontend.Guide> {
        /*
         * Downloads the Guide content.
         * It is used if the Guide is missing in the cache or outdated.
         */
        val nonCachedGuideIDProvider = Observable
            .create(GuideDownloader(context, tagID, database()))
            .observeOn(Schedulers.io())
            .subscribeOn(Schedulers.io())
            .doOnSubscribe {
                // Runs when the download is actually subscribed: either after a cache miss through
                // switchIfEmpty, or for the background refresh of an outdated Guide, so the
                // notifier also fires in the refresh case.
                Timber.v("Downloading Guide now")
                downloadNotifier?.invoke()
            }
            .firstElement()
            .map { it to false }

        /*
         * Create Maybe for providing the guide content.
         * This requires the Guide's ID, which is looked up in the cache or retrieved by the download above.
         */
        return Maybe.create(
            GuideIDCacheProvider(
                context,
                tagID,
                false,
                database
            )
        )
            .observeOn(Schedulers.io())
            .subscribeOn(Schedulers.io())
            .doOnSubscribe { Timber.d("Searching GuideID in cache belonging to '%s'", tagID) }
            .doOnSuccess { (id) ->
                Timber.d(
                    "Done searching for GuideID in cache belonging to '%s', it is '%d'",
                    tagID,
                    id
                )
            }
            .doOnComplete { Timber.d("Done searching for GuideID in cache belonging to '%s'", tagID) }
            .doOnError { Timber.w(it, "Failed to look up GuideID in local cache") }
            .onErrorComplete() // don't stop here
            .doOnSuccess { (guideID, expired) ->
                Timber.d(
                    "Found Guide '%s', it is %s",
                    guideID,
                    if (expired) "outdated" else "up-to-date"
                )
                // An outdated Guide is still shown from the cache right away. The refresh runs on
                // its own subscription with errors dropped, and its result is ignored, so only
                // later opens see the new data.
                if (expired) {
                    Timber.d("Updating Guide in background")
                    nonCachedGuideIDProvider.onErrorComplete().subscribe()
                }
            }
            .switchIfEmpty(nonCachedGuideIDProvider)
            .doOnSuccess { (guideID) ->
                if (Preferences.APP_STATE_CACHE_PREPARED.getInteger(context) != guideID) {
                    // APP_STATE_CACHE_PREPARED holds the id of the Guide whose search, region and
                    // beacon caches were last built. Any other value means those caches belong to
                    // another Guide and must be rebuilt before this one is shown.
                    Timber.tag("DEBUGGING").e(
                        "Cache prepared for Guide '%d', preparing computing it for '%d'",
                        Preferences.APP_STATE_CACHE_PREPARED.getInteger(context),
                        guideID
                    )
                    Timber.tag("GCP\$CacheMaintainer")
                        .d("Guide '%s' found, preparing computed caches", guideID)

                    // Shadows the lambda parameter, which is why NAME_SHADOWING is suppressed, so
                    // all three cache updates share one database instance.
                    val database = database()
                    // The steps run strictly in sequence, and blockingAwait holds this io thread
                    // until they finish, so the Guide is emitted only once its caches match it.
                    // blockingAwait rethrows a failure, which fails the whole Maybe.
                    Completable
                        .complete()
                        .andThen(SearchProvider.getInstance(context).updateSearch(guideID, database))
                        .andThen(RegionProvider(context).updateRegions(guideID, database))
                        .andThen(BeaconProvider(context).updateCache(database))
                        .andThen(CompletableSource {
                            // Written only after all three updates succeed. If any step fails, the
                            // preference keeps its old value and the next open tries the rebuild
                            // again.
                            Preferences.APP_STATE_CACHE_PREPARED.setValue(context, guideID)
                            it.onComplete()
                        })
                        .doOnComplete { Timber.tag("GCP\$CacheMaintainer")
                            .d("Finished cache maintenance after Guide import") }
                        .subscribeOn(Schedulers.io())
                        .observeOn(Schedulers.io())
                        .blockingAwait()
                }
            }
            .map { (guideID) ->
                Timber.d("Getting Guide '%d' from cache", guideID)
                // ignoreTimeout is true, so an outdated Guide still loads here. A missing row or
                // missing map files give an empty Maybe, which becomes a NoSuchElementException
                // naming the tag; blockingGet rethrows it as the error of this chain.
                Maybe.create(GuideCacheProvider2(context, guideID, true, database))
                    .switchIfEmpty(Maybe.error(NoSuchElementException("No Guide for '$tagID' available")))
                    .blockingGet()
            }
            .doOnSuccess { guide ->
                Timber.i("Updating access time for Guide '%d'", guide.id)
                // Instant.toString yields an ISO-8601 UTC text such as 2000-01-01T00:00:00Z, which
                // is the format stored in access_time.
                val values = ContentValues().apply {
                    put("building_id", guide.id)
                    put("access_time", Instant.now(Clock.systemUTC()).toString())
                }
                // Inserts or updates the single metadata row of this Guide, keyed by building_id,
                // on a fresh database instance from the lambda.
                Databases(database())
                    .upsert(
                        Tables.Guide.Metadata.tableName, values, "building_id = @gid",
                        arrayOf(guide.id.toString())
                    )
                // Remembers the tag that last led to a successfully loaded Guide.
                Preferences.APP_STATE_LAST_TAG.setValue(
                    context,
                    tagID
                )
                DratetroManager.getInstance().setCurrentState(IDratetroManager.State.DATA_AVAILABLE)
            }
    }

    /**
     * Looks up the ID of the Guide belonging to a Tag in local cache.
     * @emits the Guide's ID paired with whether it is outdated
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    class GuideIDCacheProvider(
        private val context: Context,
        private val tagID: String,
        private val superficial: Boolean = false,
        private val database: () -> SQLiteDatabase = { DataHub.getDataHub(context).cacheDatabase.writableDatabase }
    ) : MaybeOnSubscribe<Pair<Int, Boolean>> {
        // True only when both the floor-0 map file and the map CSS file exist in the Guide's maps
        // cache directory and are readable. The `!!` throws if getCacheDirectories returns no MAPS
        // entry.
        private fun hasMapFilesFor(guideID: Int) =
            CacheUtils.getCacheDirectories(guideID.toLong(), context)[DataHub.DirectoryName.MAPS]!!
                .let { mapsDirectory ->
                    listOf(
                        File(mapsDirectory.absolutePath, CacheUtils.getMapFileName(guideID.toLong(), 0)),
                        File(mapsDirectory.absolutePath, CacheUtils.getMapCSSFileName(guideID.toLong()))
                    )
                }.all { mapFile -> mapFile.exists() && mapFile.canRead() }

        // Joins the tag with the Guide metadata, so a tag whose Guide has no metadata row counts
        // as a cache miss. The emitted pair is (Guide id, whether TimeOut.GUIDE has passed since
        // update_time).
        override fun subscribe(emitter: MaybeEmitter<Pair<Int, Boolean>>) {
            val database = Databases(database())
            val query : String =
                """
                    SELECT
                        t.building_id,
                        m.update_time
                    FROM ${Tables.Tag.tableName} AS t
                    JOIN ${Tables.Guide.Metadata.tableName} AS m ON (m.building_id = t.building_id)
                    WHERE 
                        t.id = @tid
                    LIMIT 1
                """.trimIndent()
            // On a fresh cache the tag table does not exist yet and the query would throw.
            // Completing empty instead sends openGuideObservable straight to the download.
            if (!database.isTablePresent(Tables.Tag.tableName)) {
                emitter.onComplete()
                return
            }
            // tagID is bound to the @tid placeholder, and `use` closes the raw cursor once the row
            // is read.
            database.rawQuery(query, arrayOf(tagID)).use {
                val cursor = Cursors(it)
                if (cursor.cursor.moveToFirst()) {
                    val guideID = cursor.getInt("building_id")
                    // When superficial is set, the map file check is skipped and the id is
                    // returned even if the map files are missing. Otherwise a Guide without its
                    // map files is treated as uncached.
                    if (superficial || hasMapFilesFor(guideID)) {
                        emitter.onSuccess(
                            guideID to TimeOut.GUIDE.hasPassed(cursor.tryInstant("update_time"))
                        )
                    }
                }
            }
            // A Maybe emitter ignores onComplete after onSuccess, so this one call ends both the
            // hit and the miss paths.
            emitter.onComplete()
        }
    }

    /**
     * Provides the content of a Guide stored in local cache.
     * @emits the Guide if its map files are present and, unless ignoreTimeout is set, it is still up-to-date
     */
    class GuideCacheProvider2(
        private val context: Context,
        private val guideID: Int,
        private val ignoreTimeout: Boolean = false,
        private val database: () -> SQLiteDatabase = { DataHub.getDataHub(context).cacheDatabase.writableDatabase }
    ) : MaybeOnSubscribe<Frontend.Guide> {
        // Performs the same floor-0 map and map CSS readability check as GuideIDCacheProvider,
        // here for the Guide this provider was created with.
        private fun hasMapFiles() =
            CacheUtils.getCacheDirectories(guideID.toLong(), context)[DataHub.DirectoryName.MAPS]!!
                .let { mapsDirectory ->
                    listOf(
                        File(mapsDirectory.absolutePath, CacheUtils.getMapFileName(guideID.toLong(), 0)),
                        File(mapsDirectory.absolutePath, CacheUtils.getMapCSSFileName(guideID.toLong()))
                    )
                }.all { mapFile -> mapFile.exists() && mapFile.canRead() }

        @Throws(IOException::class)
        override fun subscribe(emitter: MaybeEmitter<Frontend.Guide>) {
            // Throws IllegalStateException on the main thread, because the query and the file
            // checks block.
            Preconditions.checkState(Looper.getMainLooper().thread != Thread.currentThread())
            Timber.i("Querying local cache for Guide '%d'.", guideID)
            val databases = Databases(database())
            // Each color name is used both as the option_name to match and as the column alias
            // that tryString reads back below.
            val primaryColor = DatabaseConstants.BuildingFeatureName.PRIMARY_COLOR.toString()
            val secondaryColor = DatabaseConstants.BuildingFeatureName.SECONDARY_COLOR.toString()
            // Joins the Guide list with its metadata and address. The two color subqueries are
            // outer joins, so a Guide without a color row still yields one row with NULL in that
            // column. The freshness condition is added only when ignoreTimeout is false.
            val query =
                """
                    SELECT
                        g._id,
                        g.roottag,
                        g.name,
                        a.*,
                        c1.option_value AS $primaryColor,
                        c2.option_value AS $secondaryColor
                    FROM ${Tables.Guide.List.tableName} AS g
                    JOIN ${Tables.Guide.Metadata.tableName} AS m ON (m.building_id = g._id)
                    JOIN ${Tables.Address.tableName} AS a ON (a.id = g.address_id)
                    LEFT OUTER JOIN (SELECT option_value FROM ${Tables.Guide.Feature.tableName} WHERE building_id = @gid AND option_name = "$primaryColor") AS c1
                    LEFT OUTER JOIN (SELECT option_value FROM ${Tables.Guide.Feature.tableName} WHERE building_id = @gid AND option_name = "$secondaryColor") AS c2
                    WHERE
                        g._id = @gid
                        ${if (!ignoreTimeout) " AND m.update_time > @timeout" else ""}
                    LIMIT 1
                """.trimIndent()
            // SQLite gives every occurrence of @gid the same index, and @gid appears before
            // @timeout in the text. The first argument therefore binds @gid and the optional
            // second binds @timeout, which matches the one- or two-element arrays here.
            val arguments = if (ignoreTimeout) {
                arrayOf(guideID.toString())
            } else {
                // Only rows whose update_time is later than the best-after date count as fresh, so
                // an outdated Guide yields no row in this mode.
                arrayOf(guideID.toString(), TimeOut.GUIDE.getBestAfterDate().toString())
            }
            // Without the feature table the query cannot run. The provider then completes empty,
            // which openGuideObservable turns into NoSuchElementException.
            if (databases.isTablePresent(Tables.Guide.Feature.tableName)) {
                databases.rawQuery(query, arguments).use {
                    val cursors = Cursors(it)
                    // Both the Guide row and readable map files are required. If either is
                    // missing, nothing is emitted and the Maybe completes empty.
                    if (cursors.cursor.moveToFirst() && hasMapFiles()) {
                        val id = cursors.getInt("_id")
                        // A NULL name falls back to the fixed text "Unnamed Guide".
                        val name = cursors.tryString("name") ?: "Unnamed Guide"
                        val banner = Backend.Imagery("", guideID)
                        // Builds the address from the same cursor row, which carries all address
                        // columns through a.*.
                        val address = Backend.Address(cursors.cursor)
                        // A missing color becomes an empty string, so the theme is always
                        // constructed.
                        val theme = Frontend.Theme(
                            cursors.tryString(primaryColor) ?: "",
                            cursors.tryString(secondaryColor) ?: ""
                        )
                        // The Guide's map path points to its map CSS file.
                        val mapPath = CacheUtils.getMapCSSFile(context, guideID.toLong()).absolutePath
                        val roottag = cursors.getString("roottag")
                        // The tracker and the eighth field are filled with the fixed texts shown
                        // here.
                        emitter.onSuccess(
                            Frontend.Guide(
                                id, name, "Not yet implemented", banner, address,
                                theme, mapPath, "NULL", roottag
                            )
                        )
                    }
                }
            }
            // Also ends the paths where the table is missing or no row was found; after onSuccess
            // it has no effect.
            emitter.onComplete()
        }
    }

    /**
     * Provides the content of a Guide stored in local cache.
     * @emits cache's contents
     */
    @VisibleForTesting
    class GuideCacheProvider(
        private val context: Context,
        private val guideID: Int,
        private val database: () -> SQLiteDatabase = { DataHub.getDataHub(context).cacheDatabase.writableDatabase }
    ) : ObservableOnSubscribe<Frontend.Guide> {
        // Builds the same Frontend.Guide as GuideCacheProvider2 but with separate queries: one per
        // color, one for the Guide row and one for the address. It applies no freshness check and
        // does not look at the map files.
        override fun subscribe(observer: ObservableEmitter<Frontend.Guide>) {
            Preconditions.checkState(Looper.getMainLooper().thread != Thread.currentThread())
            Timber.i("Querying local cache for Guide '%d' data.", guideID)
            /*
             * The cursors should be closed in any case
             */
            val assets: MutableList<Cursor> = ArrayList()
            // Every failure is logged and passed to the emitter, and the finally block closes the
            // cursors on every exit path.
            try {
                val database = database()
                val databases = Databases(database)
                /*
                 * Check if database is available
                 */
                if (!databases.isTablePresent(Tables.Guide.Feature.tableName)) {
                    // A cache without the feature table completes without a value instead of
                    // failing.
                    observer.onComplete()
                    return
                }
                /*
                 * Prepare query for extracting building color
                 */
                val query =
                    """
                        SELECT option_value
                        FROM ${Tables.Guide.Feature.tableName}
                        WHERE building_id = $guideID AND option_name = @col
                        LIMIT 1;
                    """
                /*
                 * Execute query for both primary and secondary color
                 */
                val primaryColorCursor = database.rawQuery(
                    query, arrayOf(
                        DatabaseConstants.BuildingFeatureName.PRIMARY_COLOR
                            .toString()
                    )
                )
                // Both color lookups reuse the same query text, which embeds guideID directly and
                // binds only the option name to @col.
                val secondaryColorCursor = database.rawQuery(
                    query, arrayOf(
                        DatabaseConstants.BuildingFeatureName.SECONDARY_COLOR
                            .toString()
                    )
                )
                /*
                 * Query Guide data
                 */
                val guideCursor =
                    Cursors(databases.query(
                        Tables.Guide.List.tableName, null, "_id = @gid",
                        arrayOf(guideID.toString()), null, null, null, null, true
                    ))
                // Registered for the finally block, so the cursors are also closed after the early
                // return at a missing Guide row.
                assets.add(primaryColorCursor)
                assets.add(secondaryColorCursor)
                assets.add(guideCursor.cursor)

                /*
                 * Create the guide color data
                 */
                val theme: Frontend.Theme
                // A theme is built only when both colors exist. If only one is stored, both theme
                // colors become empty strings.
                if (primaryColorCursor.moveToFirst() && secondaryColorCursor.moveToFirst()) {
                    theme = Frontend.Theme(
                        primaryColorCursor.getString(0),
                        secondaryColorCursor.getString(0)
                    )
                } else {
                    // Other Theme constructor to emit empty strings
                    theme = Frontend.Theme("", "")
                }
                // No Guide row means the stream completes without emitting, as for a missing
                // table.
                if (!guideCursor.cursor.moveToFirst()) {
                    observer.onComplete()
                    return
                }
                /*
                 * Query address data
                 */
                val address: Backend.Address? = databases.query(
                    Tables.Address.tableName, null, "id = @aid",
                    arrayOf(guideCursor.getString("address_id")), null, null, null, null, false, true
                )
                    .use { cursor -> cursor.takeUnless { it.isBeforeFirst || it.isAfterLast }
                    ?.let { Backend.Address(it) } }

                /*
                 * Parse Guide data
                 */
                val id = guideCursor.getInt("_id")
                // The address lookup above yields null when its cursor is not positioned on a row;
                // the name falls back to "Unnamed Guide" when NULL.
                val name = guideCursor.tryString("name") ?: "Unnamed Guide"
                val tracker = "Not yet implemented"
                val banner = Backend.Imagery("", guideID)
                // Without an address row, a placeholder address with id -1, the text "N/A", empty
                // strings and coordinates 0.0 is used.
                val localAddress = address ?: Backend.Address(
                    -1, null, "N/A",
                    "", "", "", 0.0, 0.0
                )
                val mapPath = CacheUtils.getMapCSSFile(context, guideID.toLong()).absolutePath
                val roottag =  guideCursor.getString("roottag")
                observer.onNext(
                    Frontend.Guide(
                        id, name, tracker, banner, localAddress,
                        theme, mapPath, "NULL", roottag
                    )
                )
                // Emits exactly one Guide, then completes.
                observer.onComplete()
            } catch (e: Exception) {
                Timber.e(e, "Error while querying local cache for guide data.")
                // tryOnError does not route the error to the global RxJava handler when the
                // subscriber has already been disposed.
                observer.tryOnError(e)
            } finally {
                // Closes only cursors that are still open, so it does not matter whether `use` or
                // an earlier path already closed one.
                assets.forEach { if (!it.isClosed) it.close() }
            }
        }

    }

    /**
     * Emits the Guide's Modules stored in local cache, each paired with whether it is outdated
     */
    @VisibleForTesting
    class GuideModulesCacheProvider(
        private val database: () -> SQLiteDatabase,
        private val guideID: Int,
        private val apiKey: String,
        private val token: String
    ) : ObservableOnSubscribe<Pair<Backend.Module, Boolean>> {
        /**
         * Rejects the main thread with IllegalArgumentException, because the counting query and
         * the row reads below block.
         */
        override fun subscribe(observer: ObservableEmitter<Pair<Backend.Module, Boolean>>) {
            require(Looper.getMainLooper().thread != Thread.currentThread())
            Timber.i("Querying local cache for guide's modules.")
            val databases = Databases(database())
            val moduleCursor = try {
                val entry = Tables.Guide.Module
                // Counts every row of the Guide, including the placeholder row
                // GuideModulesBackendProvider writes after an empty response.
                val count = databases.singleCount(
                    entry.tableName, "building_id",
                    "building_id = @gid", arrayOf(guideID.toString()), 0
                )!!
                // No rows at all means the modules were never fetched. The error is what makes
                // loadGuideModules switch to the backend.
                if (count <= 0) {
                    observer.tryOnError(NoSuchElementException())
                    return
                }
                // Skips rows whose params are NULL. For example, after an empty backend response
                // for Guide 42, the count above is 1 because of the placeholder row named -42, but
                // nothing is emitted, so the observer gets an empty list instead of a new fetch.
                databases.query(
                    table = Tables.Guide.Module.tableName, selection = "building_id = @gid AND params IS NOT NULL", selectionArgs = arrayOf(guideID.toString())
                )
            } catch (e: Exception) {
                // Failures while counting or querying complete the stream empty instead of
                // failing, so in this case no backend fallback is triggered.
                Timber.w(e, "Failed to load modules for Guide '%d'", guideID)
                observer.onComplete()
                return
            }
            try {
                moduleCursor.use {
                    val cursor = Cursors(it)
                    // moveToNext starts before the first row, so every matching row is read. Each
                    // module is paired with whether TimeOut.GUIDE_MODULE has passed since its
                    // update_time.
                    while (it.moveToNext()) {
                        observer.onNext(
                            Backend.Module(
                                name = cursor.getString("name"), paramString = cursor.getString("params"),
                                iconString = cursor.getString("menu_icon"), guideID = guideID,
                                sortkey = cursor.getInt("sortkey"), apiKey = apiKey,
                                token = token
                            ) to TimeOut.GUIDE_MODULE.hasPassed(
                                cursor.tryInstant("update_time")
                            )
                        )
                    }
                }
            } catch (e: Exception) {
                // A failure while reading rows stops the iteration but keeps the modules already
                // emitted, and the stream still completes normally.
                Timber.w(e, "Failed to load modules for Guide '%d'", guideID)
            }
            observer.onComplete()
        }
    }

    /**
     * Retrieves the Guide's Modules from the backend and stores them in local cache
     */
    @VisibleForTesting
    class GuideModulesBackendProvider(
        context: Context,
        private val database: () -> SQLiteDatabase,
        private val guideID: Int
    ) : ObservedBackendProvider<Backend.Module>(context) {
        /**
         * Requests only the module list of this Guide.
         */
        override val description = "Guide '$guideID' modules"
        override fun addBackendFunctions(builder: UnifiedBackendRequest.Builder): UnifiedBackendRequest.Builder =
            builder.add(UnifiedBackendRequest.GuideModulesFunction(guideID))

        @Suppress("UNCHECKED_CAST")
        override fun onSuccess(response: Response<UnifiedBackendRequest.StrictResponse>) {
            val database = database()
            val manager = DratetroManager.getInstance()
            // The response holds a list of module lists. Null inner lists are dropped here, and
            // null modules are dropped in the loop below.
            val result = (response.body()?.get(UnifiedBackendRequest.Builder.Function.GUIDE_MODULES)
                    as List<List<Backend.Module?>?>).filterNotNull()
            try {
                // The delete and all inserts share one transaction. Unless it is marked
                // successful, endTransaction rolls back and the previously cached modules stay in
                // place.
                database.beginTransaction()
                val entry = Tables.Guide.Module
                // Creates the module table through its entry before the delete touches it.
                entry.create(database)
                database.delete(entry.tableName, "building_id = @gid", arrayOf(guideID.toString()))
                // An empty result stores a single placeholder row whose name is the negated
                // absolute Guide id (Guide 42 gives -42) and whose params are NULL. It marks the
                // Guide as fetched while staying invisible to the cache provider's params filter.
                // Here `result` is shadowed by the Boolean outcome.
                val result = if (result.isEmpty()) ContentValues().apply {
                    put("building_id", guideID)
                    put("name", -(guideID).absoluteValue)
                    put("update_time", Instant.now(Clock.systemUTC()).toString())
                }.let {
                    // insertWithOnConflict returns -1 on failure and a row id otherwise, so `>= 0`
                    // means the row was written.
                    database.insertWithOnConflict(entry.tableName, null, it, SQLiteDatabase.CONFLICT_REPLACE) >= 0
                } else {
                    var success = true
                    // Each module is emitted with a module URI built from the manager's configured
                    // API key and user token, whether or not its row was stored.
                    result.forEach { modules ->
                        modules.filterNotNull().forEach { module ->
                            val values = ContentValues().apply {
                                put("building_id", guideID)
                                put("name", module.name)
                                put("params", module.paramString)
                                put("sortkey", module.sortkey)
                                put("menu_icon", module.iconString)
                                put("update_time", Instant.now(Clock.systemUTC()).toString())
                            }
                            // After the first failed insert no further rows are written
                            success = success && database.insertWithOnConflict(
                                Tables.Guide.Module.tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE) >= 0
                            observer.onNext(
                                module.withModuleUri(
                                    guideID, manager.settingsProvider.configApiKey, manager.userToken
                            ))
                        }
                    }
                    // True only if every insert succeeded; otherwise the transaction is rolled
                    // back, although the modules were already emitted.
                    success
                }
                // Commits only when all rows, or the placeholder row, were written.
                if (result) database.setTransactionSuccessful()
            } catch (e: Exception) {
                Timber.e(e, "Failed to import modules for Guide '%d'.", guideID)
            } finally {
                // Always ends the transaction and completes the observer. Exceptions are only
                // logged, so subscribers see completion and never an error from this provider.
                database.endTransaction()
                observer.onComplete()
            }
        }
    }

    /**
     * Downloads a Guide including its content, maps, map styles and campaigns.
     * @returns the Guide's ID
     */
    internal class GuideDownloader(
        context: Context,
        private val tagID: String,
        private var database: SQLiteDatabase = DataHub.getDataHub(context).cacheDatabase.writableDatabase,
        private var authentication: Backend.Authentication? = null,
        private val eventObserver: Observer<Event>? = null
    ) : SemaphoreObservedBackendProvider<String, Int>(context), AuthenticationConsumer {
        /**
         * description names the request, semaphores is the multimap shared by every downloader
         * through the companion object, and parameter passes tagID to the base class.
         */
        override val description = "Guide ('$tagID') data"
        override val semaphores = semaphore
        override val parameter = tagID
        /**
         * Set in addBackendFunctions and reused by authenticateWith to resend the same request.
         * Calling authenticateWith first throws UninitializedPropertyAccessException.
         */
        private lateinit var builder: UnifiedBackendRequest.Builder

        /**
         * The Guide list, map and metadata tables are created on the given database as soon as the
         * downloader is built, before any request.
         */
        init {
            listOf(
                Tables.Guide.List, Tables.Guide.Map, Tables.Guide.Metadata
            ).forEach { it.create(database) }
        }

        /**
         * Runs the Guide SQL from the backend in one transaction, so either all statements apply
         * or, after a failure, none do.
         */
        private fun importGuideSql(data: UnifiedBackendRequest.GuideContentFunction.Result) {
            try {
                database.beginTransaction()
                // Turn foreign keys off so the import operates without any referential integrity check
                database.rawExecSQL("PRAGMA foreign_keys = OFF;")
                // The payload is split on the literal three characters semicolon, dollar sign,
                // newline. For example "A;$\nB" runs A and then B, with blank pieces trimmed and
                // skipped.
                val statementDelimiter = ";\$\n"
                Splitter.on(statementDelimiter).trimResults().omitEmptyStrings().split(data.data)
                    .forEach(database::execSQL)
                database.rawExecSQL("PRAGMA foreign_keys = ON;")
                database.setTransactionSuccessful()
            } catch (e: Exception) {
                Timber.w(e, "Failed to import Guide SQL")
                // Rethrown so the catch in onSuccess reports the failure to the observer and skips
                // storing metadata.
                throw e
            } finally {
                // Ends the transaction on every path; without setTransactionSuccessful it rolls
                // back.
                database.endTransaction()
            }
        }

        /**
         * Hands each campaign to a CampaignCacher on the io scheduler without waiting for it. The
         * lambda reads `database` when it is called, so after a cache reset in onSuccess it uses
         * the new database.
         */
        private fun cacheCampaigns(campaigns : UnifiedBackendRequest.CampaignsFunction.Result, guideId : Int?) =
            Observable.fromIterable(campaigns)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(CampaignProvider.CampaignCacher(databaseProvider = { database }))


        /**
         * Stores the Guide's list row, replacing any existing row on conflict, and stamps it with
         * the current UTC time.
         */
        private fun storeGuideInfo(data: UnifiedBackendRequest.GuideInfoFunction.Result) {
            Tables.Guide.List.apply {
                create(database)
                val values = ContentValues().apply {
                    put("_id", data.id)
                    put("address_id", data.address.id)
                    put("roottag", data.roottag)
                    put("name", data.name)
                    put("updated", Instant.now(Clock.systemUTC()).toString())
                }
                database.insertWithOnConflict(
                    tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE
                )
            }
        }

        /**
         * Sets the managers userToken
         */
        private fun applyUserToken(data: UnifiedBackendRequest.LoginFunction.Result){
            // Skipped when the manager has no instance.
            DratetroManager.getInstance()?.userToken = data.userToken
        }

        /**
         * Rebuilds search, region and beacon caches in sequence while blocking the caller. On
         * success it records the Guide in APP_STATE_CACHE_PREPARED, so openGuideObservable does
         * not rebuild them again. A failure is sent to the observer and also rethrown by
         * blockingAwait to the caller.
         */
        private fun runCacheMaintenance(guideID: Int) {
            Completable
                .complete()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .andThen(SearchProvider.getInstance(context).updateSearch(guideID, database))
                .andThen(RegionProvider(context).updateRegions(guideID, database))
                .andThen(BeaconProvider(context).updateCache(database))
                .doOnError(observer::tryOnError)
                .doOnComplete {
                    Preferences.APP_STATE_CACHE_PREPARED.setValue(context, guideID)
                    Timber.tag("GCP${'$'}CacheMaintainer")
                        .d("Finished cache maintenance after Guide import")
                }
                .blockingAwait()
        }

        /**
         * Stamps the Guide's metadata row with the current time. Both cache providers and
         * CacheMaintainer compare this update_time with the Guide timeout.
         */
        private fun storeGuideMetadata(guideID: Int) {
            val values = ContentValues()
            Tables.Guide.Metadata
                .apply { create(database) }
                .let { entry ->
                    values.put("building_id", guideID)
                    values.put("update_time", Instant.now(Clock.systemUTC()).toString())
                    Databases(database).upsert(
                        entry.tableName, values, "building_id = @gid", arrayOf(guideID.toString())
                    )
                }
        }

        /**
         * Stores the builder for later authentication retries and builds one combined request.
         * Without a tag table or a metadata row for the tag, lastUpdate is EPOCH, so the map file
         * function receives 0 seconds.
         */
        override fun addBackendFunctions(builder: UnifiedBackendRequest.Builder): UnifiedBackendRequest.Builder {
            this.builder = builder
            val lastUpdate = if (!CacheUtils.doesTableExists(database, "tag"))
                Instant.EPOCH else database.rawQuery(
                """
                        SELECT update_time
                        FROM ${Tables.Tag.tableName} AS t
                        INNER JOIN ${Tables.Guide.Metadata.tableName} AS m ON (m.building_id = t.building_id)
                        WHERE id = @tid;
                    """,
                arrayOf(tagID)
            ).use { if (it.moveToFirst()) Instants.parse(it.getString(0)) else Instant.EPOCH }
            // Any authentication given to the constructor is sent first with the request.
            authentication?.let {
                builder.add(UnifiedBackendRequest.AuthenticateFunction(it))
            }
            // The later functions refer to the TAG_INFO result at index 0 through the path
            // tag.building_id, so the request itself needs no Guide id.
            builder.add(UnifiedBackendRequest.TagInfoFunction(tagID))
            val function = UnifiedBackendRequest.Builder.Function.TAG_INFO
            builder.add(UnifiedBackendRequest.GuideInfoFunction(function, 0, "tag.building_id"))
            builder.add(UnifiedBackendRequest.GuideContentFunction(function, 0, "tag.building_id"))
            builder.add(UnifiedBackendRequest.GuideMapFileFunction(function, 0, "tag.building_id", lastUpdate.epochSecond))
            builder.add(UnifiedBackendRequest.GuideMapStyleFunction(function, 0, "tag.building_id"))
            builder.add(UnifiedBackendRequest.CampaignsFunction(function, 0, "tag.building_id"))
            return builder
        }

        /**
         * Limits password retries. Together with the checks in onResponse and authenticateWith, at
         * most three passwords are sent.
         */
        private val remainingAttempts = AtomicInteger(3)

        /**
         * getAndDecrement compares the count before decrementing. The counter goes 3, 2, 1, so
         * three calls resend the request with the new password, and a fourth, seeing 0, fails the
         * observer instead.
         */
        override fun authenticateWith(password: String) {
            if (remainingAttempts.getAndDecrement() > 0) {
                builder.insertOrReplace(UnifiedBackendRequest.AuthenticateFunction(
                    Backend.Authentication(
                        Backend.Authentication.Type.BUN,
                        password
                    )
                ))
                // Resends the whole combined request with the replaced authentication, with this
                // provider again handling the response.
                builder.call(context, this)
            } else
                observer.tryOnError(IllegalStateException("Authentication failed"))
        }

        override fun cancelAuthentication() {
            // Declining to enter a password ends the download with an error.
            observer.tryOnError(IllegalArgumentException("Authentication required"))
        }

        override fun onResponse(
            call: Call<UnifiedBackendRequest.StrictResponse>,
            response: Response<UnifiedBackendRequest.StrictResponse>
        ) {
            // The default handling applies unless the HTTP call succeeded, the body is present and
            // reports failure, the body names an authentication method other than "false", and
            // retries remain. Only that case asks for a password.
            if (!response.isSuccessful || response.body()?.isSuccessful != false || response.body()?.authenticationMethod == null || response.body()?.authenticationMethod?.equals("false") == true || remainingAttempts.get() <= 0) {
                super.onResponse(call, response)
                return
            }
            // An unknown authentication method fails the download instead of prompting the user.
            val type = Backend.Authentication.Type.get(response.body()?.authenticationMethod ?: return) ?: run {
                observer.tryOnError(IllegalStateException("Unsupported authentication method"))
                return
            }
            // Tells event listeners that the tag needs authentication, passing the method name.
            eventObserver?.onNext(Event(Event.Key.TAG_PROCESSED, response.body()?.authenticationMethod))
            // Passes this provider as the consumer together with the number of attempts used so
            // far: 0 on the first prompt, and 1 after one password has been sent.
            DratetroManager.getInstance().managerUIO.getAuthenticationPassword(this, type, 3 - remainingAttempts.get())
        }

        // Bypass access in order to run this test
        @VisibleForTesting
        override fun onSuccess(response : Response<UnifiedBackendRequest.StrictResponse>) {
            // Stays null until a TagInfo result arrives, and it decides below whether anything is
            // stored or emitted.
            var guideID: Int? = null
            try {
                // Return if no data was received
                val buildings: Iterable<BackendFunctionResult?> = response.body()?.response?.values() ?: return

                // Reset the cache database if the received Guide content has a newer version
                run {
                    val newLocalBuildingsVersion: UnifiedBackendRequest.GuideContentFunction.Result? =
                        buildings.firstOrNull { it is UnifiedBackendRequest.GuideContentFunction.Result } as? UnifiedBackendRequest.GuideContentFunction.Result
                    if(newLocalBuildingsVersion!=null) {
                        // The cache is reset only when a version is already stored and is lower
                        // than the received one. If no version is stored, neither the preference
                        // nor the database changes.
                        val currentLocalBuildingsVersion = Preferences.DATABASE_EXPORTER_VERSION.getInteger(context)
                        if(currentLocalBuildingsVersion!=null && currentLocalBuildingsVersion < newLocalBuildingsVersion.v){
                            Preferences.DATABASE_EXPORTER_VERSION.setValue(context,newLocalBuildingsVersion.v)
                            // Replaces the downloader's database, so every import below writes
                            // into the freshly reset cache.
                            database = DataHub.getDataHub(context).resetCacheDatabase().writableDatabase
                        }

                    }
                }
                // Take each result and do whatever we have to
                for (building in buildings) {
                    // Results are handled in response order. Campaigns see the Guide id only if
                    // the TagInfo result came earlier, and results of unknown type are just
                    // logged.
                    when (building) {
                        is UnifiedBackendRequest.LoginFunction.Result -> applyUserToken(building)
                        is UnifiedBackendRequest.TagInfoFunction.Result -> guideID = building.tag.guideID
                        is UnifiedBackendRequest.GuideInfoFunction.Result -> storeGuideInfo(building)
                        is UnifiedBackendRequest.GuideContentFunction.Result -> importGuideSql(
                            building
                        )
                        is UnifiedBackendRequest.GuideMapFileFunction.Result -> processMapData(
                            building
                        )
                        is UnifiedBackendRequest.GuideMapStyleFunction.Result -> processMapStyle(
                            building
                        )
                        is UnifiedBackendRequest.CampaignsFunction.Result -> cacheCampaigns(building, guideID)
                        else -> Timber.w(
                            "Unexpected backend response %s",
                            building?.javaClass
                        )
                    }
                }
            } catch (e: Exception) {
                Timber.e(e, "Failed to import Guide '%s' completely", guideID)
                // After any failure no metadata is written, so the Guide is not marked as freshly
                // cached.
                observer.tryOnError(e)
                return
            }
            // Without a TagInfo result nothing is stored or emitted.
            if (guideID == null) return
            try {
                // Metadata is written only after every import succeeded, then caches are rebuilt,
                // and only then is the Guide id emitted.
                storeGuideMetadata(guideID)
                runCacheMaintenance(guideID)
                observer.onNext(guideID)
            } catch (e: Exception) {
                Timber.e(e, "Failed to import Guide '%s' completely", guideID)
                observer.tryOnError(e)
            }
        }

        /**
         * Stores the received map files and registers them in the cache
         */
        @VisibleForTesting
        @Throws(FileSystemException::class)
        fun processMapData(maps: UnifiedBackendRequest.GuideMapFileFunction.Result) {
            // Writes each floor's map to its cache file and records floor, floor name and file
            // path in the map table, replacing an existing row for the same key.
            Tables.Guide.Map.create(database)
            maps.forEach {
                CacheUtils.getMapFile(context, it.guideID.toLong(), it.floor)
                    .also { file -> CacheUtils.storeInFS(file, it.map) }
                    .let { file ->
                        val values = ContentValues()
                        values.put("guide_id", it.guideID)
                        values.put("floor", it.floor)
                        values.put("floor_name", it.floorName)
                        values.put("path", file.absolutePath)
                        database.insertWithOnConflict(
                            Tables.Guide.Map.tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE
                        )
                    }
            }
        }

        /**
         * Stores the received map style
         */
        @VisibleForTesting
        @Throws(IOException::class)
        fun processMapStyle(data: UnifiedBackendRequest.GuideMapStyleFunction.Result) {
            // Overwrites the Guide's map CSS file. The style text is written in chunks of 32 *
            // 1024 = 32768 characters, each encoded with Kotlin's default UTF-8, and `use` closes
            // the stream chain when done.
            CacheUtils.getMapCSSFile(context, data.guideID.toLong()).let {
                DataOutputStream(BufferedOutputStream(FileOutputStream(it))).use { out ->
                    Splitter
                        .fixedLength(32 * 1024)
                        .split(data.mapCSS.style)
                        .forEach { text ->
                            out.write(text.toByteArray())
                        }
                }
            }
        }

        companion object {
            /**
             * Shared by every GuideDownloader instance, keyed by tag identifier.
             */
            val semaphore: Multimap<String, ObservableEmitter<Int>> = ArrayListMultimap.create()
        }
    }

    /**
     * Processes a scanned Tag according to its type
     *
     * @param observer called with the Guide belonging to the Tag
     */
    @Keep
    @InternalSerializationApi
    fun processTagID(
        activity: Activity, observer: Observer<Frontend.Guide>,
        tagID: String
    ) {
        // TagType.get may yield several types for one tag, and each one is handled in turn, so the
        // observer can be called more than once.
        for (type in TagType.get(tagID)) {
            Timber.i("Processing '%s' as %s", tagID, type)
            when (type) {
                is TagType.Standard -> loadGuideContent(observer, tagID)
                is TagType.Pin -> processPintag(activity, type.pinKey, observer)
                is TagType.Parking -> {
                    // Parking tags load their destination in addition to the Guide.
                    processParking(type.tagID)
                    loadGuideContent(observer, type.tagID)
                }
                is TagType.Authentication -> processAuthentication(observer, type)
                else -> {
                    // Unsupported tags produce an error event for listeners and an error for the
                    // observer.
                    eventObserver.onNext(Event(Event.Key.ERROR_INVALID_TAG, Frontend.TagWrapper(tagID)))
                    observer.onError(IllegalArgumentException("Not a supported Tag '$tagID'"))
                }
            }
        }
    }

    /**
     * Processes Tags used for authentication purposes
     */
    private fun processAuthentication(observer: Observer<Frontend.Guide>, type: TagType.Authentication) {
        // A blank key produces only a TAG_PROCESSED event; the observer gets no Guide.
        if(type.key.isBlank()){
            eventObserver.onNext(Event(Event.Key.TAG_PROCESSED))
        }else loadGuideContent(observer, type.tagID)
    }

    /**
     * Loads the destination described by the Tag; once it is processed, the eventObserver receives its location
     */
    private fun processParking(tagID: String) =
        DestinationsListProvider(context).loadDestination(
            object : Observer<Frontend.Destination> {
                override fun onComplete() {} //Ignore

                override fun onSubscribe(d: Disposable) {} //Ignore

                // Passes the destination's location to listeners with the TAG_PROCESSED event.
                override fun onNext(destination: Frontend.Destination) {
                    eventObserver.onNext(Event(Event.Key.TAG_PROCESSED, destination.location))
                }

                override fun onError(e: Throwable) {
                    // A failed lookup still sends TAG_PROCESSED, only without a location, so
                    // listeners always get the event.
                    eventObserver.onNext(Event(Event.Key.TAG_PROCESSED))
                }
            },
            tagID
        )

    /**
     * Processes a pintag: the observer gets the Guide the shared location lies in
     */
    @InternalSerializationApi
    private fun processPintag(activity: Activity, pintag: String, observer: Observer<Frontend.Guide>) {
        // Resolves the shared location once; the response observer receives both the Guide
        // observer and this provider.
        ShareProvider
            .getInstance(ShareProvider.CreationParameter(activity))
            .resolveSharedLocationOnce(PintagResponseObserver(observer, this), pintag)
    }

    /**
     * Checks outdated Guides for updates and refreshes their computed caches.
     */
    @ExperimentalTime
    internal class CacheMaintainer(
        context: Context
    ) : CacheMaintenanceEngine.CacheMaintainer(context, "Guide") {
        init {
            // Makes sure the Guide list table exists before any maintenance runs.
            Tables.Guide.List.create(database)
        }

        override fun subscribeActual(emitter: CompletableEmitter) {
            // Both the tag details table and the metadata table are needed for the lookup. Without
            // them there is nothing to maintain.
            if (!Databases(database).areTablesPresent(
                *arrayOf(Tables.Tag.Details.tableName, Tables.Guide.Metadata.tableName))
            ) {
                emitter.onComplete()
                return
            }
            // Linked sets keep the insertion order and drop duplicate ids.
            val observables = LinkedHashSet<Completable>()
            val guideIDs = LinkedHashSet<Int>()
            Tables.Guide.Metadata.let { entry ->
                val timeout = TimeOut.GUIDE
                // A Guide is outdated when its update_time is older than the best-after date or
                // was never set.
                val cursor = Databases(database).query(
                    table = entry.tableName, columns = arrayOf("building_id"),
                    selection = "update_time < @timeout OR update_time IS NULL",
                    selectionArgs = arrayOf(timeout.getBestAfterDate().toString())
                )
                cursor.use {
                    Timber.v("Found %d outdated Guide(s), checking for updates", it.count)
                    val c = Cursors(it)
                    while (it.moveToNext()) {
                        val id = c.getInt("building_id")
                        // Looks up the Guide's root tag (the tag with no parent). Guides without
                        // one are skipped; otherwise a download for that tag is queued as a
                        // Completable and the Guide id is recorded.
                        Databases(database).singleStringValue(
                            Tables.Tag.Details.tableName,
                            "id",
                            "parent_id IS NULL AND building_id = @gid",
                            id.toString()
                        )
                            ?.let { tagID -> GuideDownloader(context, tagID, database) }
                            ?.let { Observable.create(it) }
                            ?.let(Completable::fromObservable)
                            ?.let(observables::add)
                            ?.also { guideIDs.add(id) }
                    }
                }
                // Update computed caches for all outdated guides
                guideIDs.forEach {
                    // Region caches of every outdated Guide are recomputed as part of the same
                    // merged work.
                    observables.add(
                    RegionProvider(context).updateRegions(guideID = it, database = database))
                }
                // Add a beacon caching only once
                val beacons = Completable.create(BeaconProvider.CacheMaintainer(context, database))
                // A single beacon maintainer covers all Guides.
                observables.add(beacons)
            }
            // Merge subscribes to all queued work at once and completes when every part completes.
            // The first error ends it and disposes the rest, and the maintainer itself receives
            // the outcome.
            Completable.merge(observables).subscribe(this)
        }
    }
}
