/*
 * Resolves images for guides, rooms, tags, categories, quick-search entries, routes and campaigns
 * as Frontend.ImageResource values by chaining RxJava sources: a lookup in the local Images table,
 * a backend download, then fallback sources. For each image type, getImageObservable picks one
 * ImageCacheProvider (a SQL query over Images joined to a mapping table), one ImageBackendProvider
 * (a direct OkHttp download, or a unified backend call that first yields the URL) and optional
 * fallbacks. loadImage lets concurrent callers with the same key share one such pipeline.
 * CachingDownloader stores each download as an Images row plus a mapping row in one transaction,
 * or writes an ERROR placeholder that later cache queries skip. CacheMaintainer refreshes outdated
 * rows and deletes image files that have no row.
 */
package com.dratetro.app.android.dratetro.core

import android.content.ContentValues
import android.content.Context
import android.content.res.AssetManager
import android.os.Looper
import android.text.TextUtils
import android.util.Base64
import androidx.annotation.Keep
import androidx.annotation.VisibleForTesting
import com.dratetro.app.android.dratetro.base.data.Backend
import com.dratetro.app.android.dratetro.base.data.BackendFunctionParameters
import com.dratetro.app.android.dratetro.base.data.BackendFunctionResult
import com.dratetro.app.android.dratetro.base.data.CampaignDetails
import com.dratetro.app.android.dratetro.base.data.Frontend
import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.app.android.dratetro.base.simplification.Cursors
import com.dratetro.app.android.dratetro.base.simplification.Databases
import com.dratetro.app.android.dratetro.base.simplification.Instants
import com.dratetro.app.android.dratetro.base.simplification.TimeOut
import com.dratetro.app.android.dratetro.core.cache.CacheMaintenanceEngine
import com.dratetro.app.android.dratetro.core.cache.CacheUtils
import com.dratetro.app.android.dratetro.core.cache.DataHub
import com.dratetro.app.android.dratetro.core.networking.ImageDownloadCallback
import com.dratetro.app.android.dratetro.core.networking.UnifiedBackendRequest
import com.google.common.collect.HashMultimap
import com.google.common.collect.Multimap
import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.CompletableOnSubscribe
import io.reactivex.Maybe
import io.reactivex.MaybeEmitter
import io.reactivex.MaybeOnSubscribe
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Observer
import io.reactivex.Scheduler
import io.reactivex.disposables.Disposable
import io.reactivex.observers.TestObserver
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.Subject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.KeyManagementException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.io.copyTo
import kotlin.io.walkTopDown
import kotlin.text.trimIndent
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SQLiteException
import okhttp3.Call
import okhttp3.Request
import okhttp3.Response
import org.threeten.bp.Clock
import org.threeten.bp.Instant
import retrofit2.Callback
import retrofit2.HttpException
import timber.log.Timber
import kotlin.time.ExperimentalTime

/**
 * Allows loading images from the local cache, the app assets and via backend.
 *
 * @param context Any Android [Context] object, just the necessary resource provider.
 */
@Keep
internal class ImageProvider(private val context: Context) {

    /**
     * Lives in the companion, so it is shared by every ImageProvider instance; a key is present
     * only from the moment the first loadImage call builds its pipeline until that pipeline's
     * first event, error or completion removes it.
     */
    companion object {
        /** Observers waiting for an image, keyed by image type, guide and parameter. */
        val downloadSemaphore: MutableMap<Triple<Tables.Images.Type, Int, Any>, MutableList<Observer<Frontend.ImageResource>>> =
            mutableMapOf()
    }

    /**
     * Download an image asynchronous on the IO scheduler, and push the result to the supplied
     * [observer].
     */
    fun loadImage(
        observer: Observer<Frontend.ImageResource>,
        type: Tables.Images.Type,
        guideID: Int,
        parameter: Any,
        database: SQLiteDatabase = DataHub.getDataHub(context).cacheDatabase.writableDatabase
    ) {
        // Passes Schedulers.io() so the pipeline runs off the main thread; the providers'
        // subscribe methods require a thread other than the main one.
        loadImage(observer, type, guideID, parameter, database, Schedulers.io())
    }

    /**
     * Download an image asynchronous, and push the result to the supplied [observer].
     *
     * @param observer Every provided [Observer] object will receive any successfully downloaded
     * [Frontend.ImageResource] object.
     * @param type This is the property that determines which image is actually requested.
     * @param guideID The unique identifier to precisely identify the image to download.
     * @param parameter Any additional parameter, needed to narrow down which image to download.
     * @param database Any open database connection.
     * @param scheduler Any [Scheduler], execution is moved to a appropriate thread.
     *
     * @throws NotImplementedError If [type] is not implemented.
     * @throws IllegalArgumentException If the runtime-type of [parameter] is wrong.
     */
    fun loadImage(
        observer: Observer<Frontend.ImageResource>,
        type: Tables.Images.Type,
        guideID: Int,
        parameter: Any,
        database: SQLiteDatabase = DataHub.getDataHub(context).cacheDatabase.writableDatabase,
        scheduler: Scheduler = Schedulers.io()
    ) {
        Timber.i("Loading $type image with $parameter for Guide $guideID")
        // Calls share a pipeline only when type, guideID and parameter are all equal under
        // equals(), so a parameter class without value equality never matches another caller's
        // key.
        val key = Triple(type, guideID, parameter)
        val hasProcess = downloadSemaphore.containsKey(key = key)
        // For a later caller the key is present and the observer joins the waiting list; for the
        // first caller the lookup yields null and nothing is added, because that observer is
        // subscribed directly further down.
        downloadSemaphore[key]?.add(observer)

        // Only the first caller for a key builds and subscribes the pipeline. While the key is
        // present, later callers are only added to its waiting list, which leaves the map at the
        // first event and also gets the end.
        if (!hasProcess) {
            // Built before the key is registered, so when getImageObservable throws
            // (NotImplementedError for an unsupported type, IllegalArgumentException for a wrong
            // parameter class) no key is left behind and the exception reaches the caller.
            val images = getImageObservable(
                type = type,
                guideID = guideID,
                parameter = parameter,
                db = database
            )
            downloadSemaphore[key] = mutableListOf()
            var waiting: List<Observer<Frontend.ImageResource>>? = null
            // On the first event, waiting() removes the key and remembers the removed list, so
            // every later event goes to the same observers and a new call for the key starts its
            // own pipeline. Example: A starts, B joins, the first onNext removes [B] and delivers
            // to B; C, arriving afterwards, builds a fresh pipeline.
            fun waiting() = waiting ?: downloadSemaphore.remove(key).orEmpty().also { waiting = it }
            // The doOn* hooks run before the event reaches the first caller's observer, so waiting
            // callers receive each image slightly earlier than the caller that started the
            // download.
            images.subscribeOn(scheduler).observeOn(scheduler).doOnNext { resource ->
                waiting().forEach { it.onNext(resource) }
            }.doOnComplete {
                waiting().forEach { it.onComplete() }
            }.doOnError {
                waiting().forEach { it1 -> it1.onError(it) }
            }.subscribe(observer)
        }
    }

    /**
     * Resolves an [Observable], that will attempt to trigger an asynchronous image download.
     *
     * **The returned observable might be empty, in this case [Observer.onComplete] is called
     * immediately!**
     *
     * @param type This is the property that determines which image is actually requested.
     * @param guideID The unique identifier to precisely identify the image to download.
     * @param parameter Any additional parameter, needed to narrow down which image to download.
     * @param db The current writable database.
     * @param updateObserver This [Observer] will be quasi-employed for keeping the download
     * subscription alive, even after the primary observable returns a result. Any additional
     * [Frontend.ImageResource] object may be emitted by the backend after a successful download.
     *
     * @return This returned observable is **not** yet subscribed to and will try to assemble the
     * requested image according to the provided parameters, if and only if subscribed to!
     *
     * @throws NotImplementedError If [type] is not implemented.
     * @throws IllegalArgumentException If [type] does not match [parameter].
     */
    @Suppress("UNCHECKED_CAST")
    fun getImageObservable(
        type: Tables.Images.Type,
        guideID: Int,
        parameter: Any,
        db: SQLiteDatabase = DataHub.getDataHub(context).cacheDatabase.writableDatabase,
        updateObserver: Observer<Frontend.ImageResource> = TestObserver()
    ): Observable<Frontend.ImageResource> {
        Timber.d("Loading %s image for %s (Guide '%d')", type, parameter, guideID)
        // The providers take a () -> SQLiteDatabase, so the connection passed in is wrapped in a
        // lambda that each provider calls only when it is subscribed.
        val database = { db }

        // These are fallback sources, tried in list order after the primary cache lookup and the
        // backend both end empty. The Boolean in each pair is read only for the primary cache hit,
        // where true means the cached row is outdated.
        val imageCacheProviders = mutableListOf<Maybe<Pair<Frontend.ImageResource, Boolean>>>()
        val imageCacheProvider: Maybe<Pair<Frontend.ImageResource, Boolean>>
        val imageBackendProvider: Observable<Frontend.ImageResource>

        // Each branch checks the runtime class of parameter with require, which throws
        // IllegalArgumentException, and assigns exactly one cache provider and one backend
        // provider; the else branch throws NotImplementedError.
        when (type) {
            Tables.Images.Type.ROOM -> {
                require(parameter is Frontend.RoomImageTypeWrapper) {
                    "Parameter of wrong type, should be 'Frontend.RoomImageTypeWrapper' but was '${parameter::class.java.simpleName}'"
                }
                imageCacheProvider = Maybe.create(
                    ImageCacheProvider.Room(
                        database = database,
                        type = type,
                        tagID = parameter.tag
                    )
                )

                // The room_id for the tag is queried now, while the observable is assembled, not
                // on subscribe; without a Room.Tag row there is no room to request and the backend
                // step is an empty Observable.
                imageBackendProvider = Databases(db).singleIntValue(
                    Tables.Room.Tag.tableName,
                    "room_id",
                    "tag_id = @tid",
                    parameter.tag
                )?.let { result ->
                    Observable.create(
                        ImageBackendProvider.Room(
                            context = context,
                            database = database,
                            type = type,
                            guideID = guideID,
                            roomID = result
                        )
                    )
                } ?: Observable.empty()

                // With fallbackToDefaultImage set, a room with neither a cached nor a downloadable
                // image shows the guide's square image instead.
                if (type == Tables.Images.Type.ROOM && parameter.fallbackToDefaultImage) {
                    imageCacheProviders.add(
                        Maybe.create(
                            ImageCacheProvider.Guide(
                                database = database,
                                type = Tables.Images.Type.GUIDE_SQUARE,
                                guideID = guideID
                            )
                        )
                    )
                }
            }
            Tables.Images.Type.PANORAMA,
            Tables.Images.Type.PANORAMA_THUMB -> {
                // Panorama images are keyed by the tag ID string alone and resolved to a room in
                // the same way as ROOM, but without a guide fallback.
                require(parameter is String) {
                    "Parameter of wrong type, should be 'String' but was '${parameter::class.java.simpleName}'"
                }
                imageCacheProvider = Maybe.create(
                    ImageCacheProvider.Room(
                        database = database,
                        type = type,
                        tagID = parameter
                    )
                )

                imageBackendProvider = Databases(db).singleIntValue(
                    Tables.Room.Tag.tableName,
                    "room_id",
                    "tag_id = @tid",
                    parameter
                )?.let { result ->
                    Observable.create(
                        ImageBackendProvider.Room(
                            context = context,
                            database = database,
                            type = type,
                            guideID = guideID,
                            roomID = result
                        )
                    )
                } ?: Observable.empty()
            }
            Tables.Images.Type.GUIDE_PORTRAIT,
            Tables.Images.Type.GUIDE_LANDSCAPE,
            Tables.Images.Type.GUIDE_SQUARE -> {
                // For guide images the parameter is itself the guide ID used for the cache query
                // and the download; the guideID argument only appears in the log line above.
                require(parameter is Int) {
                    "Parameter of wrong type, should be 'Int' but was '${parameter::class.java.simpleName}'"
                }
                imageCacheProvider = Maybe.create(
                    ImageCacheProvider.Guide(
                        database = database,
                        type = type,
                        guideID = parameter
                    )
                )

                imageBackendProvider = Observable.create(
                    ImageBackendProvider.Guide(
                        database = database,
                        context = context,
                        guideID = parameter,
                        type = type
                    )
                )
            }
            Tables.Images.Type.CATEGORY -> {
                // CATEGORY images fall back, in order, to a bundled asset icon for a few
                // well-known keys and then to the guide's square image.
                require(parameter is String) {
                    "Parameter of wrong type, should be 'String' but was '${parameter::class.java.simpleName}'"
                }
                imageCacheProvider = Maybe.create(
                    ImageCacheProvider.Category(
                        database = database,
                        type = type,
                        guideID = guideID,
                        categoryKey = parameter
                    )
                )

                imageBackendProvider = Observable.create(
                    ImageBackendProvider.Category(
                        database = database,
                        context = context,
                        guideID = guideID,
                        type = type,
                        categoryKey = parameter
                    )
                )

                // Asset icons carry no update time from the database, so they are paired with
                // false and never count as outdated.
                imageCacheProviders.add(
                    Maybe.create(
                        ImageAssetProvider.Category(
                            context = context,
                            type = type,
                            categoryKey = parameter
                        )
                    ).map { it to false }
                )
                imageCacheProviders.add(
                    Maybe.create(
                        ImageCacheProvider.Guide(
                            database = database,
                            type = Tables.Images.Type.GUIDE_SQUARE,
                            guideID = guideID
                        )
                    )
                )
            }
            Tables.Images.Type.QUICK_SEARCH -> {
                // A quick-search entry has no fallback, so without a cached or downloadable image
                // the result is an empty observable.
                require(parameter is Frontend.QuickSearchWrapper) {
                    "Parameter of wrong type, should be 'Frontend.QuickSearchWrapper' but was '${parameter::class.java.simpleName}'"
                }

                imageCacheProvider = Maybe.create(
                    ImageCacheProvider.QuickSearch(
                        database = database,
                        type = type,
                        guideID = guideID,
                        fileName = parameter.fileName,
                        fileExtension = parameter.fileExtension
                    )
                )

                imageBackendProvider = Observable.create(
                    ImageBackendProvider.QuickSearch(
                        context = context,
                        database = database,
                        guideID = guideID,
                        type = type,
                        filename = parameter.fileName,
                        extension = parameter.fileExtension
                    )
                )
            }
            Tables.Images.Type.TAG -> {
                require(parameter is Frontend.TagImageTypeWrapper) {
                    "Parameter of wrong type, should be 'Frontend.TagImageTypeWrapper' but was '${parameter::class.java.simpleName}'"
                }
                // A tag without its own cached image falls back to the cached image of its room,
                // queried as a ROOM image with the same tag ID.
                imageCacheProvider = Maybe.create(
                    ImageCacheProvider.Tag(
                        database = database,
                        type = type,
                        tagID = parameter.tag
                    )
                ).switchIfEmpty(
                    Maybe.create(
                        ImageCacheProvider.Room(
                            database = database,
                            type = Tables.Images.Type.ROOM,
                            tagID = parameter.tag
                        )
                    )
                )

                imageBackendProvider = Observable.create(
                    ImageBackendProvider.Tag(
                        database = database,
                        context = context,
                        guideID = guideID,
                        type = type,
                        tagID = parameter.tag,
                        categoryFallback = parameter.categoryFallback
                    )
                )

                // The category fallback runs only when the wrapper asks for it; that provider
                // first resolves the tag's category handle and completes empty if there is none.
                if (parameter.categoryFallback) {
                    imageCacheProviders.add(
                        Maybe.create(
                            ImageCacheProvider.Category(
                                database = database,
                                type = Tables.Images.Type.TAG,
                                guideID = guideID,
                                categoryKey = parameter.tag
                            )
                        )
                    )
                }

                // The last fallback is a full recursive pipeline for the guide's square image,
                // including its own backend download; firstElement keeps at most one image and the
                // pair is marked as not outdated.
                val fallback = getImageObservable(
                    type = Tables.Images.Type.GUIDE_SQUARE,
                    guideID = guideID,
                    parameter = guideID,
                    db = db
                ).firstElement().map { it to false }

                imageCacheProviders.add(fallback)
            }
            Tables.Images.Type.MULTI_ROUTE -> {
                // For MULTI_ROUTE the parameter is the route ID; the guide's square image is the
                // fallback.
                require(parameter is Int) {
                    "Parameter of wrong type, should be 'Int' but was '${parameter::class.java.simpleName}'"
                }

                imageCacheProvider = Maybe.create(
                    ImageCacheProvider.MultiDestinationRoute(
                        database = database,
                        type = type,
                        guideID = guideID,
                        routeID = parameter
                    )
                )

                imageBackendProvider = Observable.create(
                    ImageBackendProvider.MultiDestination(
                        context = context,
                        database = database,
                        guideID = guideID,
                        type = type,
                        routeID = parameter
                    )
                )

                imageCacheProviders.add(
                    Maybe.create(
                        ImageCacheProvider.Guide(
                            database = database,
                            type = Tables.Images.Type.GUIDE_SQUARE,
                            guideID = guideID
                        )
                    )
                )
            }
            Tables.Images.Type.CAMPAIGN,
            Tables.Images.Type.CAMPAIGN_PANORAMA -> {
                val isCampaignImageType = parameter is Frontend.CampaignImageTypeWrapper
                // A wrapper with a non-null id becomes (CAMPAIGN_PANORAMA, id); any other
                // parameter is taken as the Int campaign ID with the requested type. Example: type
                // CAMPAIGN and parameter 5 gives (CAMPAIGN, 5).
                val (realType, realParameter) =
                    (parameter as? Frontend.CampaignImageTypeWrapper)?.id?.let { id ->
                        Tables.Images.Type.CAMPAIGN_PANORAMA to id
                    } ?: type to parameter as Int

                // The panorama type is only used when the wrapper also sets panorama. Example: a
                // wrapper with id 7 and panorama true gives CAMPAIGN_PANORAMA with campaign 7;
                // with panorama false it gives the requested type with campaign 7.
                val correctType =
                    isCampaignImageType &&
                            (parameter as Frontend.CampaignImageTypeWrapper).panorama

                // Cache lookup and download use the same resolved type, so an image stored as
                // CAMPAIGN_PANORAMA is later found under that type.
                imageCacheProvider = Maybe.create(
                    ImageCacheProvider.Campaign(
                        database = database,
                        type = realType.takeIf { correctType } ?: type,
                        guideID = guideID,
                        campaignID = realParameter
                    )
                )

                imageBackendProvider = Observable.create(
                    ImageBackendProvider.Campaign(
                        database = database,
                        context = context,
                        guideID = guideID,
                        type = realType.takeIf { correctType } ?: type,
                        campaignID = realParameter
                    )
                )

                // Campaigns fall back to the guide's landscape image rather than the square one.
                imageCacheProviders.add(
                    Maybe.create(
                        ImageCacheProvider.Guide(
                            database = database,
                            type = Tables.Images.Type.GUIDE_LANDSCAPE,
                            guideID = guideID
                        )
                    )
                )
            }
            else -> TODO("Loading image for $type not yet implemented!")
        }

        // Holds the subscription of the primary cache lookup, which is later handed to
        // updateObserver as its own subscription.
        var disposable: Disposable? = null

        // True once updateObserver has been given onSubscribe by this pipeline; only then does it
        // also get onComplete when the pipeline ends.
        var manuallySubscribed = false

        // The primary cache lookup comes first. Its disposable is kept so updateObserver can be
        // given it later. A cache error is turned into completion and so counts as a miss. A row
        // whose remote (origin) is null or empty also counts as a miss, which sends the request to
        // the backend.
        var observable = imageCacheProvider.doOnSubscribe {
            disposable = it
        }.onErrorComplete().filter {
            !it.first.remote.isNullOrEmpty()
        }.doOnSuccess {
            // An outdated hit is still emitted, and a separate backend download is started whose
            // images go to updateObserver; errors in that download end it silently. A hit that is
            // not outdated starts no download.
            if (it.second) {
                imageBackendProvider.onErrorResumeNext(Observable.empty()).subscribe(updateObserver)
            } else {
                disposable?.let {
                    updateObserver.onSubscribe(it)
                    manuallySubscribed = true
                }
            }
        }.switchIfEmpty(imageBackendProvider.doOnSubscribe {
            disposable?.let {
                updateObserver.onSubscribe(it)
                manuallySubscribed = true
            }
        }.timeout(30L, TimeUnit.SECONDS).doOnError {
            Timber.w(
                "Failed to download %s image (%s) due to %s",
                type, parameter, it.message
            )
        }.onErrorResumeNext(Observable.empty()).firstElement().map {
            it to false
        })

        for (imageCacheProvider in imageCacheProviders)
            // Each fallback is subscribed only if everything before it ended empty. Example for
            // CATEGORY: cache, then backend, then asset icon, then the guide's square image.
            observable = observable.switchIfEmpty(imageCacheProvider)

        // Any error left in the chain becomes an empty completion. The chain is subscribed and
        // observed on Schedulers.io() whatever scheduler the caller chooses later.
        return observable.map {
            it.first
        }.toObservable().onErrorResumeNext(Observable.empty<Frontend.ImageResource>()).doOnComplete {
            if (manuallySubscribed) {
                updateObserver.onComplete()
            }
        }.subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
    }

    /**
     * A [MaybeOnSubscribe] that is responsible for querying general image resources from the apps
     * assets.
     *
     * @param context Any Android [Context] object, just the necessary resource provider.
     * @param type This is the property that determines which image is actually requested.
     * @param assetDirectory This [String] must be the name of the base asset directory that holds
     * all relevant images.
     */
    internal abstract class ImageAssetProvider(
        private val context: Context,
        protected val type: Tables.Images.Type,
        private val assetDirectory: String
    ) :
        MaybeOnSubscribe<Frontend.ImageResource> {

        /**
         * Gets the file name for this image. The name must be the sole representation of the actual
         * file name of the asset.
         *
         * @return The file name or null, in which case this asset is unavailable.
         *
         * @see [validTypes]
         */
        protected abstract val assetFileName: String?

        /**
         * Assets are composed according to their respective types to keep things readable. This
         * returns a [List] of all valid [Tables.Images.Type] constants, that should be taken into
         * account by implementing classes.
         */
        protected abstract val validTypes: List<Tables.Images.Type>

        /**
         * Copies the bundled file into the CUSTOMS directory that CacheUtils returns for guide ID
         * 0, under the category-image file name, and emits its absolute path; updateInstant is the
         * time of this call.
         */
        @Throws(IOException::class)
        override fun subscribe(observer: MaybeEmitter<Frontend.ImageResource>) {
            // A failed require throws IllegalArgumentException; Maybe.create catches exceptions
            // thrown from subscribe and signals them as onError. The same holds for the other
            // providers built with create.
            require(Looper.getMainLooper().thread != Thread.currentThread())
            require(validTypes.contains(type)) {
                "Wrong image type ($type)."
            }
            Timber.v("Querying assets for %s image.", type)

            // With no mapped file name the block is skipped, and the completion below makes this
            // source empty.
            assetFileName?.let { file ->
                val directory = CacheUtils.getCacheDirectories(0L, context)[DataHub.DirectoryName.CUSTOMS]
                val target = File(directory, CacheUtils.getCategoryImageFileName(file))

                // AssetManager.open throws an IOException for an asset path that does not exist,
                // which ends the Maybe with an error.
                context.assets.copyAsset("img/$assetDirectory/$file", target)
                if (target.exists()) {
                    observer.onSuccess(
                        Frontend.ImageResource(uri = target.absolutePath, updateInstant = Instant.now())
                    )
                } else {
                    observer.onComplete()
                }
            }
            // Runs in every case. After onSuccess or onComplete above, the emitter is already
            // finished and this call has no effect.
            observer.onComplete()
        }

        /**
         * This functions tries to perform a copy-operation from inside the apps assets directory to
         * [destination].
         *
         * @param source This is the name of the asset supposed to be copied.
         * @param destination This must be the target path for the copied file. If the file already
         * exists, nothing is copied, but no error is thrown.
         */
        private fun AssetManager.copyAsset(source: String, destination: File) {
            // An existing destination is never overwritten, even when the asset's content differs
            // from the copy on disk.
            if (destination.exists()) return

            // use closes the input and output streams even when copying throws.
            open(source).use { i ->
                FileOutputStream(destination).use { o -> i.copyTo(o) }
            }
        }

        @VisibleForTesting
        internal class Category(
            context: Context,
            type: Tables.Images.Type,
            categoryKey: String
        ) : ImageAssetProvider(context = context, type = type, assetDirectory = "category") {

            override val validTypes: List<Tables.Images.Type> =
                listOf(Tables.Images.Type.CATEGORY)

            /**
             * Only these four keys map to a bundled SVG; any other key gives null, so the asset
             * lookup completes empty.
             */
            override val assetFileName: String? = when (categoryKey) {
                "#service" -> "service.svg"
                "#sanitary" -> "sanitary.svg"
                "#exit" -> "exit.svg"
                "#beverages" -> "beverages.svg"
                else -> null
            }
        }
    }

    /**
     * Runs one SELECT over Images joined to a subclass's mapping table, with subclass WHERE text
     * and arguments, and emits the first row as a resource paired with its outdated flag.
     */
    @VisibleForTesting
    /**
     * A [MaybeOnSubscribe] that is responsible for querying existing image resources from a cache
     * database.
     *
     * @param db Provides any valid, readable database object, that will be queried
     * @param type This is the property that determines which image is actually requested.
     */
    internal abstract class ImageCacheProvider(
        private val db: () -> SQLiteDatabase,
        protected val type: Tables.Images.Type
    ) : MaybeOnSubscribe<Pair<Frontend.ImageResource, Boolean>> {

        /**
         * Resolved on first use inside subscribe, so the connection is obtained on the subscribing
         * thread rather than when the provider is built.
         */
        protected val database by lazy { db() }

        /** Configure which image [Tables.Images.Type] this provider handles. */
        protected abstract val validTypes: List<Tables.Images.Type>
        /** Configure additional tables this query depends on. */
        protected val requiredTables: MutableList<Tables.Creatable> = mutableListOf(Tables.Images)
        /** Setup additional INNER JOIN statements for this query. */
        protected open val join: String = ""
        /** Setup a WHERE condition, that will be applied to the query. */
        protected open val where: String = "WHERE type = @type"
        /** This is where you specify the values that will be used for the WHERE condition. */
            protected val selectionArguments: MutableList<String> = mutableListOf<String>().apply {
                // The type name is always the first argument because @type comes first in every
                // WHERE clause. SQLite numbers named parameters by first appearance, and the array
                // is bound by position, so subclasses must append the rest in the same order as
                // their parameters. Base-class initialisers run before subclass init blocks, which
                // keeps this entry first.
                add(type.name)
        }

        /** Replaces the first occurrence of [value] with [newValue]. */
        protected fun <T> MutableList<T>.replaceFirst(value: T, newValue: T) {
            // remove(element) drops the first equal element, which is the one at index i, and the
            // new value is inserted at that index; when the value is absent, indexOf gives -1 and
            // the list stays as it is. Example: [TAG, "3"] with TAG replaced by CATEGORY becomes
            // [CATEGORY, "3"].
            indexOf(value)
                .takeIf { i ->
                    i >= 0 && i < size
                }?.let { i ->
                    remove(element = value)
                    add(index = i, element = newValue)
                }
        }

        /**
         * Emits at most one row. The Boolean is TimeOut.IMAGE.hasPassed on the row's updated
         * column, which getImageObservable uses to decide whether to start a background refresh.
         */
        override fun subscribe(observer: MaybeEmitter<Pair<Frontend.ImageResource, Boolean>>) {
            require(Looper.getMainLooper().thread != Thread.currentThread())
            require(validTypes.contains(type)) {
                "Wrong image type ($type)."
            }
            Timber.v("Querying local cache for %s image.", type)

            try {
                val databases = Databases(database)
                // create is called on Images and on every table that a subclass added before the
                // query runs, because the joins need those tables.
                requiredTables.forEach { it.create(database) }
                // LIMIT 1 without ORDER BY means that when several rows match, which one is
                // returned is not defined. Example for Guide: the arguments [type, guideID] are
                // bound to @type and @gid.
                databases.rawQuery(
                    """ 
                        SELECT DISTINCT 
                           path,
                           origin,
                           updated,
                           type
                        FROM ${Tables.Images.tableName} AS i 
                        $join
                        $where
                        LIMIT 1
                    """,
                    selectionArguments.toTypedArray()
                ).use { cursor ->
                    with(Cursors(cursor)) {
                        // An empty cursor emits nothing, and the completion below reports a miss.
                        // The updated column is read twice: parsed for updateInstant, and read via
                        // tryInstant for the outdated check.
                        if (cursor.moveToFirst()) {
                            observer.onSuccess(
                                Frontend.ImageResource(
                                    uri = tryString("path"),
                                    updateInstant = Instants.parse(getString("updated")),
                                    remote = tryString("origin"),
                                ) to TimeOut.IMAGE.hasPassed(tryInstant("updated"))
                            )
                        }
                    }

                }
                // Ignored by the emitter after onSuccess; after an empty cursor it completes the
                // Maybe without a value.
                observer.onComplete()
            } catch (ex: Exception) {
                Timber.e(ex, "Error while querying local cache for $type images.")
                // tryOnError returns false instead of passing the error to the global RxJava
                // handler when the emitter is already finished or disposed.
                observer.tryOnError(ex)
            }
        }

        /**
         * Finds a guide's square, portrait or landscape image through the Guide.Image mapping
         * table.
         */
        internal class Guide(
            database: () -> SQLiteDatabase,
            type: Tables.Images.Type,
            guideID: Int
        ) : ImageCacheProvider(db = database, type = type) {

            override val validTypes: List<Tables.Images.Type> = listOf(
                Tables.Images.Type.GUIDE_SQUARE,
                Tables.Images.Type.GUIDE_PORTRAIT,
                Tables.Images.Type.GUIDE_LANDSCAPE
            )

            override val join: String = "INNER JOIN ${
                Tables.Guide.Image.tableName
            } AS ghi ON (ghi.image_id = i.id)"

            override val where: String = super.where + " AND ghi.guide_id = @gid"

            init {
                requiredTables.add(Tables.Guide.Image)
                // The arguments become [type, guideID], matching @type and then @gid.
                with(receiver = selectionArguments) {
                    add(element = guideID.toString())
                }
            }
        }

        /**
         * Finds a category image by guide and category handle. For TAG it first resolves the tag's
         * category and then searches CATEGORY rows.
         */
        @VisibleForTesting
        internal class Category(
            database: () -> SQLiteDatabase,
            type: Tables.Images.Type,
            private val guideID: Int,
            private val categoryKey: String,
            suppressEmptyErrorImage: Boolean = true
        ) : ImageCacheProvider(db = database, type = type) {

            override val validTypes: List<Tables.Images.Type> = listOf(
                Tables.Images.Type.CATEGORY,
                Tables.Images.Type.TAG
            )

            override val join: String = "INNER JOIN ${
                Tables.Category.Image.tableName
            } AS chi ON (chi.image_id = i.id)"

            /**
             * The ERROR filter skips the placeholder rows that CachingDownloader.onFailure writes,
             * so a failed download counts as a miss; passing false lets placeholders match.
             */
            override val where: String = super.where + " AND chi.guide_id = @gid AND chi.category_key = @key " +
                    if (suppressEmptyErrorImage) "AND format != '${Tables.Images.Format.ERROR}'" else ""

            init {
                // No arguments are added here. subscribe appends guideID and the handle once the
                // handle is known, after @type.
                requiredTables.add(Tables.Category.Image)
                requiredTables.add(Tables.Category.Details)
            }

            private fun resolveCategoryHandle(tagID: String): String? {
                // Tries first the handle of the category named by the tag's IMAGE_CATEGORY
                // attribute, then the handle stored in Category.Details for a tag_id equal to
                // categoryKey. Returns null when both lookups find nothing.
                return Cursors(Databases(database).rawQuery(
                    """
                               SELECT c.category_handle 
                               FROM ${Tables.Tag.Attributes.tableName} AS tha
                               JOIN ${Tables.Category.tableName} AS c ON (c.category_id = tha.attribute_value)
                               WHERE tha.tag_id = @tid AND tha.attribute_name = @attr
                               LIMIT 1
                               """.trimIndent(),
                    arrayOf(tagID, Tables.Tag.Attributes.Name.IMAGE_CATEGORY.toString())
                )).tryString("category_handle", true, true)
                    ?: Databases(database).singleStringValue(
                        Tables.Category.Details.tableName,
                        "category_handle",
                        "tag_id = @tid",
                        categoryKey
                    )
            }

            /**
             * For CATEGORY, categoryKey is the handle. For TAG, the handle is resolved and the
             * type argument is switched, so the query searches CATEGORY rows. Example: TAG with
             * tag "t1" resolving to "h" binds [CATEGORY, guideID, "h"]. A null handle completes
             * empty without querying.
             */
            override fun subscribe(observer: MaybeEmitter<Pair<Frontend.ImageResource, Boolean>>) {
                (categoryKey.takeIf {
                    type != Tables.Images.Type.TAG
                } ?: resolveCategoryHandle(tagID = categoryKey))?.let {
                    selectionArguments.replaceFirst(
                        value = Tables.Images.Type.TAG.name,
                        newValue = Tables.Images.Type.CATEGORY.name
                    )
                    selectionArguments.add(guideID.toString())
                    selectionArguments.add(it)

                    super.subscribe(observer = observer)
                } ?: observer.onComplete()
            }
        }

        @VisibleForTesting
        internal class Room(
            database: () -> SQLiteDatabase,
            type: Tables.Images.Type,
            tagID: String,
            suppressEmptyErrorImage: Boolean = true
        ) : ImageCacheProvider(db = database, type = type) {

            /**
             * Room images are reached from a tag through the room-tag table, so the same tag ID
             * serves ROOM, PANORAMA and PANORAMA_THUMB lookups.
             */
            override val validTypes: List<Tables.Images.Type> = listOf(
                Tables.Images.Type.ROOM,
                Tables.Images.Type.PANORAMA,
                Tables.Images.Type.PANORAMA_THUMB
            )

            override val join: String = """
                        INNER JOIN ${Tables.Room.Image.tableName} AS rhi ON (rhi.image_id = i.id)
                        INNER JOIN ${Tables.Room.Tag.tableName} AS rht ON (rht.room_id = rhi.room_id)
                    """

            /**
             * As in Category, ERROR placeholder rows are skipped unless suppressEmptyErrorImage is
             * false.
             */
            override val where: String = super.where + " AND rht.tag_id = @tid " +
                    if (suppressEmptyErrorImage) "AND format != '${Tables.Images.Format.ERROR}'" else ""

            init {
                requiredTables.add(Tables.Room.Image)
                with(receiver = selectionArguments) {
                    // The arguments become [type, tagID], matching @type and then @tid.
                    add(element = tagID)
                }
            }
        }

        @VisibleForTesting
        internal class Tag(
            database: () -> SQLiteDatabase,
            type: Tables.Images.Type,
            tagID: String,
            suppressEmptyErrorImage: Boolean = true
        ) : ImageCacheProvider(db = database, type = type) {

            /**
             * Finds an image mapped directly to a tag in Tag.Image; getImageObservable falls back
             * to the room image when this is empty.
             */
            override val validTypes: List<Tables.Images.Type> = listOf(Tables.Images.Type.TAG)

            override val join: String = "INNER JOIN ${Tables.Tag.Image.tableName} AS thi ON (thi.image_id = i.id)"

            override val where: String = super.where + " AND thi.tag_id = @tid " +
                    if (suppressEmptyErrorImage) "AND format != '${Tables.Images.Format.ERROR}'" else ""

            init {
                requiredTables.add(Tables.Tag.Image)
                with(receiver = selectionArguments) {
                    // The arguments become [type, tagID], matching @type and then @tid.
                    add(element = tagID)
                }
            }
        }

        @VisibleForTesting
        internal class QuickSearch(
            database: () -> SQLiteDatabase,
            type: Tables.Images.Type,
            guideID: Int,
            fileName: String,
            fileExtension: String?
        ) : ImageCacheProvider(db = database, type = type) {

            override val validTypes: List<Tables.Images.Type> = listOf(
                Tables.Images.Type.QUICK_SEARCH
            )

            override val join: String = """
                        INNER JOIN ${Tables.Guide.QuickSearch.Image.tableName} AS qsi ON (qsi.image_id = i.id)
                        INNER JOIN ${Tables.Guide.QuickSearch.tableName} AS qs ON (qs.id = qsi.quicksearch_id)
                    """

            /**
             * A null extension is matched with IS NULL and adds no argument, because "= NULL"
             * never matches in SQL.
             */
            override val where: String = """
                        ${super.where}
                        AND qs.building_id = @gid
                        AND qs.image = @file 
                        AND qs.extension ${if (fileExtension != null) "= @ext" else "IS NULL"}
                    """

            init {
                requiredTables.add(Tables.Guide.QuickSearch.Image)
                // The order [type, guideID, fileName, extension if any] follows @type, @gid,
                // @file, @ext.
                selectionArguments.add(guideID.toString())
                selectionArguments.add(fileName)
                if (fileExtension != null) selectionArguments.add(fileExtension)
            }
        }

        @VisibleForTesting
        internal class MultiDestinationRoute(
            database: () -> SQLiteDatabase,
            type: Tables.Images.Type,
            guideID: Int,
            routeID: Int
        ) : ImageCacheProvider(db = database, type = type) {

            override val validTypes: List<Tables.Images.Type> = listOf(Tables.Images.Type.MULTI_ROUTE)

            override val join: String = "INNER JOIN ${Tables.MultiRoute.Image.tableName} AS mrhi ON (mrhi.image_id = i.id)"

            /**
             * Matches a route image by both guide and route, through the MultiRoute.Image table.
             */
            override val where: String = super.where + " AND mrhi.guide_id = @gid AND mrhi.route_id = @rid"

            init {
                requiredTables.add(Tables.MultiRoute.Image)
                with(receiver = selectionArguments) {
                    // The arguments become [type, guideID, routeID], matching @type, @gid, @rid.
                    add(element = guideID.toString())
                    add(element = routeID.toString())
                }
            }
        }

        internal class Campaign(
            database: () -> SQLiteDatabase,
            type: Tables.Images.Type,
            guideID: Int,
            campaignID: Int
        ) : ImageCacheProvider(db = database, type = type) {

            override val validTypes: List<Tables.Images.Type> = listOf(
                Tables.Images.Type.CAMPAIGN,
                Tables.Images.Type.CAMPAIGN_PANORAMA
            )

            override val join: String = "INNER JOIN ${
                Tables.Campaign.Image.tableName
            } AS ci ON (ci.image_id = i.id)"

            /**
             * Only Images.type tells CAMPAIGN rows from CAMPAIGN_PANORAMA rows; the mapping
             * table's image_type column is not part of this condition.
             */
            override val where: String = super.where + " AND ci.guide_id = @gid AND ci.campaign_id = @cid"

            init {
                requiredTables.add(Tables.Campaign.Image)
                with(receiver = selectionArguments) {
                    // The arguments become [type, guideID, campaignID], matching @type, @gid,
                    // @cid.
                    add(element = guideID.toString())
                    add(element = campaignID.toString())
                }
            }
        }
    }

    /**
     * A [ObservableOnSubscribe] that is responsible for downloading remote resources.
     *
     * @param context Any Android [Context] object.
     * @param database Provides any valid, writable database object, that will be queried once the
     * server returns a successful response.
     * @param type This is the property that determines which image will be downloaded.
     * @param guideID Unique identification to allow precise download of a **specific image**.
     */
    @VisibleForTesting
    internal abstract class ImageBackendProvider(
        protected val context: Context,
        internal val database: () -> SQLiteDatabase,
        protected val type: Tables.Images.Type,
        protected val guideID: Int
    ) : ObservableOnSubscribe<Frontend.ImageResource> {

        /**
         * Downloads a guide image directly from a URL built by Backend.Imagery and maps it to the
         * guide in Guide.Image.
         */
        @VisibleForTesting
        internal class Guide(
            context: Context,
            database: () -> SQLiteDatabase,
            type: Tables.Images.Type,
            guideID: Int
        ) : ImageBackendProvider(
            context = context,
            type = type,
            database = database,
            guideID = guideID
        ) {

            @Throws(KeyManagementException::class, KeyStoreException::class, NoSuchAlgorithmException::class)
            override fun subscribe(observer: ObservableEmitter<Frontend.ImageResource>) {
                require(Looper.getMainLooper().thread != Thread.currentThread())
                // Only the three guide image types are accepted; any other type fails the require
                // and ends the emitter with an error.
                require(type in listOf(
                    Tables.Images.Type.GUIDE_SQUARE,
                    Tables.Images.Type.GUIDE_PORTRAIT,
                    Tables.Images.Type.GUIDE_LANDSCAPE
                ))

                Timber.i("Querying backend for Guide (%d) %s image.", guideID, type)

                // The request is tagged with the absolute target path in the guide's CUSTOMS
                // directory. The logo file name includes type.ordinal, so each guide image type
                // gets its own file.
                CacheUtils.getHttpClient(context).newCall(
                    Request.Builder().tag(
                        String::class.java,
                        File(
                            CacheUtils.getCacheDirectories(
                                guideID.toLong(),
                                context
                            )[DataHub.DirectoryName.CUSTOMS],
                            CacheUtils.getLogoFileName(guideID.toLong(), type.ordinal)
                        ).absolutePath
                    ).url(
                        Backend.Imagery.getGuideImageURL(
                            DratetroManager.getInstance().settingsProvider.configApiUri,
                            guideID,
                            type
                        )
                    ).build()
                ).enqueue(object : CachingDownloader(database, type, guideID.toLong(), observer) {
                    override fun updateMappingTable(imageID: Long): Boolean {
                        val mapping = ContentValues()
                        mapping.put("guide_id", guideID)
                        mapping.put("image_id", imageID)
                        // insertWithOnConflict returns -1 on failure. CONFLICT_REPLACE makes a
                        // repeated download replace the existing mapping row instead of failing on
                        // it.
                        return this.database.insertWithOnConflict(
                            Tables.Guide.Image.tableName,
                            null, mapping, SQLiteDatabase.CONFLICT_REPLACE
                        ) > -1L
                    }
                })
            }
        }

        /**
         * Downloads a quick-search image from a path built from guide, file name and extension,
         * and links it to the matching quick-search row.
         */
        @VisibleForTesting
        internal class QuickSearch(
            context: Context,
            database: () -> SQLiteDatabase,
            type: Tables.Images.Type,
            guideID: Int,
            private val filename: String,
            private val extension: String?
        ) : ImageBackendProvider(
            context = context,
            database = database,
            guideID = guideID,
            type = type
        ) {

            @Throws(KeyManagementException::class, KeyStoreException::class, NoSuchAlgorithmException::class)
            override fun subscribe(observer: ObservableEmitter<Frontend.ImageResource>) {
                require(Looper.getMainLooper().thread != Thread.currentThread())
                require(type == Tables.Images.Type.QUICK_SEARCH)

                val client = CacheUtils.getHttpClient(context)
                val customsDir = CacheUtils.getCacheDirectories(
                    guideID.toLong(),
                    context
                )[DataHub.DirectoryName.CUSTOMS]
                val targetImage = File(
                    customsDir,
                    CacheUtils.getQuickSearchImageFileName(filename)
                )
                // The quick-search row ID is read before the download so updateMappingTable can
                // link the image to it. listOfNotNull drops a null extension, matching the IS NULL
                // form of the selection.
                val id = Cursors(Databases(database()).query(
                    Tables.Guide.QuickSearch.tableName,
                    arrayOf("id", "building_id"),
                    "building_id = @gid AND image = @file AND extension ${if (extension != null) "= @ext" else "IS NULL"}",
                    listOfNotNull(guideID.toString(), filename, extension).toTypedArray()
                )).tryInt("id", true)
                // The URL path ends in guide ID, a slash, the file name, and ".ext" only when an
                // extension is given. Example: guide 12, "wc", "png" ends in "/12/wc.png"; a null
                // extension ends in "/12/wc".
                val url = "https://content.example/img/content/buildings/qasearchterm/${
                    guideID
                }/$filename${extension?.let { ".$it" } ?: ""}"
                client.newCall(
                    Request.Builder()
                        .tag(String::class.java, targetImage.absolutePath)
                        .url(url)
                        .build()
                ).enqueue(object : CachingDownloader({ database() }, type, guideID.toLong(), observer) {
                    override fun updateMappingTable(imageID: Long): Boolean {
                        val mapping = ContentValues()
                        mapping.put("image_id", imageID)
                        mapping.put("quicksearch_id", id)
                        return this.database.insertWithOnConflict(
                            Tables.Guide.QuickSearch.Image.tableName,
                            null, mapping, SQLiteDatabase.CONFLICT_REPLACE
                        ) > -1L
                    }
                })
            }
        }

        /**
         * Receives the tag images as base64 inside the unified backend response, with no separate
         * file download, and writes file, Images row and Tag.Image row itself.
         */
        @VisibleForTesting
        internal class Tag(
            context: Context,
            database: () -> SQLiteDatabase,
            type: Tables.Images.Type,
            guideID: Int,
            private val tagID: String,
            private val categoryFallback: Boolean = false
        ) : ImageBackendProvider(
            context = context,
            database = database,
            type = type,
            guideID = guideID
        ), Callback<UnifiedBackendRequest.StrictResponse> {

            private val db by lazy { database() }

            /**
             * Set in subscribe before the request is sent, because the Retrofit callbacks read it.
             */
            lateinit var observer: ObservableEmitter<Frontend.ImageResource>

            private fun UnifiedBackendRequest.CustomerImageFunction.Result.save() {
                val storedAt = Instant.now(Clock.systemUTC())
                val imageFormat = Tables.Images.Format.get(mimeType)
                // The file name is the customer-image name for the tag plus the lowercase format
                // name. Example: tag "t1" with format PNG gives getCustomerImageFileName("t1")
                // followed by ".png".
                val fileName = "${CacheUtils.getCustomerImageFileName(
                    tag
                )}.${imageFormat.name.lowercase(Locale.ENGLISH)}"

                val imagesDir = CacheUtils.getCacheDirectories(guideID.toLong(), context)[DataHub.DirectoryName.CUSTOMS]
                val file = File(imagesDir, fileName)
                // append = false, so an earlier file for the same tag is overwritten.
                FileOutputStream(file, false).use { os ->
                    Base64.decode(image, Base64.DEFAULT).let { bytes ->
                        os.write(bytes)
                    }
                }
                val valCustomerImage = ContentValues()
                valCustomerImage.put("path", file.absolutePath)
                valCustomerImage.put("type", type.name)
                // origin stays null because the image arrived inline rather than from a URL.
                valCustomerImage.putNull("origin")
                valCustomerImage.put("format", imageFormat.name)
                valCustomerImage.put("updated", storedAt.toString())
                val valImageMapping = ContentValues()
                valImageMapping.put("tag_id", tag)
                valImageMapping.put("guide_id", guideID)

                // Both inserts run in one transaction. Only when both succeed is it committed and
                // the image emitted; otherwise endTransaction rolls both rows back.
                db.beginTransaction()

                val imageID = db.insertWithOnConflict(
                    Tables.Images.tableName,
                    null, valCustomerImage, SQLiteDatabase.CONFLICT_REPLACE
                )

                // Update mapping table
                valImageMapping.put("image_id", imageID)
                if (imageID > -1 && db.insertWithOnConflict(
                        Tables.Tag.Image.tableName,
                        null, valImageMapping, SQLiteDatabase.CONFLICT_REPLACE
                    ) > -1) {
                    db.setTransactionSuccessful()

                    observer.onNext(Frontend.ImageResource(remote = null, uri = file.absolutePath, updateInstant = storedAt))
                }
                db.endTransaction()
            }

            /**
             * A network or conversion failure of the backend call ends the emitter with that
             * error, which getImageObservable turns into an empty result.
             */
            override fun onFailure(call: retrofit2.Call<UnifiedBackendRequest.StrictResponse>, t: Throwable) {
                observer.tryOnError(t)
            }

            @Suppress("UNCHECKED_CAST")
            override fun onResponse(
                call: retrofit2.Call<UnifiedBackendRequest.StrictResponse>,
                response: retrofit2.Response<UnifiedBackendRequest.StrictResponse>
            ) {
                require(Looper.getMainLooper().thread != Thread.currentThread())
                // A non-2xx HTTP status, or a body whose own success flag is not true, ends the
                // emitter without an image, so getImageObservable moves on to its fallbacks.
                if (!response.isSuccessful || response.body()?.isSuccessful != true) {
                    Timber.w("Backend replied with a negative response (%s).", response.message())

                    return observer.onComplete()
                }

                (response.body()?.get(UnifiedBackendRequest.Builder.Function.CUSTOMER_IMAGE)
                        as List<UnifiedBackendRequest.CustomerImageFunction.Result?>)
                    .filterNotNull()
                    .filter {
                        // The CUSTOMER_IMAGE entry is cast to a list of nullable results. Null
                        // entries and blank images are skipped; each remaining one is saved and
                        // emitted before the single completion.
                        it.image.isNotBlank()
                    }.forEach {
                        it.save()
                    } // Save data and update the cache

                observer.onComplete()
            }

            override fun subscribe(observer: ObservableEmitter<Frontend.ImageResource>) {
                require(Looper.getMainLooper().thread != Thread.currentThread())
                require(type == Tables.Images.Type.TAG)

                Timber.i("Querying backend for tag images.")

                // The emitter must be stored before call(), since the response callbacks read it.
                this.observer = observer

                // CustomerImageFunction carries the tag ID and the categoryFallback flag to the
                // backend.
                UnifiedBackendRequest.Builder().add(
                    UnifiedBackendRequest.CustomerImageFunction(
                        tagID,
                        categoryFallback
                    )
                ).call(context, this)
            }
        }

        /**
         * Asks the backend CATEGORY_IMAGE function for the image URL, downloads it into the
         * guide's category image file and maps it in Category.Image by guide and key.
         */
        internal class Category(
            context: Context,
            database: () -> SQLiteDatabase,
            type: Tables.Images.Type,
            guideID: Int,
            internal val categoryKey: String
        ) : ImageUriLookup<UnifiedBackendRequest.GenericBackendFunctionResult>(
            context = context,
            database = database,
            type = type,
            guideID = guideID,
            parameter = categoryKey,
            function = UnifiedBackendRequest.Builder.Function.CATEGORY_IMAGE,
            validTypes = *arrayOf(Tables.Images.Type.CATEGORY)
        ) {

            override val backendFunction: UnifiedBackendRequest.CategoryImageFunction = UnifiedBackendRequest.CategoryImageFunction(
                guideID.toLong(),
                categoryKey
            )

            /**
             * lazy, because observer is only set in subscribe; the downloader is first created
             * when a response is processed.
             */
            override val imageDownloader: CachingDownloader by lazy {
                object : CachingDownloader(database, type, guideID.toLong(), observer) {
                    override fun updateMappingTable(imageID: Long): Boolean {
                        val mapping = ContentValues()
                        mapping.put("guide_id", guideID)
                        mapping.put("category_key", categoryKey)
                        mapping.put("image_id", imageID)
                        return this.database.insertWithOnConflict(
                            Tables.Category.Image.tableName,
                            null, mapping, SQLiteDatabase.CONFLICT_REPLACE
                        ) > -1L
                    }
                }
            }

            override val imageFile: File
                get() {
                    val customsDir = CacheUtils.getCacheDirectories(
                        guideID.toLong(),
                        context
                    )[DataHub.DirectoryName.CUSTOMS]

                    return File(
                        customsDir,
                        CacheUtils.getCategoryImageFileName(categoryKey)
                    )
                }

            override fun getImageUri(value: UnifiedBackendRequest.GenericBackendFunctionResult): String? {
                return "https:${value.result.asString}".takeIf { !TextUtils.isEmpty(value.result.asString) }
            }
        }

        /**
         * Base for downloads whose URL first comes from a unified backend function. subscribe
         * sends backendFunction, onResponse turns each result into a URL with getImageUri, and
         * imageDownloader fetches it into imageFile.
         */
        internal abstract class ImageUriLookup<T : BackendFunctionResult>(
            context: Context,
            database: () -> SQLiteDatabase,
            type: Tables.Images.Type,
            guideID: Int,
            val parameter: Any?,
            private val function: UnifiedBackendRequest.Builder.Function,
            vararg validTypes: Tables.Images.Type
        ) : ImageBackendProvider(
            context = context,
            database = database,
            type = type,
            guideID = guideID
        ), Callback<UnifiedBackendRequest.StrictResponse> {

            protected val db by lazy { database() }

            protected abstract val backendFunction: UnifiedBackendRequest.BackendFunction<out BackendFunctionParameters>
            /**
             * Subclasses create this lazily, since the CachingDownloader reads the emitter, which
             * is only set in subscribe.
             */
            protected abstract val imageDownloader: CachingDownloader
            protected abstract val imageFile: File

            /**
             * Kept from the vararg; subscribe requires at least one entry and that type is among
             * them.
             */
            private val validTypes: Array<out Tables.Images.Type> = validTypes

            lateinit var observer: ObservableEmitter<Frontend.ImageResource>

            /**
             * Returns the download URL for one backend result, or null or empty when it has none;
             * onResponse then records an ERROR placeholder through imageDownloader.onFailure().
             */
            protected abstract fun getImageUri(value: T): String?

            override fun onFailure(call: retrofit2.Call<UnifiedBackendRequest.StrictResponse>, t: Throwable) {
                Timber.i("Failure when looking up image URI for %s %s: %s.", type, parameter, t.message)
                // A failed lookup ends the emitter with the error, which getImageObservable turns
                // into an empty result.
                observer.tryOnError(t)
            }

            @Suppress("UNCHECKED_CAST")
            override fun onResponse(
                call: retrofit2.Call<UnifiedBackendRequest.StrictResponse>,
                response: retrofit2.Response<UnifiedBackendRequest.StrictResponse>
            ) {
                require(Looper.getMainLooper().thread != Thread.currentThread())
                // A non-2xx status or a body without its success flag completes the emitter
                // without an image and without writing a placeholder.
                if (!response.isSuccessful || response.body()?.isSuccessful != true) {
                    Timber.w("Backend replied with a negative response (%s).", response.message())

                    return observer.onComplete()
                }

                Timber.i("Querying backend successful, processing data.")
                val client = CacheUtils.getHttpClient(context)
                // get(function) picks this lookup's entry from the unified response. Null entries
                // are dropped, and a missing or empty list completes without any download.
                val results = response.body()
                    ?.get(function)
                    ?.filterNotNull()
                    ?.takeIf { it.isNotEmpty() }
                    ?: return observer.onComplete()

                // Each result starts a download into the same imageFile with the same
                // imageDownloader, and every one reports to the same emitter.
                for (r in results) {
                    val target = imageFile
                    getImageUri(value = r as T).let { uri ->
                        if (!TextUtils.isEmpty(uri)) client.newCall(
                            Request.Builder()
                                .tag(String::class.java, target.absolutePath)
                                .url(uri.toString())
                                .build()
                        ).enqueue(imageDownloader)
                        else {
                            Timber.w("Backend did not provide an image URI.")
                            // Writes an ERROR placeholder mapped to this image and completes the
                            // emitter, so the failure is cached rather than thrown.
                            imageDownloader.onFailure()
                        }
                    }
                }
            }

            @Throws(KeyManagementException::class, KeyStoreException::class, NoSuchAlgorithmException::class)
            override fun subscribe(observer: ObservableEmitter<Frontend.ImageResource>) {
                require(Looper.getMainLooper().thread != Thread.currentThread())
                require(validTypes.isNotEmpty())
                require(type in validTypes)

                Timber.i("Querying backend for %s images with %s.", type, parameter)

                // The emitter must be stored before the request is sent, both for the callbacks
                // and for the lazy imageDownloader.
                this.observer = observer
                try {
                    // Exceptions here are logged and end the emitter with that error.
                    UnifiedBackendRequest.Builder().add(backendFunction).call(context, this)
                } catch (e: Exception) {
                    Timber.e(e, "Exception when looking up image uri.")
                    observer.tryOnError(e)
                }
            }
        }

        /**
         * Loads either a tag image (TAG) or a room panorama (PANORAMA) for a tag, through the
         * LOAD_ROOM function of the room the tag belongs to.
         */
        internal class Room4Tag(
            context: Context,
            database: () -> SQLiteDatabase,
            type: Tables.Images.Type,
            guideID: Int,
            internal val tagID: String
        ) : ImageUriLookup<UnifiedBackendRequest.LoadRoomFunction.Result>(
            context = context,
            database = database,
            type = type,
            guideID = guideID,
            parameter = tagID,
            function = UnifiedBackendRequest.Builder.Function.LOAD_ROOM,
            validTypes = *arrayOf(Tables.Images.Type.TAG, Tables.Images.Type.PANORAMA)
        ) {

            /**
             * The room of the tag, from Room.Tag; null when the tag belongs to no room.
             */
            private val roomID by lazy {
                Databases(db).singleLongValue(
                    Tables.Room.Tag.tableName,
                    "room_id",
                    "tag_id = @tid",
                    tagID
                )
            }

            /**
             * The format of an image already mapped to the tag. When it is the ERROR placeholder,
             * subscribe skips the request, so a tag whose last download failed is not requested
             * again.
             */
            private val tagImageFormat: Tables.Images.Format by lazy {
                Tables.Images.Format.get(
                    Cursors(db.rawQuery(
                        """
                    SELECT format FROM ${Tables.Images.tableName} AS i 
                    INNER JOIN ${Tables.Tag.Image.tableName} AS ti ON (ti.image_id = i.id)
                    WHERE ti.tag_id = @tid""",
                        arrayOf(tagID)
                    )).tryString("format", true, true)
                )
            }

            /**
             * Built during construction, which already evaluates the lazy roomID and so queries
             * the database in the constructor. A tag without a room sends room 0, but subscribe
             * completes before any request in that case.
             */
            override val backendFunction: UnifiedBackendRequest.LoadRoomFunction = UnifiedBackendRequest.LoadRoomFunction(
                guideID.toLong(),
                roomID ?: 0L
            )

            override val imageDownloader: CachingDownloader by lazy {
                object : CachingDownloader(database, type, guideID.toLong(), observer) {
                    override fun updateMappingTable(imageID: Long): Boolean {
                        val mapping = ContentValues()
                        mapping.put("image_id", imageID)
                        // TAG images are mapped to the tag and guide in Tag.Image; panoramas are
                        // mapped to the room in Room.Image.
                        val table = if (type == Tables.Images.Type.TAG) {
                            mapping.put("tag_id", tagID)
                            mapping.put("guide_id", guideID)
                            Tables.Tag.Image.tableName
                        } else {
                            mapping.put("room_id", roomID)
                            Tables.Room.Image.tableName
                        }
                        return this.database.insertWithOnConflict(
                            table, null, mapping, SQLiteDatabase.CONFLICT_REPLACE
                        ) > -1L
                    }
                }
            }

            override val imageFile: File
                get() {
                    val customsDir = CacheUtils.getCacheDirectories(
                        guideID.toLong(),
                        context
                    )[DataHub.DirectoryName.CUSTOMS]

                    // roomID!! is only reached for PANORAMA; imageFile is read in onResponse,
                    // which only follows after subscribe has passed its null check.
                    return File(
                        customsDir,
                        if (type == Tables.Images.Type.TAG) CacheUtils.getCustomerImageFileName(tagID) else CacheUtils.getPanoramaImageFileName(roomID!!)
                    )
                }

            @Throws(KeyManagementException::class, KeyStoreException::class, NoSuchAlgorithmException::class)
            override fun subscribe(observer: ObservableEmitter<Frontend.ImageResource>) {
                // Completes empty, with no request, when the tag has no room or its known image is
                // an ERROR placeholder.
                if (roomID == null || tagImageFormat == Tables.Images.Format.ERROR) return observer.onComplete()

                super.subscribe(observer = observer)
            }

            override fun getImageUri(value: UnifiedBackendRequest.LoadRoomFunction.Result): String? {
                return if (type == Tables.Images.Type.TAG && !TextUtils.isEmpty(value.room.imageUriPart)) "https:${value.room.imageUriPart}" else
                    if (type == Tables.Images.Type.PANORAMA && !TextUtils.isEmpty(value.room.panoramaImageUriPart)) "https:${value.room.panoramaImageUriPart}" else null
            }

        }

        /**
         * Loads a room image, panorama or panorama thumbnail through the LOAD_ROOM function and
         * maps it to the room in Room.Image.
         */
        @VisibleForTesting
        internal class Room(
            context: Context,
            database: () -> SQLiteDatabase,
            type: Tables.Images.Type,
            guideID: Int,
            internal val roomID: Int
        ) : ImageUriLookup<UnifiedBackendRequest.LoadRoomFunction.Result>(
            context = context,
            database = database,
            type = type,
            guideID = guideID,
            parameter = roomID,
            function = UnifiedBackendRequest.Builder.Function.LOAD_ROOM,
            validTypes = *arrayOf(
                Tables.Images.Type.ROOM,
                Tables.Images.Type.PANORAMA,
                Tables.Images.Type.PANORAMA_THUMB
            )
        ) {

            /**
             * Built at construction from the room ID that getImageObservable looked up for the
             * tag.
             */
            override val backendFunction: UnifiedBackendRequest.LoadRoomFunction = UnifiedBackendRequest.LoadRoomFunction(
                guideID.toLong(),
                roomID.toLong()
            )

            override val imageDownloader: CachingDownloader by lazy {
                object : CachingDownloader(database, type, guideID.toLong(), observer) {
                    override fun updateMappingTable(imageID: Long): Boolean {
                        val mapping = ContentValues()
                        mapping.put("room_id", roomID)
                        mapping.put("image_id", imageID)
                        return this.database.insertWithOnConflict(
                            Tables.Room.Image.tableName,
                            null, mapping, SQLiteDatabase.CONFLICT_REPLACE
                        ) > -1L
                    }
                }
            }

            override val imageFile: File
                get() {
                    // Each type has its own file name, so the room image, panorama and thumbnail
                    // of one room do not overwrite each other; ROOM takes the else branch.
                    val fileName = when(type) {
                        Tables.Images.Type.PANORAMA -> CacheUtils.getPanoramaImageFileName(roomID.toLong())
                        Tables.Images.Type.PANORAMA_THUMB -> CacheUtils.getPanoramaThumbImageFileName(roomID.toLong())
                        else -> CacheUtils.getRoomImageFileName(roomID.toLong())
                    }
                    val customsDir = CacheUtils.getCacheDirectories(
                        guideID.toLong(),
                        context
                    )[DataHub.DirectoryName.CUSTOMS]

                    return File(
                        customsDir,
                        fileName
                    )
                }

            override fun getImageUri(value: UnifiedBackendRequest.LoadRoomFunction.Result): String? {
                return if (type == Tables.Images.Type.ROOM && !TextUtils.isEmpty(value.room.imageUriPart)) "https:${value.room.imageUriPart}" else
                    if (type == Tables.Images.Type.PANORAMA && !TextUtils.isEmpty(value.room.panoramaImageUriPart)) "https:${value.room.panoramaImageUriPart}" else
                        if (type == Tables.Images.Type.PANORAMA_THUMB && !TextUtils.isEmpty(value.room.panoramaThumbUriPart)) "https:${value.room.panoramaThumbUriPart}" else null
            }

        }

        /**
         * Asks MULTI_DESTINATION_ROUTE_IMAGE for a route image URL and maps the download in
         * MultiRoute.Image by guide and route.
         */
        @VisibleForTesting
        internal class MultiDestination(
            context: Context,
            database: () -> SQLiteDatabase,
            type: Tables.Images.Type,
            guideID: Int,
            internal val routeID: Int
        ) : ImageUriLookup<UnifiedBackendRequest.GenericBackendFunctionResult>(
            context = context,
            database = database,
            type = type,
            guideID = guideID,
            parameter = routeID,
            function = UnifiedBackendRequest.Builder.Function.MULTI_DESTINATION_ROUTE_IMAGE,
            validTypes = *arrayOf(Tables.Images.Type.MULTI_ROUTE)
        ) {

            /**
             * Unlike the other lookups, guide and route IDs are passed as Int.
             */
            override val backendFunction: UnifiedBackendRequest.MultiDestinationImageFunction = UnifiedBackendRequest.MultiDestinationImageFunction(
                guideID,
                routeID
            )

            override val imageDownloader: CachingDownloader by lazy {
                object : CachingDownloader(database, type, guideID.toLong(), observer) {
                    override fun updateMappingTable(imageID: Long): Boolean {
                        val mapping = ContentValues()
                        mapping.put("guide_id", guideID)
                        mapping.put("route_id", routeID)
                        mapping.put("image_id", imageID)
                        return this.database.insertWithOnConflict(
                            Tables.MultiRoute.Image.tableName,
                            null, mapping, SQLiteDatabase.CONFLICT_REPLACE
                        ) > -1L
                    }
                }
            }

            override val imageFile: File
                get() {
                    val customsDir = CacheUtils.getCacheDirectories(
                        guideID.toLong(),
                        context
                    )[DataHub.DirectoryName.CUSTOMS]

                    return File(
                        customsDir,
                        CacheUtils.getMultiDestinationRouteImageFileName(routeID)
                    )
                }

            override fun getImageUri(value: UnifiedBackendRequest.GenericBackendFunctionResult): String? {
                // The same scheme handling as Category.getImageUri: a non-empty result is prefixed
                // with "https:", an empty one gives null.
                return "https:${value.result.asString}".takeIf { !TextUtils.isEmpty(value.result.asString) }
            }
        }

        /**
         * Downloads a campaign image or campaign panorama. A URL already stored for it is reused;
         * otherwise the URL comes from CAMPAIGN_DETAILS.
         */
        internal class Campaign(
            context: Context,
            database: () -> SQLiteDatabase,
            type: Tables.Images.Type,
            guideID: Int,
            internal val campaignID: Int
        ) : ImageUriLookup<CampaignDetails>(
            context = context,
            database = database,
            type = type,
            guideID = guideID,
            parameter = campaignID,
            function = UnifiedBackendRequest.Builder.Function.CAMPAIGN_DETAILS,
            validTypes = *arrayOf(type)
        ) {

            /**
             * Guide and campaign IDs are passed as Int.
             */
            override val backendFunction: UnifiedBackendRequest.CampaignDetailsFunction = UnifiedBackendRequest.CampaignDetailsFunction(
                guideID,
                campaignID
            )

            /**
             * Maps the image to guide and campaign in Campaign.Image and records the type as
             * image_type, so one campaign can map both a CAMPAIGN and a CAMPAIGN_PANORAMA image.
             */
            override val imageDownloader: CachingDownloader by lazy {
                object : CachingDownloader(database, type, guideID.toLong(), observer) {
                    override fun updateMappingTable(imageID: Long): Boolean {
                        val mapping = ContentValues()
                        mapping.put("guide_id", guideID)
                        mapping.put("campaign_id", campaignID)
                        mapping.put("image_id", imageID)
                        mapping.put("image_type", type.name)
                        return this.database.insertWithOnConflict(
                            Tables.Campaign.Image.tableName,
                            null, mapping, SQLiteDatabase.CONFLICT_REPLACE
                        ) > -1L
                    }
                }
            }

            override val imageFile: File
                get() {
                    val customsDir = CacheUtils.getCacheDirectories(
                        guideID.toLong(),
                        context
                    )[DataHub.DirectoryName.CUSTOMS]

                    return File(
                        customsDir,
                        CacheUtils.getCampaignImageFileName(campaignID)
                    )
                }

            /**
             * Finds the URL this campaign image was last downloaded from. Only rows with a
             * non-null origin count, so ERROR placeholders are never matched.
             */
            private val campaignQuery = """
                        SELECT DISTINCT origin
                        FROM ${Tables.Images.tableName} AS i 
                        INNER JOIN ${Tables.Campaign.Image.tableName} AS ci ON (ci.image_id = i.id)
                        WHERE 
                            origin IS NOT NULL
                            AND
                            type = @type
                            AND
                            ci.guide_id = @gid
                            AND
                            ci.campaign_id = @cid
                        LIMIT 1
                    """.trimIndent()

            @Throws(KeyManagementException::class, KeyStoreException::class, NoSuchAlgorithmException::class)
            override fun subscribe(observer: ObservableEmitter<Frontend.ImageResource>) {
                require(Looper.getMainLooper().thread != Thread.currentThread())
                // When a stored origin exists, the image is downloaded again from it without
                // asking the backend; only when no row matches does super.subscribe run the
                // CAMPAIGN_DETAILS lookup and its checks.
                Databases(database()).rawQuery(
                    campaignQuery,
                    arrayOf(type.name, guideID.toString(), campaignID.toString())
                ).use { cursor ->
                    if (cursor.moveToFirst()) {
                        Timber.i("Querying backend for %s images with %s.", type, parameter)

                        // Must come before the first use of imageDownloader, whose lazy
                        // initialiser reads observer.
                        this.observer = observer

                        Cursors(cursor).let { c ->
                            c.tryString("origin")?.takeIf { it.isNotBlank() }?.let { uri ->
                                CacheUtils.getHttpClient(context).let { client ->
                                    client.newCall(
                                        Request.Builder().tag(String::class.java, imageFile.absolutePath)
                                            .url(if (uri.startsWith("https")) uri else "https:$uri")
                                            .build()
                                    ).enqueue(imageDownloader)
                                }
                            } ?: run {
                                Timber.w("Backend did not provide an image URI.")
                                // A blank stored origin records an ERROR placeholder and
                                // completes.
                                imageDownloader.onFailure()
                            }
                        }
                    } else super.subscribe(observer = observer)
                }
            }

            override fun getImageUri(value: CampaignDetails): String? {
                return when(type) {
                    Tables.Images.Type.CAMPAIGN -> value.imageUri
                    Tables.Images.Type.CAMPAIGN_PANORAMA -> value.panoramaUri
                    else -> null
                }?.ifBlank { null }?.run { "https:$this" }
            }

        }

        /**
         * Download callback that records a finished file in Images and in the mapping table chosen
         * by the subclass's updateMappingTable, then reports the result to the provider's emitter.
         */
        abstract class CachingDownloader(
            database: () -> SQLiteDatabase,
            type: Tables.Images.Type,
            guideID: Long,
            private val observer: ObservableEmitter<Frontend.ImageResource>
        ) : ImageDownloadCallback(database, type, guideID) {

            /**
             * The selection the upsert uses to find an existing Images row: same type and same
             * local path, so a second download into the same file matches the row the first one
             * wrote.
             */
            protected open fun imageSelector(call: Call, response: Response, path: String): Pair<String, Array<String>> {
                return "type = @type AND path = @path".let { selection ->
                    Pair(
                        selection,
                        arrayOf(
                            type.name,
                            path
                        )
                    )
                }
            }

            /**
             * origin is the final request URL, which CacheMaintainer later uses to refresh the
             * file.
             */
            override fun onSuccess(call: Call, response: Response, path: String) {
                Timber.d("Updating database with downloaded image path")
                val updatedAt = Instant.now(Clock.systemUTC())
                val values = ContentValues()
                values.put("path", path)
                values.put("type", type.name)
                values.put("origin", response.request().url().toString())
                // The format comes from the response's Content-Type header through
                // Tables.Images.Format.get.
                values.put("format", Tables.Images.Format.get(response.headers()["content-type"]).name)
                values.put("updated", updatedAt.toString())

                // When the connection held by ImageDownloadCallback is closed, the one returned by
                // its db() function is used instead.
                val target = if (database.isOpen) database else super.db()
                try {
                    target.beginTransaction()
                    imageSelector(call = call, response = response, path = path).let { selection ->
                        val imageID = Databases(target).upsertReturningId(
                            Tables.Images,
                            values,
                            selection.first,
                            selection.second,
                            "id"
                        ) ?: -1L
                        // A null id from the upsert becomes -1. The transaction is committed and
                        // the image emitted only when both the Images row and the mapping row were
                        // written.
                        if (imageID >= 0L && updateMappingTable(imageID)) {
                            target.setTransactionSuccessful()
                            observer.onNext(Frontend.ImageResource(remote = response.request().url().toString(), uri = path, updateInstant = updatedAt))
                        }
                        target.endTransaction()

                        // Completes even when nothing was committed, so the provider ends empty
                        // and getImageObservable tries its fallbacks.
                        observer.onComplete()
                    }
                } catch (e: SQLiteException) {
                    // A failed statement may leave the transaction open; closing it without
                    // setTransactionSuccessful rolls it back before the error is reported.
                    if (target.inTransaction()) target.endTransaction()
                    Timber.e(e, "Failed to save image meta data to database")
                    observer.tryOnError(e)
                }
            }


            /**
             * Network failures end the emitter with the error and write no placeholder, unlike
             * onFailure() without arguments.
             */
            override fun onFailure(call: Call, e: IOException) {
                Timber.i("Failure when downloading %s image due to %s.", type, e.message)
                observer.tryOnError(e)
            }

            /**
             * HTTP error responses also end the emitter with the error and write no placeholder.
             */
            override fun onFailure(call: Call, e: HttpException) {
                Timber.i("Failure when downloading %s image due to %s (%d).", type, e.message, e.code())
                observer.tryOnError(e)
            }

            /**
             * Records the failure as a row with null path and origin and format ERROR. The cache
             * queries skip such rows, and Room4Tag does not request a tag again once its image is
             * one.
             */
            override fun onFailure() {
                Timber.w("Could not retrieve the requested %s image.", type.name)

                val value = ContentValues()
                value.putNull("path")
                value.putNull("origin")
                value.put("type", type.name)
                value.put("format", Tables.Images.Format.ERROR.name)
                value.put("updated", Instant.now(Clock.systemUTC()).toString())

                database.beginTransaction()
                // Selected by type and format, so every failure of one type targets the same
                // placeholder row. Example: failed ROOM downloads for rooms 3 and 4 both map to
                // one ROOM/ERROR row, whose updated time is refreshed each time.
                Databases(database).upsertReturningId(
                    Tables.Images,
                    value,
                    "type = @type AND format = @format",
                    arrayOf(type.name, value.getAsString("format")),
                    "id"
                )?.also {
                    // When updateMappingTable fails, endTransaction also rolls back the
                    // placeholder row.
                    if (updateMappingTable(it)) database.setTransactionSuccessful()
                }
                database.endTransaction()

                // Completes rather than erroring, so a missing image ends the provider empty.
                observer.onComplete()
            }
        }
    }

    /**
     * Handle outdated images. Images are outdated once the [TimeOut.IMAGE] is passed. This
     * implementation will try to update outdated images and deletes image files without a
     * database record.
     */
    @ExperimentalTime
    internal class CacheMaintainer(
        context: Context
    ) : CacheMaintenanceEngine.CacheMaintainer(context, "Image") {

        /**
         * Only rows older than TimeOut.IMAGE's best-after date that still have both a source URL
         * and a local path are refreshed; ERROR placeholders and inline tag images have a null
         * origin and are skipped.
         */
        private fun Tables.Images.updateOutdatedImages(targets: MutableMap<Call, ReactiveOkHttpHack>) {
            Databases(database).query(
                tableName,
                arrayOf("origin", "path", "type", "format"),
                "updated < @timeout AND origin IS NOT NULL AND path IS NOT NULL",
                arrayOf(TimeOut.IMAGE.getBestAfterDate().toString())
            ).use { cursor ->
                Timber.v("Found %d outdated image(s), checking for updates", cursor.count)
                with(receiver = Cursors(cursor)) {
                    while (cursor.moveToNext()) {
                        // The !! throws NullPointerException when Type.get returns null for the
                        // stored type string.
                        val type = Tables.Images.Type.get(getString("type"))!!
                        val uri = getString("origin")
                        val path = getString("path")
                        val format = getString("format").lowercase(locale = Locale.ENGLISH)
                        // The tag is the stored path without ".format". Example: path "/c/abc.png"
                        // with format column "PNG" gives the tag "/c/abc".
                        val request = Request.Builder()
                            .tag(String::class.java, path.removeSuffix(".$format"))
                            .url(uri)
                            .build()
                        // Each call gets its own callback, which is also a CompletableOnSubscribe;
                        // the calls are only enqueued by subscribeActual.
                        targets[CacheUtils.getHttpClient(context).newCall(request)] = ReactiveOkHttpHack({ database }, type)
                    }
                }
            }
        }

        /**
         * A Images.path string and a file.path string match only when they are written
         * identically, so a path stored in another form counts as unknown.
         */
        private fun deleteUnknownImages() {
            val directory = CacheUtils.getCacheRootDirectory(
                context
            )
            // Every file in a guide's image directory (CUSTOMS) whose path string has no exact
            // match in Images.path is deleted; maps, map styles and the other directories stay.
            val imageDirectoryName = Utils.md5Hash(DataHub.DirectoryName.CUSTOMS.toString())
            // walkTopDown also enters subdirectories, so image directories at any depth under the
            // cache root are scanned; each file costs one query.
            directory.walkTopDown().filter { it.isDirectory && it.name == imageDirectoryName }.forEach { dir ->
                dir.walkTopDown().filter { it.isFile }.forEach { file ->
                    database.rawQuery("SELECT 1 FROM ${Tables.Images.tableName} WHERE path = @p", arrayOf(file.path)).use { cursor ->
                        if (!cursor.moveToFirst()) {
                            Timber.v("Deleting %s without database record", file)
                            file.delete()
                        }
                    }
                }
            }
        }

        @Throws(KeyManagementException::class, KeyStoreException::class, NoSuchAlgorithmException::class)
        override fun subscribeActual(emitter: CompletableEmitter) {
            // Filled by updateOutdatedImages with one pending call and its callback per outdated
            // row.
            val targets = mutableMapOf<Call, ReactiveOkHttpHack>()

            // With a closed database nothing is refreshed or deleted, and the emitter completes at
            // once.
            if (database.isOpen) {
                Tables.Images.let { images ->
                    images.create(database)

                    images.updateOutdatedImages(targets = targets)

                    deleteUnknownImages()

                    // Completable.create subscribes at once, and each callback stores its emitter
                    // in subscribe. This has to happen before the calls are enqueued below, or a
                    // response could reach the lateinit observer before it is set. With no
                    // outdated rows, the merge completes immediately.
                    Completable.merge(targets.values.map { Completable.create(it) }).subscribe(this)

                    for (entry in targets.entries) {
                        entry.key.enqueue(entry.value)
                    }
                }
            } else emitter.onComplete()
        }

        /**
         * Adapts a refresh download to a Completable. Every outcome completes, so one failing
         * refresh never fails the merged Completable.
         */
        private class ReactiveOkHttpHack(database: () -> SQLiteDatabase, type: Tables.Images.Type) :
            ImageDownloadCallback(database, type, -1L), CompletableOnSubscribe {

            private lateinit var observer: CompletableEmitter

            private fun deleteImageReference(path: String) {
                Timber.d("Deleting image (%s) reference", path)
                // Removes every Images row downloaded from this URL. Its local file then has no
                // row, and a later deleteUnknownImages run deletes it.
                database.delete(Tables.Images.tableName, "origin = @org", arrayOf(path))
            }

            override fun onSuccess(call: Call, response: Response, path: String) {
                super.onSuccess(call, response, path)
                observer.onComplete()
            }

            /**
             * An HTTP error response drops the cached row, while an IOException (see below) keeps
             * it for a later run.
             */
            override fun onFailure(call: Call, e: HttpException) {
                super.onFailure(call, e)
                deleteImageReference(path = call.request().url().toString())
                observer.onComplete()
            }

            /**
             * Empty, so a refresh never writes an ERROR placeholder over an existing image.
             */
            override fun onFailure() {}

            override fun onFailure(call: Call, e: IOException) {
                super.onFailure(call, e)
                observer.onComplete()
            }

            override fun subscribe(emitter: CompletableEmitter) {
                // Stored here because Completable.create calls this when subscribeActual
                // subscribes the merge, before the call is enqueued.
                observer = emitter
            }

            override fun updateMappingTable(imageID: Long): Boolean {
                /*
                    TODO: Maybe we should not assume this and try checking whether or not the
                     cursor is non-empty
                 */
                return true
            }
        }
    }

    /**
     * A per-key gate for image downloads, built as an RxJava Subject. The first subscriber for a
     * key is completed at once, as permission to download. Later subscribers wait until onNext
     * delivers the image, and subscribers after that receive the stored image immediately.
     */
    internal class DownloadSemaphore private constructor(
        private val parameters: Triple<Tables.Images.Type, Int, Any?>
    ) : Subject<Frontend.ImageResource>() {

        private var throwable: Throwable? = null
        private var complete: Boolean = false
        /**
         * Both maps only ever use this instance's own key. A missing key means no download has
         * started; a null value means one is running.
         */
        private val results: MutableMap<Triple<Tables.Images.Type, Int, Any?>, Frontend.ImageResource?> = mutableMapOf()
        private val waitingForDownload: Multimap<Triple<Tables.Images.Type, Int, Any?>, Observer<in Frontend.ImageResource>> =
            HashMultimap.create()

        companion object {
            // Private, and no shown code removes entries, so each key's instance and its stored
            // image stay for the life of the process.
            private val instances = mutableMapOf<Triple<Tables.Images.Type, Int, Any?>, DownloadSemaphore>()

            // Returns the same instance for equal keys; a new one is created on the first request.
            fun getInstance(
                type: Tables.Images.Type,
                guideID: Int,
                parameter: Any?
            ): DownloadSemaphore {
                val key = Triple(type, guideID, parameter)
                var instance = instances[key]

                if (instance == null) {
                    instance = DownloadSemaphore(parameters = key)
                    instances[key] = instance
                }
                return instance
            }
        }

        override fun getThrowable(): Throwable? {
            return throwable
        }

        override fun hasComplete() = complete

        override fun hasObservers(): Boolean {
            // True while at least one observer waits for this key's download.
            return waitingForDownload[parameters].isNotEmpty()
        }

        override fun hasThrowable(): Boolean = throwable != null

        override fun onComplete() {
            complete = true
            // Only waiting observers are completed; observers that already received the image in
            // subscribeActual are not.
            waitingForDownload[parameters].forEach { it.onComplete() }
        }

        override fun onError(e: Throwable) {
            throwable = e
            // The error is stored and replayed to each later subscriber before its normal case in
            // subscribeActual.
            waitingForDownload[parameters].forEach { it.onError(e) }
        }

        override fun onNext(image: Frontend.ImageResource) {
            // Storing the image turns later subscribers from waiting into immediate delivery.
            results[parameters] = image
            waitingForDownload[parameters].forEach {
                // A stored error reaches each waiter before the image.
                throwable?.let { e ->
                    it.onError(e)
                }
                it.onNext(image)

                // When onComplete came before this image, each waiter is also completed here.
                if (complete)
                    it.onComplete()
            }
        }

        override fun onSubscribe(d: Disposable) {}

        override fun subscribeActual(observer: Observer<in Frontend.ImageResource>) {
            // A stored error is delivered first; one of the three cases below still runs
            // afterwards.
            throwable?.let {
                observer.onError(it)
            }
            // No entry means no download is running yet. This subscriber is completed at once, and
            // the null entry makes later subscribers wait.
            if (!results.containsKey(parameters)) {
                Timber.d("The image for '$parameters' is not being loaded yet, permeable semaphore.")
                // Mark the image as downloading and let this first observer pass
                results[parameters] = null
                observer.onComplete()
            } else if (results[parameters] != null) {
                Timber.d("The image for '$parameters' has already been loaded.")
                observer.onNext(results[parameters]!!)
            } else {
                Timber.d("The image for '$parameters' is currently downloading.")
                // HashMultimap keeps equal observers only once, so the same observer subscribed
                // twice is notified once.
                waitingForDownload.put(parameters, observer)
            }
        }
    }
}
