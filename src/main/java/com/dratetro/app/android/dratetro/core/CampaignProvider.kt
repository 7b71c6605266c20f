/*
 * Reads campaigns from a local SQLCipher cache and, when the cache has no rows for a requested
 * guide or rejects its parameters, fetches that guide's campaigns from the backend and writes them
 * back. get builds the chain. getProvider emits Campaign objects from CacheProvider and switches
 * to getBackendProvider on error. The backend stream is shared between a CampaignCacher and the
 * caller. Each campaign is then expanded into FrontEndCampaign entries, given its subscribed flag
 * and gathered into one list. The campaign rows' 'updated' column ties the parts together:
 * CampaignCacher stamps it, getBackendProvider refetches a guide only once its oldest stamp has
 * timed out, and CacheMaintainer refetches stale rows in the background. A negative-id
 * DefaultProvider placeholder is cached when the backend returns nothing, so an empty guide still
 * gets a fresh row, while the filters keep it out of results.
 */
package com.dratetro.app.android.dratetro.core

import android.content.ContentValues
import android.content.Context
import android.os.Looper
import androidx.annotation.Keep
import androidx.annotation.VisibleForTesting
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.app.android.dratetro.base.simplification.Cursors
import com.dratetro.app.android.dratetro.base.simplification.Databases
import com.dratetro.app.android.dratetro.base.simplification.Instants
import com.dratetro.app.android.dratetro.base.simplification.TimeOut
import com.dratetro.app.android.dratetro.core.cache.CacheMaintenanceEngine
import com.dratetro.app.android.dratetro.core.cache.DataHub
import com.dratetro.app.android.dratetro.core.networking.ObservedBackendProvider
import com.dratetro.app.android.dratetro.core.networking.UnifiedBackendRequest
import com.dratetro.base.data.Campaign
import com.dratetro.base.data.Campaign.Trigger.AreaTrigger
import com.dratetro.base.data.Campaign.Trigger.BeaconTrigger
import com.dratetro.base.data.Campaign.Trigger.TimeTrigger
import com.dratetro.base.data.Coordinate
import com.dratetro.base.data.FrontEndCampaign
import com.dratetro.base.data.OffsetTime
import com.google.common.base.Joiner
import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Observer
import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.SingleObserver
import io.reactivex.SingleOnSubscribe
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlin.math.absoluteValue
import kotlin.time.ExperimentalTime
import net.sqlcipher.database.SQLiteDatabase
import org.threeten.bp.Clock
import org.threeten.bp.Instant
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

/**
 * Holds only the Context, which the default database lambdas and the backend providers use. Every
 * query method takes a database lambda that defaults to the DataHub cache database's writable
 * connection, and invokes it whenever it needs a connection.
 */
public class CampaignProvider(private val context: Context) {
    /**
     * Runs the whole lookup and delivers one list to the observer. The types default depends on
     * subscribed: with subscribed null every realm type is searched, otherwise only TIME. active
     * defaults to null here, so the cache does no running or not-running filtering unless asked.
     * Errors in the provider chain are logged and turned into an empty list, so the observer gets
     * onSuccess rather than onError. The require below, however, throws synchronously to the
     * caller of get.
     */
    @Keep
    @OptIn(ExperimentalTime::class)
    public fun get(
        observer: SingleObserver<List<FrontEndCampaign>>,
        campaignID: Int? = null,

        triggerID: Int? = null,
        tagID: String? = null,
        guideID: Int? = null,

        subscribed: Boolean? = null,
        active: Boolean? = null,

        types: Array<Tables.Campaign.Realm.Type>? =
                if(subscribed == null) Tables.Campaign.Realm.Type.values()
                else arrayOf(Tables.Campaign.Realm.Type.TIME),
        kinds: Array<Campaign.Type>? = Campaign.Type.values(),

        startDate: Instant? = null,
        endDate: Instant? = null,

        database: () -> SQLiteDatabase = { DataHub.getDataHub(context).cacheDatabase.writableDatabase }
    ) {
        // A subscribed=true search must be limited to TIME. Example: subscribed = true with types
        // [TIME, AREA] throws IllegalArgumentException here, before anything runs, and so does
        // types null. subscribed = false is not checked here, but CacheProvider later demands TIME
        // among the types. An empty types array passes, because all{} over no elements is true.
        require(subscribed != true || types?.all { it == Tables.Campaign.Realm.Type.TIME } == true) { "Only time based campaigns can be subscribed to." }

        // Each Campaign becomes a set through toTimeBasedCampaigns, and markSubscribed flattens
        // that set into single entries carrying their subscribed flag. toList emits only after the
        // source completes, so nothing reaches the observer while the cache or backend is still
        // running. An empty set adds no entries.
        val source = this.getProvider(
            campaignID = campaignID,
            triggerID = triggerID,
            tagID = tagID,
            guideID = guideID,
            subscribed = subscribed,
            kinds = kinds,
            types = types,
            active = active,
            startDate = startDate,
            endDate = endDate,
            database = database
        ).map(::timeBasedCampaigns)

            .flatMap { markSubscribed(database, it) }
            .toList()
            .doOnError(::logBackendFailure)
            .onErrorReturn(::emptyCampaignsOnError)

        // getProvider applies subscribeOn and observeOn with Schedulers.io(), so the chain starts
        // on an io thread and the observer is also called on an io thread, never on the caller's
        // thread.
        source.subscribe(observer)
    }

    /**
     * Shortcut for currently running campaigns with TIME triggers, optionally limited to one tag.
     * subscribed stays null, so subscription state does not filter. With tagID null no guide can
     * be resolved, because getGuideID gets only nulls, so the backend fallback is an empty
     * Observable and only the cache is read.
     */
    @Keep
    public fun getActiveRepeatingCampaigns(
        observer: SingleObserver<List<FrontEndCampaign>>,
        tagID: String?,
        database: () -> SQLiteDatabase = { DataHub.getDataHub(context).cacheDatabase.writableDatabase }
    ) = get(
        observer = observer,
        tagID = tagID,
        active = true,
        types = arrayOf(Tables.Campaign.Realm.Type.TIME),
        database = database
    )

    /**
     * Returns a guide's campaigns from the backend, but only when the guide's cached data has
     * timed out. When guideID is null or the cache is still fresh, it returns an empty Observable.
     * The timeout read and the CampaignCacher subscription happen when this method is called, not
     * when the result is subscribed. The backend source is only subscribed once a second
     * subscriber arrives.
     */
    @VisibleForTesting
    fun getBackendProvider(
        guideID: Int? = null,
        campaignID: Int? = null,
        triggerID: Int? = null,
        tagID: String? = null,
        kinds: Array<Campaign.Type>? = null,
        types: Array<Tables.Campaign.Realm.Type>? = null,
        startDate: Instant? = null,
        endDate: Instant? = null,
        database: () -> SQLiteDatabase
    ): Observable<Campaign> {
        // Without a guide there is nothing to request, since the backend call is made per guide.
        if(guideID == null) return Observable.empty<Campaign>()

        val databases = Databases(database.invoke())
        // With ascending order the first value read is the oldest 'updated' stamp among the
        // guide's campaign rows, so one stale row makes the whole guide count as timed out.
        val row = databases.singleStringValue(
            table = Tables.Campaign.tableName,
            column = "updated",
            selection = "guide_id = @gid",
            selectionArgs = guideID.toString(),
            orderBy = "updated ASC"
        )
        // No cached row gives null and therefore true, so a guide never fetched before is always
        // requested. Example: if one row is older than TimeOut.CAMPAIGN allows, the result is true
        // and the backend is queried. If all rows are fresh, the result is false and the method
        // returns an empty Observable.
        val timedOut = row?.let {
            TimeOut.CAMPAIGN.hasPassed(Instants.parse(it))
        } ?: true

        if(timedOut) {
            // publish().autoConnect(2) shares one backend source between the CampaignCacher
            // subscribed below and the filtered stream returned to the caller. It connects only
            // when both have subscribed, and only then are the guide's rows deleted and the
            // request made. doOnSubscribe sits upstream of publish, so the delete runs once per
            // connection. switchIfEmpty sits after the share, so each of the two subscribers gets
            // its own DefaultProvider placeholder when the backend emits nothing.
            val backend = Observable
                .create(
                    BackendProvider(
                        context = context,
                        guideID = guideID,
                        campaignID = null,
                        startDate = startDate,
                        endDate = endDate
                    )
                )
                .doOnSubscribe { deleteGuideCampaigns(database, guideID) }
                .publish()
                .autoConnect(2)
                .switchIfEmpty(Single.create(DefaultProvider(guideID = guideID)).toObservable())

            // First of the two subscribers. The cacher writes every campaign that comes back,
            // including a placeholder, into the cache tables.
            backend.subscribe(
                CampaignCacher(
                    guideID = guideID,
                    databaseProvider = database
                )
            )

            // The caller's subscription becomes the second subscriber and triggers the connection.
            // The request is made for the whole guide, without campaign, tag, trigger or kind
            // filters, so matchesFilters applies them here and also drops the negative-id
            // placeholder.
            val filtered = backend.filter {
                matchesFilters(campaignID, tagID, triggerID, kinds, types, it)
            }
            return filtered
        }
        else {
            // The guide's cache is still fresh, so the backend adds nothing and the caller keeps
            // only what the cache emitted.
            return Observable.empty()
        }
    }

    /**
     * Emits cached Campaigns that match the filters, and continues with the backend stream if the
     * cache stream errors. CacheProvider receives the guideID exactly as given. The backend
     * receives usedGuideID, which falls back to a guide resolved from the tag, campaign or
     * trigger. Here active defaults to true, unlike get, which passes its own default of null.
     */
    fun getProvider(
        campaignID: Int? = null,
        triggerID: Int? = null,
        tagID: String? = null,
        guideID: Int? = null,
        subscribed: Boolean? = null,
        kinds: Array<Campaign.Type>? = Campaign.Type.values(),
        types: Array<Tables.Campaign.Realm.Type>? =
            if(subscribed == null) Tables.Campaign.Realm.Type.values()
            else arrayOf(Tables.Campaign.Realm.Type.TIME),
        active: Boolean? = true,
        startDate: Instant? = null,
        endDate: Instant? = null,
        database: () -> SQLiteDatabase = { DataHub.getDataHub(context).cacheDatabase.writableDatabase }
    ): Observable<Campaign> {
        val cacheProvider = CacheProvider(
            database = database,
            campaignID = campaignID,
            triggerID = triggerID,
            guideID = guideID,
            tagID = tagID,
            active = active,
            subscribed = subscribed,
            triggerTypes = types,
            kinds = kinds,
            startDate = startDate,
            endDate = endDate
        )

        // Resolved while the chain is being built, on the calling thread, not on the io scheduler.
        // The getBackendProvider call below likewise reads the timeout and subscribes its cacher
        // immediately.
        val usedGuideID = guideID ?: getGuideID(
            database,
            tagID,
            campaignID,
            triggerID
        )

        // The backend fallback is prepared up front; it only connects once the cache lookup fails.
        val providers = Observable.create(cacheProvider)
            .doOnError(::logCacheFailure)
            .doOnComplete(::logCacheDone)
            .onErrorResumeNext(
                this.getBackendProvider(
                    guideID = usedGuideID,
                    campaignID = campaignID,
                    triggerID = triggerID,
                    tagID = tagID,
                    kinds = kinds,
                    types = types,
                    startDate = startDate,
                    endDate = endDate,
                    database = database
                )
                    .doOnSubscribe(::logBackendQuery)
            )
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())

        return providers
    }

    /**
     * toTimeBasedCampaigns belongs to Campaign. Whatever set it returns is flattened by
     * markSubscribed, and an empty set contributes no entries to the final list.
     */
    private fun timeBasedCampaigns(campaign: Campaign): Set<FrontEndCampaign> = campaign.toTimeBasedCampaigns()

    /**
     * Looks up each entry's subscribed flag in the time realm table by its triggerID, and stores
     * it on the entry before emitting. A new Databases wrapper is built from the lambda for every
     * entry. Entries are gathered first and emitted only after every lookup has returned, so a
     * lookup that throws emits nothing from this set and fails the stream.
     */
    private fun markSubscribed(
        database: () -> SQLiteDatabase,
        set: Set<FrontEndCampaign>
    ): Observable<FrontEndCampaign> {
        val emitted = ArrayList<FrontEndCampaign>()
        for (campaign: FrontEndCampaign in set) {
           campaign.subscribed = Databases(database.invoke()).singleBooleanValue(
               table = Tables.Campaign.Realm.Time.tableName,
               column = "subscribed",
               selection = "id = @tid",
               selectionArgs = campaign.triggerID.toString()
           )
           emitted.add(campaign)
        }
        return Observable.fromIterable<FrontEndCampaign>(emitted)
    }

    /**
     * Logs before onErrorReturn replaces the error, since the observer never sees it. Any error in
     * the chain lands here, not only backend errors.
     */
    private fun logBackendFailure(e: Throwable) = Timber.w(e, "Failed to retrieve Campaigns from backend")

    /**
     * Cache, backend and mapping failures all end as an empty list, so the observer cannot tell a
     * failure from a guide without matching campaigns.
     */
    private fun emptyCampaignsOnError(e: Throwable): List<FrontEndCampaign> = emptyList()

    /**
     * Runs when the shared backend source connects, just before the request. It removes only rows
     * of the main campaign table for the guide. Type, category, constraint, trigger, event and
     * image rows stay as they are and are overwritten when the fetched campaigns are cached again.
     */
    private fun deleteGuideCampaigns(database: () -> SQLiteDatabase, guideID: Int) {
        database.invoke().delete(
            Tables.Campaign.tableName,
            "guide_id = @gid",
            arrayOf<String>(guideID.toString())
        )
    }

    /**
     * Filters backend campaigns in memory, using the same campaign, tag, trigger, kind and realm
     * criteria that CacheProvider applies to cached ones. Dates and active state are not checked
     * here. A null filter is skipped. A non-null but empty kinds or types array rejects every
     * campaign, because none{} is true when nothing matches. CacheProvider instead treats empty
     * kinds as no filter.
     */
    private fun matchesFilters(
        campaignID: Int?,
        tagID: String?,
        triggerID: Int?,
        kinds: Array<Campaign.Type>?,
        types: Array<Tables.Campaign.Realm.Type>?,
        campaign: Campaign
    ): Boolean {
        // Negative ids are DefaultProvider placeholders. They are cached but never handed to the
        // caller.
        if(campaign.id < 0) return false
        if(campaignID != null && campaign.id != campaignID) return false
        if(tagID != null && campaign.event.tag != tagID) return false
        if(triggerID != null && campaign.triggers.none { trigger -> trigger.id == triggerID }) return false
        // campaign.type is a set of kinds, and one shared kind is enough. Example: kinds [A] with
        // type {A, B} passes, type {B} fails.
        if(kinds != null && kinds.none { kind -> kind in campaign.type }) return false
        // A campaign passes if any one of its triggers belongs to a requested realm. Example: a
        // campaign with an AREA and a TIME trigger passes for types [TIME], while a campaign
        // without triggers fails whenever types is non-null.
        if(types != null && campaign.triggers.none { trigger ->
                (trigger is BeaconTrigger && Tables.Campaign.Realm.Type.BEACON in types) ||
                        (trigger is AreaTrigger && Tables.Campaign.Realm.Type.AREA in types) ||
                        (trigger is TimeTrigger && Tables.Campaign.Realm.Type.TIME in types)
            }) return false
        return true
    }

    private fun logCacheFailure(e: Throwable) {
        Timber.w(e, "Failed to look for Campaigns in local cache")
    }

    private fun logCacheDone() {
        Timber.v("Done looking for Campaigns in local cache")

    }

    /**
     * Takes a Disposable so it fits doOnSubscribe. The disposable is not used.
     */
    private fun logBackendQuery(disposable: Disposable) {
        Timber.v("Querying backend for campaigns")
    }

    /**
     * Reads campaigns from the cache tables when subscribed, emits each one that passes the
     * filters, then completes. Failures before the try block reach the observer as errors, which
     * makes getProvider switch to the backend. These include the require checks, opening the
     * database and creating tables. Inside the try block, a requested guide with no campaign rows
     * is the only error. Every other failure there is logged and turns into a normal completion.
     */
    @VisibleForTesting
    class CacheProvider(
        private val database: () -> SQLiteDatabase,
        private val campaignID: Int? = null,
        private val triggerID: Int? = null,
        private val guideID: Int? = null,
        private val tagID: String? = null,
        private val active: Boolean? = null,
        private val subscribed: Boolean? = null,
        private val triggerTypes: Array<Tables.Campaign.Realm.Type>? =
            if(subscribed == null) Tables.Campaign.Realm.Type.values()
            else arrayOf(Tables.Campaign.Realm.Type.TIME),
        private val kinds: Array<Campaign.Type>? = Campaign.Type.values(),
        private val startDate: Instant? = null,
        private val endDate: Instant? = null
    ) : ObservableOnSubscribe<Campaign> {
        @OptIn(ExperimentalTime::class)
        override fun subscribe(observer: ObservableEmitter<Campaign>) {
            // Database work must not run on the main thread. getProvider's
            // subscribeOn(Schedulers.io()) keeps this satisfied. Inside Observable.create the
            // thrown exception is delivered as onError.
            require(Thread.currentThread() != Looper.getMainLooper().thread)

            // subscribed filters TIME trigger rows by their subscribed column, so it is only
            // meaningful when TIME triggers are collected. A null triggerTypes is rejected here
            // too, even though collectTriggers would read every realm for null.
            require(!(subscribed != null && (triggerTypes == null || Tables.Campaign.Realm.Type.TIME !in triggerTypes))) {
                "Invalid parameter combination, 'subscribed' and no 'TIME' trigger."
            }

            // The start must be strictly before the end. Example: start and end both 10:00 throws,
            // while 10:00 and 10:01 passes. Either date alone is accepted.
            require(!(startDate != null && endDate != null && !startDate.isBefore(endDate))) {
                "Invalid parameter combination, start date must be truly before end date."
            }

            Timber.d("Querying local cache for campaign '%s'.", mapOf(
                Pair("campaignID", campaignID),
                Pair("triggerID", triggerID),
                Pair("guideID", guideID),
                Pair("tagID", tagID),
                Pair("active", active),
                Pair("subscribed", subscribed),
                Pair("triggerTypes", triggerTypes),
                Pair("kinds", kinds),
                Pair("startDate", startDate),
                Pair("endDate", endDate)
            ))

            // One 'now' serves the whole scan, so every row is judged against the same instant.
            val now = Instant.now(Clock.systemUTC())
            val databases = Databases(database.invoke())

            // Every table the queries below read from is created first. This way a cache that has
            // never been written to still has the tables the joins and lookups need.
            val creatables = listOf<Tables.Creatable>(
                Tables.Campaign.Type,
                Tables.Campaign.Event,
                Tables.Campaign,
                Tables.Campaign.Category,
                Tables.Campaign.Realm.Area,
                Tables.Campaign.Realm.Time,
                Tables.Campaign.Constraint,
                Tables.Campaign.Constraint.Weather,
                Tables.Campaign.Realm.Proximity,
                Tables.Campaign.Image,
                Tables.Images
            )
            for(creatable in creatables) {
                creatable.create(databases.database)
            }

            try {
                // Each WHERE fragment is paired with its value. mapOf keeps insertion order, and
                // the pruned values are later bound in that same order, which matters because
                // SQLite numbers the @-parameters by their first appearance. Example: campaignID 5
                // and tagID 'x' give 'WHERE camp.id = @cid AND event.tag = @tid' with args ['5',
                // 'x']. With no filters the WHERE clause is left out. The two date fragments keep
                // campaigns whose constraint start lies in [startDate, endDate), and datetime()
                // lets the stored ISO strings compare as dates.
                val clauses = mapOf(
                    "camp.id = @cid" to campaignID?.toString(),
                    "camp.guide_id = @gid" to guideID?.toString(),
                    "event.tag = @tid" to tagID,
                    "datetime(constr.start) >= datetime(@start)" to startDate?.toString(),
                    "datetime(constr.start) < datetime(@end)" to endDate?.toString()
                )
                // Blank values are dropped like nulls, so their fragment disappears together with
                // its argument and keys and values stay aligned.
                val prune = clauses.filterValues { !it.isNullOrBlank() }

                // The INNER JOINs drop campaigns that lack a constraint row or an event row. That
                // is why a cached DefaultProvider placeholder, which has only its campaign row,
                // never appears here. '*' returns the id column of every joined table, so the
                // campaign id and the event type are read through their explicit aliases.
                val query = """
                        SELECT 
                            camp.id AS campaignID,
                            event.type AS eventType,
                            *
                        FROM ${Tables.Campaign.tableName} AS camp
                        INNER JOIN ${Tables.Campaign.Constraint.tableName} AS constr   ON (camp.id = constr.campaign_id)
                        INNER JOIN ${Tables.Campaign.Event.tableName}      AS event    ON (camp.id = event.campaign_id)
                        ${if(prune.isNotEmpty()) "WHERE " + Joiner.on(" AND ").join(prune.keys) else ""}
                        ;
                    """.trimIndent()

                // Finds the origin of a campaign's linked image of one type. It is run twice per
                // campaign, once for CAMPAIGN and once for CAMPAIGN_PANORAMA. The 'type' in the
                // WHERE clause is the Images column.
                val imagePathQuery = """
                        SELECT
                            origin
                        FROM ${Tables.Campaign.Image.tableName} AS ci
                        INNER JOIN ${Tables.Images.tableName} AS image ON (ci.image_id = image.id)
                        WHERE 
                            campaign_id = @cid
                            AND
                            type = @type
                        ;
                    """.trimIndent()

                // Counts the guide's cached campaign rows, a placeholder row included. With
                // guideID null the bound argument is the text 'null', and the check below then
                // ignores the count.
                val exist = databases
                    .singleCount(
                        Tables.Campaign.tableName,
                        "id",
                        "guide_id = @gid",
                        arrayOf<String>(guideID.toString()),
                        0
                    )!!

                // A requested guide with no rows at all is reported as NoSuchElementException, and
                // getProvider answers it with the backend. Example: guideID 7 with zero rows
                // errors. guideID 7 with only a placeholder row continues and emits nothing.
                // guideID null always continues.
                if(!(exist > 0 || guideID == null)) {
                    observer.tryOnError(NoSuchElementException())
                    return
                }

                // use{} closes the cursor even when building a campaign throws. The argument array
                // contains only the non-blank values, in clause order.
                databases.rawQuery(query, prune.values.filterNotNull().toTypedArray()).use { campaigns ->
                    val campaignCursors = Cursors(campaigns)
                    while (campaigns.moveToNext()) {
                        val campaignID = campaignCursors.getInt("campaignID")
                        val (start, end) = Pair(
                            campaignCursors.tryInstant("start"),
                            campaignCursors.tryInstant("end")
                        )
                        // active = true keeps campaigns running now, where a missing start or end
                        // counts as open. false keeps the rest, meaning campaigns not yet started
                        // or already ended. null keeps everything. Example at noon: start 09:00
                        // with no end is valid only for true. Start 09:00 with end 11:00 is valid
                        // only for false. Start 13:00 is valid only for false.
                        val valid = when(active) {
                            true -> !((start != null && start.isAfter(now)) || (end != null && end.isBefore(now)))
                            false -> !((start == null || start.isBefore(now)) && (end == null || end.isAfter(now)))
                            else -> true
                        }

                        if(valid) {
                            val event = Campaign.Event(
                                name = campaignCursors.getString("name"),
                                tag = campaignCursors.tryString("tag"),
                                data = campaignCursors.tryString("data"),
                                fallback = campaignCursors.tryString("fallback"),
                                teaser = campaignCursors.tryString("teaser"),
                                author = campaignCursors.tryString("author"),
                                type = try {
                                    // If the event type is missing or is not a known name, the
                                    // event type becomes UNKNOWN and the campaign is still built.
                                    Campaign.Event.Type.valueOf(
                                        campaignCursors.getString("eventType")
                                    )
                                } catch (e: Exception) {
                                    Campaign.Event.Type.UNKNOWN
                                },
                                imageUri = Cursors(
                                    databases.rawQuery(
                                        imagePathQuery,
                                        arrayOf<String>(
                                            campaignID.toString(),
                                            Tables.Images.Type.CAMPAIGN.toString()
                                        )
                                    )
                                ).tryString(
                                    column = "origin",
                                    move = true,
                                    close = true
                                ),
                                panoramaUri = Cursors(
                                    databases.rawQuery(
                                        imagePathQuery,
                                        arrayOf<String>(
                                            campaignID.toString(),
                                            Tables.Images.Type.CAMPAIGN_PANORAMA.toString()
                                        )
                                    )
                                ).tryString(
                                    column = "origin",
                                    move = true,
                                    close = true
                                )
                            )

                            // Unknown type names are skipped
                            val types = mutableSetOf<Campaign.Type>()
                            // Kinds are stored by enum name, one row per kind. Names that valueOf
                            // rejects are left out of the set instead of failing the campaign.
                            databases.query(
                                Tables.Campaign.Type.tableName,
                                null,
                                "campaign_id = @cid",
                                arrayOf<String>(campaignID.toString())
                            ).use { cursor -> while (cursor.moveToNext()) {
                                runCatching {
                                    Campaign.Type.valueOf(
                                        Cursors(
                                            cursor
                                        ).getString("type")
                                    )
                                }.onSuccess { types.add(it) }
                            } }

                            val categories = mutableSetOf<Campaign.Category>()
                            databases.query(
                                Tables.Campaign.Category.tableName,
                                null,
                                "campaign_id = @cid",
                                arrayOf<String>(campaignID.toString())
                            ).use { cursor ->
                                val cursors = Cursors(cursor)
                                // is_primary is read with tryBoolean, so a category can carry a
                                // null primary flag.
                                while (cursor.moveToNext()) categories.add(
                                    Campaign.Category(
                                        cursors.getString("handle"),
                                        cursors.getString("name"),
                                        cursors.tryBoolean("is_primary")
                                    )
                                )
                            }

                            // Unknown weather conditions are skipped
                            val weatherConditions = mutableSetOf<Campaign.Weather.Condition>()
                            // Weather rows belong to the constraint row, not to the campaign, so
                            // they are found through the ids of the campaign's constraints.
                            databases.query(
                                Tables.Campaign.Constraint.Weather.tableName,
                                null,
                                "constraint_id IN (SELECT id FROM ${Tables.Campaign.Constraint.tableName} WHERE campaign_id = @cid)",
                                arrayOf<String>(campaignID.toString())
                            ).use { cursor -> while (cursor.moveToNext()) {
                                runCatching {
                                    Campaign.Weather.Condition.valueOf(
                                        Cursors(
                                            cursor
                                        ).getString("weather_type")
                                    )
                                }.onSuccess { weatherConditions.add(it) }
                            } }

                            // Trigger collection also applies triggerID, triggerTypes and
                            // subscribed. The campaign is therefore kept below only when at least
                            // one trigger survives those filters and triggerTypes is set.
                            val triggers = collectTriggers(
                                databases = databases,
                                areaRealmTable = Tables.Campaign.Realm.Area,
                                proximityRealmTable = Tables.Campaign.Realm.Proximity,
                                timeRealmTable = Tables.Campaign.Realm.Time,
                                campaignIdSelectionArgs = arrayOf<String>(campaignID.toString()),
                                triggerID = triggerID,
                                subscribed = subscribed
                            )

                            // Declared as var so that the filters below can null it out. Only a
                            // non-null campaign is emitted.
                            var campaign: Campaign? = Campaign(
                                id = campaignID,
                                building_id = campaignCursors.getInt("guide_id"),
                                created_on = campaignCursors.getString("created"),
                                type = types,
                                categories = categories,
                                event = event.run { event },
                                constraints = Campaign.Constraints(
                                    duration = Campaign.Duration(
                                        campaignCursors.tryString("start")?.let {
                                            // The stored start and end strings are parsed again
                                            // and converted to kotlinx Instants with whole seconds
                                            // only. Example: a stored time at 30.750 seconds
                                            // becomes 30 seconds, and the fraction is lost.
                                            kotlinx.datetime.Instant.fromEpochSeconds(Instants.parse(it).epochSecond)
                                        },
                                        campaignCursors.tryString("end")?.let {
                                            kotlinx.datetime.Instant.fromEpochSeconds(Instants.parse(it).epochSecond)
                                        }
                                    ),
                                    cooldown = Campaign.CoolDown(
                                        enter = campaignCursors.tryInt("cool_down_enter") ?: 0,
                                        exit = campaignCursors.tryInt("cool_down_exit") ?: 0
                                    ),
                                    weather = Campaign.Weather(
                                        temperatureMin = campaignCursors.tryDouble("temperature_minimum"),
                                        temperatureMax = campaignCursors.tryDouble("temperature_maximum"),
                                        conditions = weatherConditions
                                    ),
                                    accessibleOnly = campaignCursors.tryBoolean("accessibility_only") ?: run { false }
                                ),
                                triggers = triggers
                            )

                            // Empty triggers drop the campaign only when triggerTypes is non-null.
                            // With null every realm was read, and a campaign that has no triggers
                            // at all is still emitted.
                            if(triggers.isEmpty() && triggerTypes != null) {
                                campaign = null
                            }

                            // An empty kinds array turns kind filtering off here. Otherwise at
                            // least one of the campaign's kinds must be among those requested.
                            // Example: kinds [A] drops a campaign whose types are {B}.
                            if(campaign != null && kinds != null && kinds.isNotEmpty() && types.none { type -> type in kinds }) {
                                campaign = null
                            }

                            campaign?.also { observer.onNext(it) }
                        }
                    }
                }

                // Reached once the cursor is exhausted. The missing-guide path returned earlier
                // with an error, so this completion covers every successful scan, including one
                // that emitted nothing.
                observer.onComplete()
            }
            catch(ex: Exception) {
                // Because failures inside the try block complete the stream instead of failing it,
                // getProvider's onErrorResumeNext does not switch to the backend for them. The
                // caller keeps only the campaigns emitted before the failure.
                Timber.w(ex, "Error while querying local cache for campaigns.")
                // Don't leak the exception; just make sure that the stream is terminated
                observer.onComplete()
            }
        }

        /**
         * Reads one campaign's triggers from each realm table enabled by triggerTypes, in the
         * order area, beacon, time, where null enables all three. The LinkedHashSet keeps that
         * order. triggerTypes is the CacheProvider field, while triggerID and subscribed arrive as
         * parameters.
         */
        private fun collectTriggers(
            databases: Databases,
            areaRealmTable: Tables.Campaign.Realm.Area,
            proximityRealmTable: Tables.Campaign.Realm.Proximity,
            timeRealmTable: Tables.Campaign.Realm.Time,
            campaignIdSelectionArgs: Array<String>,
            triggerID: Int?,
            subscribed: Boolean?
        ): MutableSet<Campaign.Trigger> {
            val triggers = LinkedHashSet<Campaign.Trigger>()

            // The optional '@tid' placeholder follows '@cid' in every selection, so its value is
            // appended after the campaign id. Example: campaign 5 with trigger 9 gives ['5', '9'],
            // and without a trigger just ['5'].
            val triggerIdArgs = triggerID?.let { campaignIdSelectionArgs.plus(it.toString()) }
                ?: campaignIdSelectionArgs

            // All rows returned by this query form one polygon in ordinal order, and one
            // AreaTrigger is built from them using the first row's id and floor. With triggerID
            // set, only that trigger's vertices are read. No rows means no area trigger.
            if(triggerTypes == null || Tables.Campaign.Realm.Type.AREA in triggerTypes) {
                databases.query(
                    areaRealmTable.tableName,
                    null,
                    "campaign_id = @cid " + if (triggerID != null) "AND id = @tid" else "",
                    triggerIdArgs,
                    orderBy = "ordinal"
                ).use { cursor ->
                    val cursors = Cursors(cursor)

                    val polygon = mutableListOf<Coordinate>().also {
                        while (cursor.moveToNext()) {
                            it.add(
                                Coordinate(
                                    lat = cursors.getDouble("latitude"),
                                    lng = cursors.getDouble("longitude")
                                )
                            )
                        }
                    }

                    // The loop above leaves the cursor past the last row, so it is moved back to
                    // the first row to read the id and floor.
                    if (cursor.moveToFirst()) {
                        triggers.add(
                            Campaign.Trigger.AreaTrigger(
                                id = cursors.getInt("id"),
                                config = Campaign.Trigger.Realm.Area(
                                    floor = cursors.getInt("floor"),
                                    polygon = polygon
                                )
                            )
                        )
                    }
                }
            }

            // Each proximity row becomes its own BeaconTrigger with its uuid, major, minor, range
            // and floor.
            if(triggerTypes == null || Tables.Campaign.Realm.Type.BEACON in triggerTypes) {
                databases.query(
                    proximityRealmTable.tableName,
                    null,
                    "campaign_id = @cid " + if (triggerID != null) "AND id = @tid" else "",
                    triggerIdArgs
                ).use { cursor ->
                    val cursors = Cursors(cursor)

                    while (cursor.moveToNext()) {
                        triggers.add(
                            Campaign.Trigger.BeaconTrigger(
                                id = cursors.getInt("id"),
                                config = Campaign.Trigger.Realm.Beacon(
                                    uuid = cursors.getString("uuid"),
                                    major = cursors.getLong("major"),
                                    minor = cursors.getLong("minor"),
                                    range = cursors.getDouble("range"),
                                    floor = cursors.getInt("floor")
                                )
                            )
                        )
                    }
                }
            }

            // Each time realm row becomes one TimeTrigger. The trigger time is optional, and the
            // event time, frequency and radius are read from the same row.
            if(triggerTypes == null || Tables.Campaign.Realm.Type.TIME in triggerTypes) {
                databases.query(
                    timeRealmTable.tableName,
                    null,
                    "campaign_id = @cid " + if(triggerID != null) "AND id = @tid" else "",
                    triggerIdArgs
                ).use { cursor -> while (cursor.moveToNext()) {
                    val cursors = Cursors(cursor)
                    val eventTime = OffsetTime.decode(cursors.getString("event_time"))

                    val timeTrigger = Campaign.Trigger.TimeTrigger(
                        id = cursors.getInt("id"),
                        config = Campaign.Trigger.Realm.Time(
                            time = eventTime,
                            trigger = cursors.tryString("trigger_time")?.let { OffsetTime.decode(it) },
                            repeat = cursors.getString("frequency").let { Campaign.Trigger.Realm.Time.Frequency.valueOf(it) },
                            radius = cursors.tryInt("radius")
                        )
                    ).takeIf {
                        // With subscribed set, only rows whose subscribed flag equals it are kept.
                        // A row whose flag reads as null matches neither true nor false. With
                        // subscribed null every row is kept.
                        subscribed == null || cursors.tryBoolean("subscribed") == subscribed
                    }

                    if(timeTrigger != null) {
                        triggers.add(timeTrigger)
                    }
                } }
            }

            return triggers
        }
    }

    /**
     * Observer that writes each received Campaign into the cache tables, one transaction per
     * campaign. It opens its connection in onSubscribe and starts table creation there. onError
     * and onComplete do nothing, so a stream that fails or finishes leaves whatever was already
     * committed.
     */
    @Suppress("NestedLambdaShadowedImplicitParameter")
    class CampaignCacher(
        private val guideID: Int? = null,
        private val databaseProvider: () -> SQLiteDatabase
    ) : Observer<Campaign> {
        /**
         * Assigned in onSubscribe, which the Observer contract calls before any onNext, so onNext
         * always has a connection.
         */
        private lateinit var database: SQLiteDatabase

        override fun onSubscribe(d: Disposable) {
            this.database = databaseProvider.invoke()

            // Table creation is started on an io thread, is not awaited, and its result is not
            // observed.
            Completable.create(::createTables)
                .subscribeOn(Schedulers.io())
                .subscribe()
        }

        private fun createTables(emitter: CompletableEmitter) {
            require(Thread.currentThread() != Looper.getMainLooper().thread)

            // All campaign and image tables are created within one transaction.
            database.beginTransaction()
            Tables.Campaign.create(database)
            Tables.Campaign.Type.create(database)
            Tables.Campaign.Category.create(database)
            Tables.Campaign.Event.create(database)
            Tables.Campaign.Realm.Area.create(database)
            Tables.Campaign.Realm.Time.create(database)
            Tables.Campaign.Realm.Proximity.create(database)
            Tables.Campaign.Constraint.create(database)
            Tables.Campaign.Constraint.Weather.create(database)
            Tables.Campaign.Image.create(database)
            Tables.Images.create(database)
            database.setTransactionSuccessful()
            database.endTransaction()

            emitter.onComplete()
        }

        override fun onNext(campaign: Campaign) {
            require(Thread.currentThread() != Looper.getMainLooper().thread)

            Timber.i("Caching Campaign with ID '%d'.", campaign.id)

            // One transaction per campaign, so a campaign is either stored completely or not at
            // all, and earlier campaigns stay committed.
            this.database.beginTransaction()
            try {
                this.upsertCampaign(campaign)

                // DefaultProvider placeholders have negative ids. For them only the campaign row
                // with a fresh 'updated' stamp is written. That marks the guide as recently
                // fetched without adding child rows.
                if(campaign.id >= 0) {
                    this.cacheTypes(campaign.id, campaign.type)
                    this.cacheCategories(campaign.id, campaign.categories)
                    this.cacheConstraints(campaign.id, campaign.constraints)
                    this.cacheTriggers(campaign.id, campaign.triggers)
                    this.cacheEvent(campaign.building_id, campaign.id, campaign.event)
                }

                this.database.setTransactionSuccessful()
            }
            catch(e: Exception) {
                // The exception skips setTransactionSuccessful, so endTransaction in finally rolls
                // back everything written for this campaign. The stream then goes on with the next
                // campaign.
                Timber.e(e, "Failed to save campaign %s to cache", campaign)
            }
            finally {
                this.database.endTransaction()
            }
        }

        /**
         * Nothing to do here, because every campaign has already been committed in its own onNext.
         */
        override fun onError(e: Throwable) { }

        override fun onComplete() { }

        private fun upsertCampaign(campaign: Campaign) {
            Databases(this.database).upsertReturningId(
                Tables.Campaign,
                ContentValues().apply {
                    put("id", campaign.id)
                    put("guide_id", campaign.building_id)
                    put("created", campaign.created_on)
                    put("updated", Instant.now(Clock.systemUTC()).toString())
                },
                "id = @id",
                arrayOf<String>(campaign.id.toString()),
                "id"
            )
        }

        /**
         * Writes one row per kind, stored by enum name so that CacheProvider can map it back with
         * valueOf.
         */
        private fun cacheTypes(campaignID: Int, types: Set<Campaign.Type>) {
            for(type in types) this.database.insertWithOnConflict(
                Tables.Campaign.Type.tableName,
                null,
                ContentValues().apply {
                    put("campaign_id", campaignID)
                    put("type", type.name)
                },
                SQLiteDatabase.CONFLICT_REPLACE
            )
        }

        /**
         * Writes one row per category with its handle, name and primary flag.
         */
        private fun cacheCategories(campaignID: Int, categories: Set<Campaign.Category>) {
            for(category in categories) this.database.insertWithOnConflict(
                Tables.Campaign.Category.tableName,
                null,
                ContentValues().apply {
                    put("campaign_id", campaignID)
                    put("handle", category.handle)
                    put("name", category.name)
                    put("is_primary", category.primary)
                },
                SQLiteDatabase.CONFLICT_REPLACE
            )
        }

        /**
         * Upserts the campaign's constraint row, matched by campaign_id, and uses the returned id
         * for the weather rows. Existing weather rows for that constraint are deleted first and
         * the current conditions are then inserted, so a condition removed from the campaign does
         * not remain.
         */
        private fun cacheConstraints(campaignID: Int, constraints: Campaign.Constraints) {
            val contentValues = ContentValues().apply {
                put("campaign_id", campaignID)
                put("cool_down_enter", constraints.cooldown.enter)
                put("cool_down_exit", constraints.cooldown.exit)
                put("temperature_minimum", constraints.weather.temperatureMin)
                put("temperature_maximum", constraints.weather.temperatureMax)
                put("accessibility_only", constraints.accessibleOnly)

                // Duration bounds are stored as kotlinx Instant strings in ISO-8601 form.
                // CacheProvider reads them with Instants.parse and compares them through SQLite's
                // datetime(). A missing bound is stored as NULL and is read back as open.
                if(constraints.duration.from != null) put("start", constraints.duration.from?.toString())
                else putNull("start")

                if(constraints.duration.to != null) put("end", constraints.duration.to?.toString())
                else putNull("end")
            }

            val id = Databases(this.database)
                .upsertReturningId(
                    Tables.Campaign.Constraint,
                    contentValues,
                    "campaign_id = @cid",
                    arrayOf<String>(campaignID.toString()),
                    "id"
                )

            this.database.delete(
                Tables.Campaign.Constraint.Weather.tableName,
                "constraint_id = @cid",
                arrayOf<String>(id.toString())
            )

            for(weatherConstraint in constraints.weather.conditions) {
                this.database.insertWithOnConflict(
                    Tables.Campaign.Constraint.Weather.tableName,
                    null,
                    ContentValues().apply {
                        put("constraint_id", id)
                        put("weather_type", weatherConstraint.name)
                    },
                    SQLiteDatabase.CONFLICT_REPLACE
                )
            }
        }

        /**
         * Upserts the event row, matched by campaign_id, and puts the optional text columns only
         * when they are non-null. It then links the campaign image and the panorama image. guideID
         * is used only in those image link rows.
         */
        private fun cacheEvent(guideID: Int, campaignID: Int, event: Campaign.Event) {
            Databases(this.database).upsertReturningId(
                Tables.Campaign.Event,
                ContentValues().apply {
                    put("campaign_id", campaignID)
                    put("name", event.name)
                    put("type", event.type.toString())

                    event.tag?.let { tag -> put("tag", tag) }
                    event.data?.let { data -> put("data", data) }
                    event.author?.let { author -> put("author", author) }
                    event.teaser?.let { teaser -> put("teaser", teaser) }
                    event.fallback?.let { fallback -> put("fallback", fallback) }
                },
                "campaign_id = @cid",
                arrayOf<String>(campaignID.toString())
            )

            // A missing or blank URI adds no image. The Images row is matched by type and origin,
            // so campaigns that point at the same origin share one row. The link row then ties
            // that image to this campaign with its image type.
            event.imageUri?.takeIf { it.isNotBlank() }?.let { imageUri ->
                val type = Tables.Images.Type.CAMPAIGN
                Databases(this.database).upsertReturningId(
                    Tables.Images,
                    ContentValues().apply {
                        put("type", type.name)
                        put("format", Tables.Images.Format.UNKNOWN.name)
                        // A value without the 'https:' scheme gets it prefixed, so a
                        // protocol-relative value beginning with '//' becomes an https one. The
                        // same normalized value is used for matching in the selection below.
                        put("origin", if(imageUri.startsWith("https:")) imageUri else "https:$imageUri")
                        // The image is recorded with updated 0 and no local path. CacheProvider
                        // reads only 'origin' back.
                        put("updated", 0)
                        putNull("path")
                    },
                    "type = @type AND origin = @orig",
                    arrayOf<String>(type.name, if(imageUri.startsWith("https:")) imageUri else "https:$imageUri"),
                    "id"
                )?.also { id ->
                    this.database.insertWithOnConflict(
                        Tables.Campaign.Image.tableName,
                        null,
                        ContentValues().apply {
                            put("guide_id", guideID)
                            put("campaign_id", campaignID)
                            put("image_id", id)
                            put("image_type", type.name)
                        },
                        SQLiteDatabase.CONFLICT_REPLACE
                    )
                }
            }

            // Same steps as for the campaign image, with CAMPAIGN_PANORAMA as the type.
            event.panoramaUri?.takeIf { it.isNotBlank() }?.let { panoramaUri ->
                val type = Tables.Images.Type.CAMPAIGN_PANORAMA
                Databases(this.database).upsertReturningId(
                    Tables.Images,
                    ContentValues().apply {
                        put("type", type.name)
                        put("format", Tables.Images.Format.UNKNOWN.name)
                        put("origin", if(panoramaUri.startsWith("https:")) panoramaUri else "https:$panoramaUri")
                        put("updated", 0)
                        putNull("path")
                    },
                    "type = @type AND origin = @orig",
                    arrayOf<String>(type.name, if(panoramaUri.startsWith("https:")) panoramaUri else "https:$panoramaUri"),
                    "id"
                )?.also { id ->
                    this.database.insertWithOnConflict(
                        Tables.Campaign.Image.tableName,
                        null,
                        ContentValues().apply {
                            put("guide_id", guideID)
                            put("campaign_id", campaignID)
                            put("image_id", id)
                            put("image_type", type.name)
                        },
                        SQLiteDatabase.CONFLICT_REPLACE
                    )
                }
            }
        }

        /**
         * Writes each trigger into the table of its realm, keyed by the trigger's own id. A beacon
         * takes one row and an area takes one row per polygon vertex. A time trigger is upserted
         * so that its existing row is updated. Any other trigger type throws, which rolls back the
         * whole campaign in onNext.
         */
        private fun cacheTriggers(campaignID: Int, realm: Set<Campaign.Trigger>) {
            for(trigger in realm) {
                val values = ContentValues()

                when(trigger) {
                    is BeaconTrigger -> {
                        values.apply {
                            put("id", trigger.id)
                            put("campaign_id", campaignID)
                            put("uuid", trigger.config.uuid)
                            put("major", trigger.config.major)
                            put("minor", trigger.config.minor)
                            put("range", trigger.config.range)
                            put("floor", trigger.config.floor)
                        }

                        this.database.insertWithOnConflict(
                            Tables.Campaign.Realm.Proximity.tableName,
                            null,
                            values,
                            SQLiteDatabase.CONFLICT_REPLACE
                        )
                    }

                    is AreaTrigger -> {
                        // The vertex position becomes 'ordinal', and collectTriggers orders by it
                        // to rebuild the polygon. Example: a triangle gives three rows with the
                        // same id and ordinals 0, 1 and 2.
                        for((index, vertex) in trigger.config.polygon.withIndex()) {
                            this.database.insertWithOnConflict(
                                Tables.Campaign.Realm.Area.tableName,
                                null,
                                ContentValues().apply {
                                    put("id", trigger.id)
                                    put("campaign_id", campaignID)
                                    put("ordinal", index)
                                    put("floor", trigger.config.floor)
                                    put("latitude", vertex.lat)
                                    put("longitude", vertex.lng)
                                },
                                SQLiteDatabase.CONFLICT_REPLACE
                            )
                        }
                    }

                    is TimeTrigger -> {
                        values.apply {
                            put("id", trigger.id)
                            put("campaign_id", campaignID)
                            put("radius", trigger.config.radius)
                            // The frequency is read back with Frequency.valueOf. The event time
                            // and trigger time are encoded with OffsetTime.encode and decoded
                            // again in collectTriggers. A missing trigger time is simply not put.
                            put("frequency", trigger.config.repeat.toString())
                            put("event_time", trigger.config.time.encode())
                            trigger.config.trigger?.let { put("trigger_time", it.encode()) }
                        }

                        // Updated in place, so re-caching keeps the row's subscribed flag.
                        Databases(this.database).upsertReturningId(
                            Tables.Campaign.Realm.Time,
                            values,
                            "id = @id",
                            arrayOf(trigger.id.toString()),
                            "id"
                        )
                    }

                    else -> throw IllegalArgumentException("Unsupported realm type")
                }
            }
        }
    }

    /**
     * Resolves a guide id from the first non-null of tagID, campaignID and triggerID, in that
     * order, using only the local cache. Example: with both tagID and campaignID set, only the tag
     * is used. It returns null when all three are null or nothing matches.
     */
    @VisibleForTesting
    fun getGuideID(
        databaseProvider: () -> SQLiteDatabase,
        tagID: String?,
        campaignID: Int?,
        triggerID: Int?
    ): Int? {
        val databases = Databases(databaseProvider.invoke())
        val guideID = when {
            tagID != null -> {
                // A tag keeps its guide in the 'building_id' column of the tag table.
                databases.singleIntValue(
                    table = Tables.Tag.tableName,
                    column = "building_id",
                    selection = "id = @tid",
                    selectionArgs = tagID
                )
            }

            campaignID != null -> {
                databases.singleIntValue(
                    table = Tables.Campaign.tableName,
                    column = "guide_id",
                    selection = "id = @cid",
                    selectionArgs = campaignID.toString()
                )
            }

            triggerID != null -> {
                // Looks the trigger id up in all three realm tables at once. The LEFT JOINs keep
                // the campaign row whichever realm table holds the id. LIMIT 1 without ORDER BY
                // takes whichever matching row SQLite returns first.
                val query = """
                    SELECT
                        guide_id
                    FROM ${Tables.Campaign.tableName} AS c
                    LEFT JOIN ${Tables.Campaign.Realm.Area.tableName} AS ar ON (c.id = ar.campaign_id)
                    LEFT JOIN ${Tables.Campaign.Realm.Time.tableName} AS tr ON (c.id = tr.campaign_id)
                    LEFT JOIN ${Tables.Campaign.Realm.Proximity.tableName} AS pr ON (c.id = pr.campaign_id)
                    WHERE 
                        ar.id = @tid
                        OR
                        tr.id = @tid
                        OR
                        pr.id = @tid
                    LIMIT 1
                    ;
                """
                // tryInt with move and close reads the first row and closes the cursor. When no
                // row matches, it gives null.
                Cursors(
                    databases.rawQuery(
                        query,
                        arrayOf<String>(triggerID.toString())
                    )
                )
                    .tryInt(
                        column = "guide_id",
                        close = true,
                        move = true
                    )
            }

            else -> null
        }

        return guideID
    }

    /**
     * Backend source for one guide's campaigns, optionally limited by start and end dates.
     * campaignID appears only in the description and is not sent with the request. Building the
     * request and delivering results to the observer are handled by ObservedBackendProvider.
     */
    @OptIn(ExperimentalTime::class)
    class BackendProvider(
        context: Context,
        private val guideID: Int,
        private val campaignID: Int? = null,
        private val startDate: Instant? = null,
        private val endDate: Instant? = null
    ) : ObservedBackendProvider<Campaign>(context) {
        /**
         * A text label only. For every provider created in this file campaignID is null, so the
         * label always shows it as null.
         */
        override val description: String = "Guide ('$guideID') Campaigns for '$campaignID'"

        /**
         * Adds the campaigns function for this guide and date range to the shared request builder.
         */
        override fun addBackendFunctions(
            builder: UnifiedBackendRequest.Builder
        ) = builder.add(UnifiedBackendRequest.CampaignsFunction(guideID, startDate, endDate))

        override fun onSuccess(
            response: Response<UnifiedBackendRequest.StrictResponse>
        ) {
            // The CAMPAIGNS entry is taken as a list whose elements are CampaignsFunction.Result
            // collections, and every campaign in them is passed to the observer. A missing body, a
            // missing entry or an entry that is not a list emits nothing. An element of another
            // type throws ClassCastException.
            response.body()?.get(UnifiedBackendRequest.Builder.Function.CAMPAIGNS)?.let {
                (it as? List<*>)?.forEach { items ->
                    (items as UnifiedBackendRequest.CampaignsFunction.Result?)?.forEach { item ->
                        this.observer.onNext(item)
                    }
                }
            }
        }
    }

    /**
     * Stands in for a guide whose backend stream emitted nothing. It is a single Campaign with the
     * guide as building_id and empty event, kinds, categories and triggers. Example: guide 42
     * gives id -42, so matchesFilters drops it and CampaignCacher stores only its campaign row.
     * Guide 0 gives id 0, which the id < 0 and id >= 0 checks treat like a real campaign.
     */
    @OptIn(ExperimentalTime::class)
    class DefaultProvider(
        private val guideID: Int
    ) : SingleOnSubscribe<Campaign> {
        override fun subscribe(emitter: SingleEmitter<Campaign>) {
            emitter.onSuccess(
                Campaign(
                    id = -guideID.absoluteValue,
                    building_id = guideID,
                    created_on = "",
                    type = emptySet(),
                    event = Campaign.Event(
                        name = ""
                    ),
                    constraints = Campaign.Constraints(
                        cooldown = Campaign.CoolDown(
                            enter = 0,
                            exit = 0
                        ),
                        duration = Campaign.Duration(),
                        weather = Campaign.Weather(
                            temperatureMax = null,
                            temperatureMin = null
                        )
                    ),
                    categories = emptySet(),
                    triggers = emptySet()
                )
            )
        }
    }

    /**
     * Background refresh. It selects campaign rows whose 'updated' text sorts below
     * TimeOut.CAMPAIGN's best-after date and refetches each row's guide from the backend into the
     * cache. After every fetch has completed, it enqueues
     * RepeatingCampaignEngine.RescheduleWorker. Unlike getBackendProvider, it does not delete the
     * guide's rows first, and fetched campaigns are upserted over them.
     */
    @ExperimentalTime
    class CacheMaintainer(
        context: Context,
        database: () -> SQLiteDatabase = { DataHub.getDataHub(context).cacheDatabase.writableDatabase }
    ) : CacheMaintenanceEngine.CacheMaintainer(context, "Campaign"), Callback<UnifiedBackendRequest.StrictResponse> {
        private val databaseProvider: () -> SQLiteDatabase = database

        override fun subscribeActual(emitter: CompletableEmitter) {
            // One connection is opened and shared by every CampaignCacher created below, through
            // the lambda that returns it.
            val database = this.databaseProvider.invoke()
            val campaignProviders = mutableListOf<Observable<Campaign>>()

            val databases = Databases(database)
            val campaignTables = Tables.Campaign
            // Without the campaign table there is nothing to refresh, so the maintenance completes
            // right away.
            if(databases.isTablePresent(campaignTables.tableName)) {
                val campaigns = Databases(database).query(
                    campaignTables.tableName,
                    arrayOf("guide_id", "id"),
                    "updated < @timeout",
                    arrayOf<String>(TimeOut.CAMPAIGN.getBestAfterDate().toString()),
                    "guide_id"
                )

                campaigns.use {
                    Timber.v("Found %d outdated campaign(s), checking for updates", it.count)

                    val cursors = Cursors(it)
                    // One backend provider is created for each returned row, and each is given
                    // that row's guide_id.
                    while(campaigns.moveToNext()) {
                        val guideID = cursors.getInt("guide_id")
                        // Uses the same sharing as getBackendProvider. The CampaignCacher is the
                        // first subscriber, and the merged Completable below is the second, at
                        // which point the request starts. An empty response gives each of the two
                        // its own placeholder, and the cached placeholder renews the guide's
                        // 'updated' stamp.
                        val provider = Observable.create(
                            BackendProvider(
                                context = context,
                                guideID = guideID,
                                campaignID = null,
                                startDate = null,
                                endDate = null
                            )
                        )
                            .publish()
                            .autoConnect(2)
                            .switchIfEmpty(Single.create(DefaultProvider(guideID = guideID)).toObservable())

                        provider.subscribe(
                            CampaignCacher(
                                guideID = guideID,
                                databaseProvider = { database }
                            )
                        )

                        campaignProviders.add(provider)
                    }
                }

                // Completable.merge subscribes to every provider at once, which connects them all.
                // It completes when all have completed and fails on the first error, in which case
                // doOnComplete is skipped and no rescheduling is queued. With no stale rows the
                // merge completes at once and rescheduling is still queued. The outcome is
                // delivered to this maintainer as the observer.
                Completable.merge(campaignProviders.map { Completable.fromObservable(it) })
                    .doOnComplete { enqueueRescheduling() }
                    .subscribe(this)
            }
            else emitter.onComplete()
        }

        // Completes the maintainer's observer for any response, whatever its status code.
        override fun onResponse(
            call: Call<UnifiedBackendRequest.StrictResponse>,
            response: Response<UnifiedBackendRequest.StrictResponse>
        ) {
            Timber.e("Succeeded to update campaign data")
            this.observer.onComplete()
        }

        // Passes the network failure to the observer as an error.
        override fun onFailure(call: Call<UnifiedBackendRequest.StrictResponse>, t: Throwable) {
            Timber.e("Failed to update campaign data")
            this.observer.onError(t)
        }

        // Queues one RescheduleWorker run through WorkManager, with no constraints set on the
        // request.
        private fun enqueueRescheduling() {
            WorkManager.getInstance(this.context)
                .enqueue(OneTimeWorkRequest.Builder(RepeatingCampaignEngine.RescheduleWorker::class.java).build())
        }
    }
}
