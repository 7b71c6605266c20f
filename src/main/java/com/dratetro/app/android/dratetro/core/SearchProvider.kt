/*
 * Runs the app's searches on RxJava io threads and hands the results to caller-supplied observers.
 * The searches are a full-text search over a Guide's local search table, an online destination
 * search through the backend, a Guide search that merges a local cache query with a backend query,
 * and the loading of a Guide's quick search list. Each public method wraps one of the nested
 * ObservableOnSubscribe or CompletableOnSubscribe classes in Rx. updateSearch rebuilds the search
 * table that SearchCacheProvider queries, so local results depend on it having run for that Guide.
 * The destination searches keep their last Disposable, and the Guide search keeps one per term, so
 * that a newer search can cancel an older one.
 */
package com.dratetro.app.android.dratetro.core

import android.content.Context
import android.os.Looper
import androidx.annotation.Keep
import androidx.annotation.VisibleForTesting
import com.dratetro.app.android.dratetro.base.data.Backend
import com.dratetro.app.android.dratetro.base.data.Frontend
import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.app.android.dratetro.base.simplification.Cursors
import com.dratetro.app.android.dratetro.base.simplification.Databases
import com.dratetro.app.android.dratetro.base.simplification.SingletonHolder
import com.dratetro.app.android.dratetro.core.cache.DataHub
import com.dratetro.app.android.dratetro.core.networking.SemaphoreObservedBackendProvider
import com.dratetro.app.android.dratetro.core.networking.UnifiedBackendRequest
import com.dratetro.base.data.BochumTermin
import com.dratetro.cps.helper.LatLongUtils
import com.google.common.collect.ArrayListMultimap
import com.google.common.collect.Multimap
import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.CompletableOnSubscribe
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Observer
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import retrofit2.Response
import net.sqlcipher.database.SQLiteDatabase
import timber.log.Timber
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Local and Online Search provider
 *
 * Two different search engines available :
 *   - Local Search
 *   - Online Search
 */
@Keep
class SearchProvider private constructor (
        private val context: Context
) {
    /**
     * The constructor is private, so instances come from this companion, which is given the
     * constructor reference as its factory and takes a Context.
     */
    companion object : SingletonHolder<SearchProvider, Context>(::SearchProvider)

    /**
     * Subscription of the latest searchDestination call. The next call's doOnSubscribe reads this
     * field before the new Disposable is assigned, so it still holds the previous search, which
     * gets disposed there if it is running.
     */
    private var localSearchDisposable: Disposable? = null
    /**
     * Same role as localSearchDisposable, but for searchDestinationOnline.
     */
    private var onlineSearchDisposable: Disposable? = null
    /**
     * Maps a search term to the subscription of its running backend Guide search. It is written
     * from Rx callbacks on io threads while searchGuides iterates it on the caller's thread, hence
     * the concurrent map.
     */
    private val guideSearcher: MutableMap<String, Disposable> = ConcurrentHashMap()


    /**
     * Loads the quick search list of a Guide
     *
     * @param observer recieving the quick search entries
     * @param guideID ID of the Guide to load the list for
     * @param database database to read the list from
     */
    @Keep
    fun loadQuickSearch(
        observer: SingleObserver<List<Frontend.QuickSearch>>,
        guideID: Long,
        database: SQLiteDatabase = DataHub.getDataHub(context).cacheDatabase.readableDatabase
    ) {
        // The default database argument is resolved on the caller's thread when the method is
        // called, and the lambda below only hands that instance to QuickSearch.
        Timber.i("Loading quick search list for Guide '%d'.", guideID)

        val quickSearch = QuickSearch({ database }, guideID)

        // toList gathers every emitted entry, so the observer gets a single onSuccess, with an
        // empty list if the Guide has no rows, or onError if QuickSearch fails.
        Observable.create(quickSearch).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).toList().subscribe(observer)
    }

    /**
     * Searches for everything in a Guide based on a search string
     *
     * @param observer recieving the search results
     * @param guideID ID of the Guide to search in
     * @param term search string
     * @param limit maximum number of results (default: unlimited)
     * @param location current location to sort the results against
     */
    @Keep
    fun searchDestination(observer: SingleObserver<List<Frontend.Destination>>, guideID: Long, term: String, limit: Int = -1, location: Frontend.Location = Frontend.Location(0.0, 0.0, 0), database: SQLiteDatabase = DataHub.getDataHub(context).cacheDatabase.writableDatabase) {
        // The default location (0.0, 0.0, 0) is never null, so a distance expression is always
        // built for calls that rely on it.
        Timber.i("Searching for '%s' from %s in Guide %d", term, location, guideID)

        // The raw term is logged before any transformation. Without a DratetroManager instance the
        // logging is skipped and the search still runs.
        DratetroManager.getInstance()?.dataHub?.logSearchRequest(term)

        // The raw term goes in unchanged and SearchCacheProvider rewrites it into a full-text
        // expression. A limit of -1 ends up as LIMIT -1, which SQLite treats as no upper bound.
        val provider = SearchProvider.SearchCacheProvider({ database }, guideID, location, term, limit)

        // Both scheduler calls use io, so the query and the observer callbacks all run off the
        // main thread, which SearchCacheProvider requires.
        localSearchDisposable = Observable.create(provider).subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .doOnSubscribe {
                    // takeUnless yields null for an already disposed search, so dispose is only
                    // called on a previous search that is still running.
                    localSearchDisposable
                            ?.takeUnless  { it.isDisposed }.also {
                                it?.dispose()
                            }
                }
                .toList()
                .doOnSubscribe { t -> observer.onSubscribe(t) }
                .doOnSuccess { t -> observer.onSuccess(t) }
                .doOnError { t -> observer.onError(t) }
                // The observer got the error above; with no handler here Rx would rethrow it on the thread.
                .subscribe({ }, { })
    }

    /**
     * Uses the backend system to find destinations using the search API call
     *
     * This [Function] does not use caching.
     *
     * @param observer updated with newly found search results as they arrive from the backend
     * @param guideID target guide to search in
     * @param term search string
     * @param location current location of the user, if known
     */
    fun searchDestinationOnline(observer: Observer<List<BochumTermin>>, guideID: Int, term: String, location: Frontend.Location?, database: SQLiteDatabase = DataHub.getDataHub(context).cacheDatabase.writableDatabase) {
        // Each emission is one list of results from one backend search result, so the observer may
        // get several onNext calls before onComplete.
        Timber.i("Searching online for '%s' in Guide %d", term, guideID)

        // The database is passed as a lambda, so it is only resolved if the provider calls it.
        val provider = SearchBackendProvider(context, guideID = guideID, term = term, database = { database }, location = location )

        onlineSearchDisposable = Observable.create(provider).subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .doOnSubscribe {
                    // The observer receives the subscription before the previous online search is
                    // disposed, so it can cancel this search itself.
                    observer.onSubscribe(it)

                    onlineSearchDisposable
                            ?.takeUnless { it.isDisposed }.also {
                                it?.dispose()
                            }
                }
                .subscribe({
                    // The lambdas forward every signal, so this chain returns a Disposable while
                    // the observer still sees onNext, onError and onComplete.
                    observer.onNext(it)
                }, {
                    observer.onError(it)
                }, {
                    observer.onComplete()
                })
    }

    /**
     * Searches the local cache and the backend for Guides, that match the given string
     *
     * @param observer that gets notified of any new Guides as soon as they arrive. The [Observable] is closed as soon as both cache and backend are completed
     * @param term search string to search for
     */
    @Keep
    fun searchGuides(observer: SingleObserver<List<Backend.GuideAbstract>>, term: String, userPosition: Frontend.Location) {
        // cancel running backend searches for other terms
        guideSearcher.filter { it.key != term }.forEach { (_, disposable) ->
            disposable.dispose()
        }

        // Cache and backend results are merged into one stream, and toList turns it into a single
        // list that arrives only after both sources terminate. The 45-second timeout applies to
        // the backend source before its first item and between items. When it fires, the merged
        // stream errors, and the observer gets onError instead of a list.
        Observable.create(GuidesSearch.CacheProvider(context, term = term, location = userPosition))
                .subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .mergeWith(Observable.create(GuidesSearch.BackendProvider(context, term = term, location = userPosition))
                        .doOnSubscribe {
                            // Registers the backend subscription under its term so that a later
                            // call with a different term can dispose it in the loop above.
                            guideSearcher[term] = it
                        }
                        .doOnTerminate {
                            // doOnTerminate runs on onComplete or onError, so the map entry is
                            // dropped once the backend search finishes either way.
                            guideSearcher.remove(term)
                        }
                        .timeout(45L, TimeUnit.SECONDS)
                )
                .distinct { it.guideID }
                .toList()
                .subscribe(observer)
    }

    /**
     * Reinitializes contents of the search table in database by copying all tags of the Guide against which
     * search should be performed.
     *
     * Subscribe to returned [Completable] for completion.
     *
     * @param guideID ID of the Guide in which to update
     */
    internal fun updateSearch(guideID: Int, database: SQLiteDatabase = DataHub
            .getDataHub(context)
            .cacheDatabase.writableDatabase): Completable {
        // The Completable is cold, so nothing is rebuilt until the caller subscribes. The work
        // then runs on io and completion is delivered on the computation scheduler.
        return Completable
                .create(SearchCacheMaintenance(database, guideID))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
    }

    /**
     * Provides a [Function] to perform a local database search, wrapped for an [Observable].
     */
    class SearchCacheProvider(
            database: () -> SQLiteDatabase,
            guideID: Long,
            location: Frontend.Location? = null,
            term: String,
            private val limit: Int = -1
    ) : DestinationsListProvider.DestinationProvider(database, guideID, location) {
        /**
         * Starts as the raw term. subscribe overwrites it with the full-text expression it builds,
         * and that expression is also what the error log prints.
         */
        private var query = term

        override fun subscribe(observer: ObservableEmitter<Frontend.Destination>) {
            // require throws IllegalArgumentException outside the try block. Observable.create
            // catches exceptions thrown from subscribe and delivers them as onError.
            require(Looper.getMainLooper().thread != Thread.currentThread())
            try {
                // Worked example for the term "1234", traced through the steps below. Stripping
                // "#" and replacing punctuation leave "1234". The token rule gives "1234*".
                // roomquery gives "*1234" and then "1234". contentquery gives "*1*234" and then
                // "1*234". querycpy gives "*12*34" and then "12*34". The final expression is
                // "(1234*) OR (1234) OR (1*234) OR (12*34)".
                if (query != "#") {
                    // a lone '#' skips full-text matching and lists all destinations of the Guide
                    val strippedQuery = query.replace("#", "")
                    query = strippedQuery
                    // Every character that is neither a word character, a digit nor whitespace
                    // becomes "_". This step only applies to the first alternative; the others are
                    // built from strippedQuery.
                    query = query.replace("[^\\w\\d\\s]".toRegex(), "_")
                    // A token of two or more characters that starts the string or follows
                    // whitespace gets "*" appended, so "Room 12a" becomes "Room* 12a*".
                    // Single-character tokens are left alone.
                    query = query.replace("(\\s|\\t|$|^)([^$\\s\\t]{2,})".toRegex(), "$1$2*")
                    
		    // This length is greater than 1 only when strippedQuery has at least two characters,
		    // because the steps above never shorten it. That guarantees the substring(0, 1) calls
		    // below never see an empty string.
		    if (query.length > 1) { // only add OR if there is a searchterm left i.e. more than the trailing "*" of above line
                        // A whitespace that follows another whitespace, or follows a lone leading
                        // non-space character, becomes "+", so "a b" turns into "a+b".
                        query = query.replace("([\\s\\t]|^[^\\s])[\\s\\t]".toRegex(), "$1+")
                        // Puts "*" before every digit run, so "Room 12a" becomes "Room *12a". A
                        // leading "*" produced this way is cut off below.
                        var roomquery = strippedQuery.replace("(\\d+)".toRegex(), "*$1")
                        val frontchar = roomquery.substring(0, 1)
                        if (frontchar.equals("*") ) {
                            roomquery = roomquery.substring(1)
                        }
                        // Splits each digit run of two or more digits after its first digit, so
                        // "12" becomes "*1*2". The leading "*" is removed below, as for roomquery.
                        var contentquery = strippedQuery.replace("(\\d)(\\d+)".toRegex(), "*$1*$2")
                        val front = contentquery.substring(0,1)
                        if(front.equals("*")) {
                            contentquery = contentquery.substring(1)
                        }
                        // Needs at least three digits in a row, and splits them after the first
                        // two: "1234" becomes "*12*34", while "12" stays unchanged.
                        var querycpy = strippedQuery.replace("(\\d{2})(\\d+)".toRegex(), "*$1*$2")
                        val frontal = querycpy.substring(0,1)
                        if (frontal.equals("*")) {
                            querycpy = querycpy.substring(1)
                        }
                        // The four forms are OR-ed, so a row matches if any of the forms matches
                        // it.
                        query = "(${query}) OR (${roomquery}) OR (${contentquery}) OR (${querycpy})"

			
                    } else {
                        // Covers a stripped query of zero or one character: "a" becomes "a*" and
                        // "" becomes "*".
                        query += "*"
                    }

                    query = query.replace("[.,\\-_]".toRegex(), "_")
                }
                // At this point query is either the built expression or the untouched "#".
                Timber.w("Searching local cache for '%s'.", query)

                val database = initDatabase()
                Databases(database)
                val databases = Databases(database)

                // Checked before querying. Any exception raised here lands in the catch below and
                // reaches the observer through tryOnError.
                databases.requireAll(true, Tables.Search.tableName)

                // Without a location the SELECT gets the literal 0, and ordering falls back to
                // tag_id instead of the distance alias.
                val method = location?.let {
                    Tables.Methods.DistanceWithFloor(latitude1 = "lat", longitude1 = "lon", latitude2 = it.latitude.toString(), longitude2 = it.longitude.toString(), floor = it.floor)
                }

                // SQLite numbers named parameters by their first appearance. With the MATCH
                // clause, @searchterms is bound first and @gid second. Without it, @gid is the
                // only parameter, which is why args changes shape along with the clause.
                val where = if(query != "#") "${Tables.Search.tableName} MATCH @searchterms AND" else ""
                val args = if(query != "#") arrayOf(query, guideID) else arrayOf(guideID)

                // GROUP BY id merges the several rows a tag can have (its main entry, room
                // contents, keywords and suffixes) into one result. ORDER BY static_rank puts
                // rank-1 entries written by SearchCacheMaintenance before rank-2 suffix rows, and
                // then sorts by rank and distance.
                val cursor = database.rawQuery("""
                        SELECT 
                            s.tag_id AS id, 
                            s.guide_id AS building_id,
                            s.description AS description,
                            s.floor AS floor, 
                            s.lat AS lat, 
                            s.lon AS lon, 
                            s.displayname AS displayname,
                            ${method ?: "0"},
                            (
                                SELECT region_name 
                                FROM ${Tables.Region.tableName} AS r 
                                JOIN ${Tables.Region.Tag.tableName} AS rt ON (r.id = rt.region_id)
                                WHERE rt.tag_id = s.tag_id
                            ) AS region_name
                        FROM ${Tables.Search.tableName} AS s
                        WHERE 
                            displayname != '' AND 
                            $where
                            guide_id = @gid
                        GROUP BY id 
                        ORDER BY  static_rank, rank, ${method?.resultAlias ?: "tag_id"}
                        LIMIT $limit;
                    """, args)

                // use closes the cursor even if building a destination throws, and the exception
                // then goes on to the catch below.
                cursor.use {
                    while (it.moveToNext()) {
                        val destination = getDestination(Cursors(it), method?.resultAlias)

                        observer.onNext(destination)
                    }
                }

                // Completion is only signalled after every row has been emitted, which lets toList
                // in searchDestination deliver the full list.
                observer.onComplete()
            } catch (exception: Exception) {
                Timber.e(exception, "Error while searching local cache for '%s'.", query)

                // tryOnError does not route the error to the global Rx error handler when the
                // search has already been disposed, which happens when a newer search replaces it.
                observer.tryOnError(exception)
            }
        }
    }

    /**
     * Abstraction class for retrieving the quick search list for Guide
     */
    class QuickSearch(val database: () -> SQLiteDatabase, val guideID: Long) : ObservableOnSubscribe<Frontend.QuickSearch> {
        /**
         * Emits one entry per quick search row of the Guide, then completes.
         */
        override fun subscribe(observer: ObservableEmitter<Frontend.QuickSearch>) {
            require(Looper.getMainLooper().thread != Thread.currentThread())

            // database() is called outside the try block. If it throws, Observable.create turns
            // that into onError.
            val databases = Databases(database())

            try {
                databases.requireAll(true, Tables.Guide.QuickSearch.tableName)

                // The Guide ID is bound as a string to the single parameter @gid.
                val cursor = databases.query(table = Tables.Guide.QuickSearch.tableName, selection = "building_id = @gid", selectionArgs = arrayOf(guideID.toString()))

                cursor.use {
                    val cursors = Cursors(cursor)

                    while (it.moveToNext()) {
                        // imagery is built from the image column, a dot, and the extension column.
                        observer.onNext(Frontend.QuickSearch(query = cursors.getString("searchterm"),
                                secondaryQuery = cursors.tryString("second_searchterm"),
                                description = cursors.getString("description"),
                                imagery = cursors.tryString("image") + "." + cursors.tryString("extension"),
                                buildingId = cursors.getInt("building_id")))


                    }
                }

                // Any exception after the main-thread check, including one from a missing table,
                // ends the stream through tryOnError instead.
                observer.onComplete()
            } catch (exception: Exception) {
                observer.tryOnError(exception)
            }
        }
    }

    /**
     * Fills or refills search table in database with data provided
     */
    @VisibleForTesting
    class SearchCacheMaintenance(val database: SQLiteDatabase, val guideID: Int) : CompletableOnSubscribe {

        /**
         * Selects the Guide's tags that are not hidden from search (a NULL hideFromSearch counts
         * as 0) and hands them to insertSuffixes, which adds one search row per suffix of each
         * display name.
         */
        private fun createSearchSuffixes() {

            Timber.d("Creating search suffixes")

            insertSuffixes("""
                    SELECT 
                        id AS tag_id, 
                        displayname AS displayname, 
                        description AS description, 
                        lat AS lat, 
                        lon AS lon, 
                        floor AS floor,
                        building_id AS guide_id
                    FROM ${Tables.Tag.Details.tableName}
                    WHERE building_id = @bid AND CAST(IFNULL(hideFromSearch, 0) AS INTEGER) != 1;
                """)
        }

        private fun insertSuffixes(query: String) {
            val cursor = database.rawQuery(query, arrayOf(guideID.toString()))

            cursor.use {
                c ->
                while (c.moveToNext()) {
                    // each row gets its own transaction; failures are logged and the row is skipped
                    try {
                        // Each tag row gets its own transaction, so a failure only rolls back that
                        // tag's suffix rows.
                        database.beginTransaction()
                        val dName = c.getString(c.getColumnIndex("displayname"))

                        // Names of 4 characters or fewer produce no suffixes, because the range
                        // below is then empty.
                        if (dName != null && dName.length > 3) {
                            val tagName = c.getString(c.getColumnIndex("tag_id"))
                            val lat = c.getDouble(c.getColumnIndex("lat"))
                            val lon = c.getDouble(c.getColumnIndex("lon"))
                            val floor = c.getInt(c.getColumnIndex("floor"))
                            val guide_id = c.getInt(c.getColumnIndex("guide_id"))


                            // skip the first character and the last three characters
                            for (i in 1 until (dName.length - 3)) {
                                // Example: for "A Hall" (length 6), i runs from 1 to 2. i = 1 is a
                                // space and is skipped, and i = 2 inserts "Hall". The shortest
                                // suffix stored is always 4 characters long.
                                if (dName.substring(i, i + 1) != " ") { // ignore whitespace
                                    // The suffix is stored as searchname while displayname keeps
                                    // the full name. static_rank 2 ranks these rows after the full
                                    // entries. This lets a term match text that starts partway
                                    // into a name.
                                    val term = dName.substring(i) // suffix starting at i
                                    val statement = """
                                        INSERT INTO ${Tables.Search.tableName} 
                                        (
                                            'tag_id', 
                                            'displayname', 
                                            'searchname', 
                                            'description', 
                                            'lat', 
                                            'lon', 
                                            'floor',
                                            'guide_id',
                                            'static_rank'
                                        ) VALUES (@tagId, @name, @searchname, NULL, @lat, @lon, @floor, @bid, 2)
                                        """
                                    // The seven values bind to @tagId, @name, @searchname, @lat,
                                    // @lon, @floor and @bid in that order. description is the
                                    // literal NULL.
                                    database.execSQL(statement, arrayOf(tagName, dName, term, lat, lon, floor, guide_id))
                                }
                            }
                        }
                        // This also runs for names too short to produce suffixes, and then commits
                        // an empty transaction.
                        database.setTransactionSuccessful()
                    } catch (e: Exception) {
                        Timber.w("Something went completely wrong %s", e.localizedMessage)

                    } finally {
                        // endTransaction commits if setTransactionSuccessful was reached, and
                        // otherwise rolls back that row's inserts.
                        if (database.isOpen && database.inTransaction() && database.isDbLockedByCurrentThread)
                            database.endTransaction()
                    }

                }

            }

        }

        /**
         * Rebuilds the search table for one Guide inside one transaction, then adds the suffix
         * rows in separate per-row transactions.
         */
        override fun subscribe(emitter: CompletableEmitter) {
            Timber.d("Updating search cache")

            // Inserts one row per visible tag, using the tag's own description.
            val regionSearchStatement =
                    """
                    INSERT INTO ${Tables.Search.tableName} 
                    (
                        'tag_id', 
                        'displayname', 
                        'searchname', 
                        'description', 
                        'lat', 
                        'lon', 
                        'floor',
                        'guide_id',
                        'static_rank'
                    ) 
                    SELECT 
                        id AS tag_id, 
                        displayname AS displayname, 
                        displayname AS searchname, 
                        description AS description, 
                        lat AS lat, 
                        lon AS lon, 
                        floor AS floor,
                        building_id AS guide_id,
                        1
                    FROM ${Tables.Tag.Details.tableName}
                    WHERE building_id = @bid AND CAST(IFNULL(hideFromSearch, 0) AS INTEGER) != 1;
                """

            // Inserts one row per room content linked to a visible tag, with the content as
            // description, so a search can find a tag through what its room holds.
            val roomSearchStatement =
                    """
                    INSERT INTO ${Tables.Search.tableName} 
                    (
                        'tag_id', 
                        'displayname', 
                        'searchname', 
                        'description', 
                        'lat', 
                        'lon', 
                        'floor',
                        'guide_id',
                        'static_rank'
                    ) 
                    SELECT 
                        t.id AS tag_id, 
                        t.displayname AS displayname, 
                        t.displayname AS searchname, 
                        rhc.content AS description, 
                        t.lat AS lat, 
                        t.lon AS lon, 
                        t.floor AS floor,
                        t.building_id  AS  guide_id,
                        1
                    FROM ${Tables.Tag.Details.tableName} AS t 
                    INNER JOIN ${Tables.Room.Tag.tableName} AS thr ON (thr.tag_id = t.id) 
                    INNER JOIN ${Tables.Room.Content.tableName} AS rhc ON (rhc.room_id = thr.room_id)
                    WHERE building_id = @bid AND CAST(IFNULL(hideFromSearch, 0) AS INTEGER) != 1;
                """

            // Inserts one row per keyword linked to a visible tag, with the keyword as
            // description.
            val keywordSearch =
                    """
                    INSERT INTO ${Tables.Search.tableName} 
                    (
                        'tag_id', 
                        'displayname', 
                        'searchname', 
                        'description', 
                        'lat', 
                        'lon', 
                        'floor',
                        'guide_id',
                        'static_rank'
                    ) 
                    SELECT 
                        t.id AS tag_id, 
                        t.displayname AS displayname, 
                        t.displayname AS searchname, 
                        k.keyword AS description, 
                        t.lat AS lat, 
                        t.lon AS lon, 
                        t.floor AS floor,
                        t.building_id AS guide_id,
                        1
                    FROM ${Tables.Tag.Details.tableName} AS t 
                    INNER JOIN ${Tables.Tag.Keywords.tableName} AS thk ON (thk.tag_id = t.id) 
                    INNER JOIN ${Tables.Keyword.tableName} AS k ON (k.id = thk.keyword_id) 
                    WHERE building_id = @bid AND CAST(IFNULL(hideFromSearch, 0) AS INTEGER) != 1;
                """

            // Only set once the transaction has been marked successful. The finally block reads it
            // to decide whether suffixes are added.
            var rebuilt = false
            try {
                // Runs before beginTransaction, so if it throws there is nothing to roll back.
                Databases(database).requireAll(true, Tables.Room.Tag.tableName, Tables.Room.Content.tableName, Tables.Tag.Keywords.tableName, Tables.Keyword.tableName)

                database.beginTransaction()

                // The search table is dropped and recreated inside the transaction, so a failure
                // in any later step rolls back to the previous table.
                Databases(database).drop(Tables.Search)
                Tables.Tag.Details.create(database)
                Tables.Search.create(database)

                // The statements run in this order, and each binds its single @bid parameter to
                // guideID as a string.
                listOf(regionSearchStatement, roomSearchStatement, keywordSearch).forEach {
                    database.execSQL(it, arrayOf(guideID.toString()))
                }

                // Marking success only here means that endTransaction in finally commits only when
                // all three inserts ran.
                database.setTransactionSuccessful()
                rebuilt = true
                Timber.d("Updated search cache.")
            } catch (exception: Exception) {
                Timber.e(exception, "Failed to populate FTS table in %s", database.path)

                emitter.onError(exception)
            } finally {
                // Ends the transaction on both paths, committing after success and rolling back
                // after an exception.
                if (database.isOpen && database.inTransaction() && database.isDbLockedByCurrentThread) {
                    Timber.d("Ending database transaction.")
                    database.endTransaction()
                }

                // Runs in finally, after the transaction has ended; suffixes are added only when
                // the rebuild succeeded. After onError the emitter ignores the following onComplete.
                if (rebuilt) {
                    createSearchSuffixes()
                }

                emitter.onComplete()

                Timber.d("Completed search cache update.")
            }
        }
    }

    /***
     * Function for subscribing to the backend
     *
     * This [Function] DOES NOT cache the search results.
     */
    @VisibleForTesting
    internal class SearchBackendProvider(context: Context, private val database: () -> SQLiteDatabase = { DataHub.getDataHub(context).cacheDatabase.writableDatabase }, private val guideID: Int, private val term: String, private val location: Frontend.Location?) : SemaphoreObservedBackendProvider<String, List<BochumTermin>>(context) {
        // One multimap per class, shared by every instance. It is keyed by the term given as
        // parameter.
        companion object {
            val semaphore: Multimap<String, ObservableEmitter<List<BochumTermin>>> = ArrayListMultimap.create()
        }
        // description, semaphores and parameter are the values this class supplies to
        // SemaphoreObservedBackendProvider.
        override val description = "searching in Guide for '$term'"

        override val semaphores: Multimap<String, ObservableEmitter<List<BochumTermin>>> = semaphore

        override val parameter: String = term

        // Adds a single search function for this Guide and term to the backend request.
        override fun addBackendFunctions(builder: UnifiedBackendRequest.Builder): UnifiedBackendRequest.Builder
                = builder.add(UnifiedBackendRequest.SearchFunction(guideID, term))


        // Takes the SEARCH entry from the response body. Nothing is emitted if the body is null or
        // the entry is not a list.
        override fun onSuccess(response: Response<UnifiedBackendRequest.StrictResponse>) {
            require(Looper.getMainLooper().thread != Thread.currentThread())

            val result = response.body()?.let {
                it.get(UnifiedBackendRequest.Builder.Function.SEARCH)
            } as? List<UnifiedBackendRequest.SearchFunction.Result>


            result?.forEach {
                // Skips results without a payload. Each remaining result's providers list becomes
                // one onNext, which searchDestinationOnline forwards as is.
                val searchResult = it.result ?: return@forEach

                observer.onNext(searchResult.providers)
            }
        }
    }


    /**
     * Groups the two Guide search sources that searchGuides merges. It has no members of its own.
     */
    abstract class GuidesSearch {

        /**
         * Sends a Guide search for the term. Each returned Guide that has a root tag is cached and
         * emitted with its position and its distance from the user.
         */
        internal class BackendProvider(context: Context, private val database: () -> SQLiteDatabase = { DataHub.getDataHub(context).cacheDatabase.writableDatabase }, private val term: String, private val location: Frontend.Location) : SemaphoreObservedBackendProvider<String, Backend.GuideAbstract>(context = context) {
            companion object {
                val semaphore: Multimap<String, ObservableEmitter<Backend.GuideAbstract>> = ArrayListMultimap.create()
            }
            override val description = "searching Guides for '$term'"

            override val parameter: String = term

            override val semaphores: Multimap<String, ObservableEmitter<Backend.GuideAbstract>> = semaphore

            override fun addBackendFunctions(builder: UnifiedBackendRequest.Builder) = builder.add(UnifiedBackendRequest.GuideSearchFunction(term))

            override fun onSuccess(response: Response<UnifiedBackendRequest.StrictResponse>) {
                require(Looper.getMainLooper().thread != Thread.currentThread())
                // The lambda is resolved once here. The lambda itself, not this instance, is what
                // gets passed to Cacher below.
                val database = database()

                // These tables are set up before any Guide is cached.
                Tables.Address.create(database)
                Tables.Guide.List.create(database)

                (response.body()?.get(UnifiedBackendRequest.Builder.Function.GUIDE_SEARCH) as? List<UnifiedBackendRequest.GuideSearchFunction.Result>)?.forEach { response ->
                    val cacher = GuidesListProvider.Cacher(context, this.database)

                    // Inside this loop, response names one result list, which shadows the method
                    // parameter. Each list is cached in its own transaction.
                    database.beginTransaction()

                    var success = true

                    // Guides without a root tag are neither cached nor emitted, but they are still
                    // counted in the size that the logs below report.
                    response.filter { it.rootTag != null }.forEach {
                        val distance = Backend.LatLong(it.address.latitude, it.address.longitude)

                        // Because of &&, once one Guide fails to cache, apply is not called for
                        // the remaining Guides. The batch is rolled back anyway.
                        success = success && try {
                            cacher.apply(it)
                        } catch (e: Exception) {
                            false
                        }

                        // Every kept Guide is emitted whether or not caching succeeded.
                        observer.onNext(it.copy(position = distance, distance = LatLongUtils.distance(location, distance)))
                    }

                    // The whole batch commits only if every apply returned true and none threw.
                    if (success) {
                        Timber.v("Received %d Guides from backend.", response.size)

                        database.setTransactionSuccessful()
                    } else {
                        Timber.w("Failed to cache %d Guides received from backend.", response.size)
                    }

                    // Without setTransactionSuccessful, this rolls back every Guide cached in the
                    // batch.
                    database.endTransaction()
                }
            }

        }

        /**
         * Finds Guides in the local cache whose name, street, city or administrative area contains
         * the term. Results are ordered by distance from the given location.
         */
        class CacheProvider(
                context: Context,
                private val database: () -> SQLiteDatabase = { DataHub.getDataHub(context).cacheDatabase.writableDatabase },
                private val term: String,
                private val location: Frontend.Location) : ObservableOnSubscribe<Backend.GuideAbstract> {
            override fun subscribe(observer: ObservableEmitter<Backend.GuideAbstract>) {
                require(Looper.getMainLooper().thread != Thread.currentThread())

                Timber.v("Querying local cache for Guides matching '%s'.", term)

                try {

                    val databases = Databases(database())
                    // Uses the named parameters @lat and @lon, which are bound to the location in
                    // the query below.
                    val method = Tables.Methods.Distance("lat", "lon", "@lat", "@lon")

                    // If any of the four tables is missing, no query runs and the source completes
                    // without items. The backend source can still supply Guides.
                    if (databases.areTablesPresent(Tables.Tag.tableName, Tables.Guide.tableName, Tables.Address.tableName, Tables.Guide.List.tableName)) {
                        // The inner UNION combines listed Guides with Guides whose root tag (the
                        // tag with no parent) is in the Tag table, and drops duplicate rows.
                        // Parameters bind in the order they first appear in the SQL, so the args
                        // array has to follow that order, with @term last. LIKE is
                        // case-insensitive for ASCII letters in SQLite by default.
                        val cursor = databases.rawQuery("""
                                SELECT DISTINCT
                                    _id,
                                    address_id,
                                    name,
                                    roottag,
                                    id,
                                    city,
                                    thoroughfare,
                                    thoroughfare_no,
                                    postalcode,
                                    lat,
                                    lon,
                                    administrativarea,
                                    $method
                                FROM (
                                    SELECT
                                        _id,
                                        address_id,
                                        name,
                                        roottag
                                    FROM ${Tables.Guide.List.tableName}
                                    UNION 
                                    SELECT
                                        g.id AS _id,
                                        address_id,
                                        name,
                                        t.id AS roottag
                                    FROM ${Tables.Guide.tableName} AS g
                                    JOIN ${Tables.Tag.tableName} AS t ON (building_id = _id)
                                    WHERE parent_id IS NULL
                                )
                                INNER JOIN ${Tables.Address.tableName} AS a ON (a.id = address_id)
                                WHERE
                                    name LIKE '%' || @term || '%'
                                    OR
                                    a.thoroughfare LIKE '%' || @term || '%'
                                    OR
                                    a.city LIKE '%' || @term || '%'
                                    OR
                                    a.administrativarea LIKE '%' || @term || '%'
                                ORDER BY ${method.resultAlias}
                            """, arrayOf(location.latitude.toString(), location.longitude.toString(), term))

                        cursor.use {
                            while (it.moveToNext()) {
                                observer.onNext(Backend.GuideAbstract(it))
                            }
                        }
                    }

                    // onComplete is signalled even when the tables are missing. The merge in
                    // searchGuides needs both sources to terminate before toList can emit.
                    observer.onComplete()
                } catch (e: Exception) {
                    // The error reaches searchGuides' merged stream, so the observer gets onError
                    // instead of the list.
                    Timber.w(e, "Error while querying local cache for Guides matching '%s'.", term)

                    observer.onError(e)
                }
            }

        }

    }
}
