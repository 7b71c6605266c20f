/*
 * Detects nearby BLE beacons, resolves each one to a guide from a local cache or a backend
 * request, throttles notifications by guide and time, and hands allowed guides to an observer.
 * startNotificationService chains BleScanner emissions through Beacon2GuideMapper, which tries
 * GuideBeaconCacheProvider first and falls back to CachingBackendProvider, then through
 * TimeFilter, NotificationLogger and a final unwrap of the guide. All stages share the cache
 * database through a lambda that fetches the writable database from DataHub each time it is
 * called. The stages read and write the beacon cache, guide metadata, guide list and address
 * tables. updateCache runs CacheMaintainer to copy BLE rows from the guide beacon table into the
 * beacon cache, so that the cache lookups can match them.
 */
package com.dratetro.app.android.dratetro.core

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Looper
import android.os.RemoteException
import androidx.annotation.Keep
import androidx.annotation.VisibleForTesting
import com.dratetro.app.android.dratetro.base.data.Backend
import com.dratetro.app.android.dratetro.base.data.Frontend
import com.dratetro.app.android.dratetro.base.persistence.Preferences
import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.app.android.dratetro.base.simplification.Cursors
import com.dratetro.app.android.dratetro.base.simplification.Databases
import com.dratetro.app.android.dratetro.base.simplification.Instants
import com.dratetro.app.android.dratetro.base.simplification.TimeOut
import com.dratetro.app.android.dratetro.core.cache.DataHub
import com.dratetro.app.android.dratetro.core.networking.ObservedBackendProvider
import com.dratetro.app.android.dratetro.core.networking.UnifiedBackendRequest
import com.dratetro.cps.helper.LatLong
import com.google.common.base.Optional
import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.CompletableOnSubscribe
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Observer
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import io.reactivex.schedulers.Schedulers
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SQLiteException
import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.BeaconConsumer
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.BeaconParser
import org.altbeacon.beacon.Identifier
import org.altbeacon.beacon.RangeNotifier
import org.altbeacon.beacon.Region
import org.altbeacon.beacon.logging.LogManager
import org.altbeacon.beacon.powersave.BackgroundPowerSaver
import org.altbeacon.beacon.startup.BootstrapNotifier
import org.altbeacon.beacon.startup.RegionBootstrap
import org.threeten.bp.Clock
import org.threeten.bp.Duration
import org.threeten.bp.Instant
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.temporal.ChronoUnit
import retrofit2.Response
import timber.log.Timber
import java.util.UUID

@Suppress("EXPERIMENTAL_API_USAGE")
class BeaconProvider(private val context: Context) {

    /**
     * Wraps CacheMaintainer in a Completable so the SQL runs on the io scheduler, while completion
     * or error is delivered on computation. The default argument is evaluated only when the caller
     * passes no database.
     */
    internal fun updateCache(
        database: SQLiteDatabase = DataHub.getDataHub(context).cacheDatabase.writableDatabase
    ): Completable = Completable
        .create(CacheMaintainer(context, database))
        .subscribeOn(Schedulers.io()).observeOn(Schedulers.computation())

    /**
     * Builds a scan-to-notification pipeline that keeps running for as long as the observer's
     * subscription lives. The returned disposable is not kept here, so stopping the pipeline is up
     * to the observer.
     */
    @Keep
    fun startNotificationService(location: Frontend.Location, observer: Observer<Backend.GuideAbstract>) {
        // Comparing with `!= true` treats a null preference the same as false, so nothing is
        // scanned unless the setting is explicitly on.
        if (Preferences.CONTENT_NOTIFICATION.getBoolean(context) != true)
            return
        Timber.i("Scanning for beacons.")
        // A lambda rather than a value, so each stage opens the database when it runs on the io
        // thread, not once on the caller's thread.
        val database: () -> SQLiteDatabase = {
            DataHub.getDataHub(context).cacheDatabase.writableDatabase
        }
        // Stage order matters. The mapper must come before TimeFilter, which reads its Optional.
        // TimeFilter runs before the isPresent filter, so detections of beacons without a guide
        // are still logged. NotificationLogger sees only pairs that carry a guide and passed the
        // time check.
        Observable.create(BleScanner(context))
            .subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
            .map(Beacon2GuideMapper(context, database, location))
            .filter(TimeFilter(database, location))
            .filter { it.second.isPresent }
            .doOnNext(NotificationLogger(database))
            .map { it.second.get() }
            .subscribe(observer)
    }

    /**
     * Ranges the configured beacon region and emits every newly ranged beacon.
     */
    private class BleScanner(
        private val context: Context
    ) : ObservableOnSubscribe<Backend.Beacon>, BootstrapNotifier, RangeNotifier, BeaconConsumer {

        /**
         * Assigned in subscribe before bind is called. The ranging callbacks that follow the bind
         * therefore find it set.
         */
        private lateinit var observer: ObservableEmitter<Backend.Beacon>
        private var paused = false
        /**
         * Time of the last emission, or null before the first one. It is passed unchanged to
         * TimeOut.GUIDE_BLE_LOOKUP.hasPassed.
         */
        private var lastRequest: Instant? = null
        /**
         * Snapshot of the last emitted set. Each new ranging result is compared with it, so an
         * unchanged set is not emitted twice. It is replaced only when a set is actually emitted.
         */
        private val lastBeacons: MutableCollection<Beacon> = ArrayList()
        private val beaconManager: BeaconManager = setupBeaconManager()
        /**
         * Kept as a field so the library can switch scan behaviour as the app moves between
         * foreground and background.
         */
        private val powerSaver = BackgroundPowerSaver(context)
        /**
         * Only id1 is fixed, to the configured UUID. The null id2 and id3 act as wildcards, so
         * every major and minor under that UUID is ranged.
         */
        private val region = Region(
            "dratetro",
            Identifier.fromUuid(UUID.fromString(context.getString(R.string.conf_beaconscanner_uuid))),
            null,
            null
        )
        /**
         * Building the bootstrap with this scanner as notifier starts region monitoring, which
         * calls didEnterRegion on entry.
         */
        private val regionBootstrap = RegionBootstrap(this, region)

        /**
         * Clears all existing parsers and adds a single layout from resources, so only that layout
         * is decoded. The scan period is used directly, while the between-scan interval is read in
         * seconds and converted: a configured 5 becomes 5000 ms. The background between-scan
         * period is not touched here.
         */
        private fun setupBeaconManager(): BeaconManager {
            BeaconManager.setDebug(false)
            LogManager.setVerboseLoggingEnabled(false)
            val scanPeriod = context.resources.getInteger(R.integer.conf_beaconscanner_scanperiod).toLong()
            val scanInterval = Duration.of(
                context.resources.getInteger(R.integer.conf_beaconscanner_scaninterval).toLong(),
                ChronoUnit.SECONDS
            )
            // getInstanceForApplication returns the app-wide manager. The parser and period
            // changes below therefore affect every user of it in the process.
            val beaconManager = BeaconManager.getInstanceForApplication(context)
            beaconManager.beaconParsers.clear()
            beaconManager.beaconParsers.add(
                BeaconParser().setBeaconLayout(context.getString(R.string.conf_beaconscanner_ibeaconlayout))
            )
            beaconManager.setBackgroundMode(true)
            beaconManager.setForegroundScanPeriod(scanPeriod)
            beaconManager.setBackgroundScanPeriod(scanPeriod)
            beaconManager.setForegroundBetweenScanPeriod(scanInterval.toMillis())
            // Pushes the changed periods to a scan that may already be running.
            beaconManager.updateScanPeriods()
            return beaconManager
        }

        /**
         * Part of the BeaconConsumer contract: the manager binds its scanning service through this
         * context.
         */
        override fun bindService(intent: Intent, connection: ServiceConnection, flags: Int): Boolean =
            context.bindService(intent, connection, flags)

        /**
         * Ranging starts when monitoring reports entry into the region. A RemoteException is only
         * logged, and onBeaconServiceConnect also starts ranging, so that is a second path into
         * ranging.
         */
        override fun didEnterRegion(region: Region) {
            try {
                beaconManager.startRangingBeaconsInRegion(region)
            } catch (e: RemoteException) {
                Timber.w(e, "Failed to start beacon ranging after entering region")
            }
        }

        /**
         * Emits only when four checks all pass: the set is non-empty, the scanner is not paused,
         * the set differs from the last emitted one, and the lookup timeout has passed. For
         * example, ranging the same two beacons again emits nothing. If one of them drops out, the
         * resulting one-beacon set is emitted once the timeout has passed. Each beacon is emitted
         * as a separate item. id2 and id3 must print as decimal numbers, or toLong throws inside
         * this callback.
         */
        override fun didRangeBeaconsInRegion(collection: Collection<Beacon>, region: Region?) {
            Timber.v("Successfully ranged ${collection.size} beacon(s)")
            if (collection.isNotEmpty() && !paused && collection != lastBeacons &&
                TimeOut.GUIDE_BLE_LOOKUP.hasPassed(lastRequest)
            ) {
                // The time and snapshot are updated before emitting, so they are already in place
                // when the next ranging callback arrives.
                lastRequest = Instant.now()
                lastBeacons.clear()
                lastBeacons.addAll(collection)
                collection.forEach {
                    observer.onNext(
                        Backend.Beacon(
                            it.id1.toString(),
                            it.id2.toString().toLong(),
                            it.id3.toString().toLong()
                        )
                    )
                }
            } else {
                // The checks run in order and the first match is reported. A paused scanner
                // holding a new, non-empty set after the timeout falls through to the last text.
                val reason = when {
                    collection.isEmpty() -> "it is empty"
                    collection == lastBeacons -> "it is the same as before"
                    !TimeOut.GUIDE_BLE_LOOKUP.hasPassed(lastRequest) -> "the last request was too recent"
                    else -> "something went wrong"
                }
                Timber.v(
                    "Ignoring beacons [%s] as %s.",
                    collection.joinToString(prefix = "'", postfix = "'"),
                    reason
                )
            }
        }

        /**
         * Gives the beacon library the application context, not the possibly shorter-lived context
         * passed in.
         */
        override fun getApplicationContext(): Context = context.applicationContext

        /**
         * The contains check stops the notifier from being added a second time when the service
         * connects again. Adding it twice would deliver every ranging result twice.
         */
        override fun onBeaconServiceConnect() {
            try {
                if (!beaconManager.rangingNotifiers.contains(this)) {
                    beaconManager.addRangeNotifier(this)
                }
                beaconManager.startRangingBeaconsInRegion(region)
            } catch (e: RemoteException) {
                Timber.e(e, "Failed to start beacon ranging after service connected")
            }
        }

        /**
         * Stores the emitter before binding, because binding leads to onBeaconServiceConnect and
         * then to ranging callbacks that use it. A second subscription replaces the stored
         * emitter.
         */
        override fun subscribe(emitter: ObservableEmitter<Backend.Beacon>) {
            observer = emitter
            beaconManager.bind(this)
        }

        /**
         * Counterpart of bindService, called by the library when it releases its scanning service.
         */
        override fun unbindService(connection: ServiceConnection) {
            context.unbindService(connection)
        }

        override fun didDetermineStateForRegion(state: Int, region: Region?) {}

        /**
         * Leaving the region does not stop ranging. Output is limited only by the checks in
         * didRangeBeaconsInRegion.
         */
        override fun didExitRegion(region: Region?) {}
    }

    /**
     * Records a UTC notification time for each guide that passes the filters, one row per
     * building_id through an upsert. TimeFilter's next test then sees this notification.
     */
    private class NotificationLogger constructor(
        private val database: () -> SQLiteDatabase
    ) : Consumer<Pair<Backend.Beacon, Optional<Backend.GuideAbstract>>> {

        override fun accept(data: Pair<Backend.Beacon, Optional<Backend.GuideAbstract>>) {
            val db = database()
            Tables.Guide.Metadata.create(db)
            // A pair with an absent guide writes nothing. The metadata table is still created on
            // every call.
            if (data.second.isPresent) {
                Timber.d("Logging notification for %s", data.second.get().guideName)
                val contentValues = ContentValues().apply {
                    put("building_id", data.second.get().guideID)
                    // Instant.toString gives ISO-8601 text in UTC, which TimeFilter reads back
                    // with Instants.parse.
                    put("notification_time", Instant.now(Clock.systemUTC()).toString())
                }
                Databases(db).upsert(
                    Tables.Guide.Metadata.tableName,
                    contentValues,
                    "building_id = @gid",
                    arrayOf(data.second.get().guideID.toString())
                )
            }
        }
    }

    /**
     * Decides whether a guide's notification may pass. Every detection is recorded in the beacon
     * cache whatever the decision.
     */
    @VisibleForTesting
    class TimeFilter constructor(
        private val database: () -> SQLiteDatabase,
        private val location: Frontend.Location
    ) : Predicate<Pair<Backend.Beacon, Optional<Backend.GuideAbstract>>> {

        /**
         * Writes the detection time and position for the beacon, keyed on uuid, major and minor. A
         * repeated detection of the same beacon therefore updates its row instead of adding one.
         * guide_id is not among these values.
         */
        private fun logDetection(beacon: Backend.Beacon, databases: Databases) {
            Timber.v("Logging beacon detection for '%s'", beacon)
            val contentValues = ContentValues().apply {
                put("uuid", beacon.id)
                put("major", beacon.major)
                put("minor", beacon.minor)
                put("detection_time", Instant.now(Clock.systemUTC()).toString())
                put("detection_latitude", location.latitude)
                put("detection_longitude", location.longitude)
            }
            databases.upsert(
                Tables.Guide.Beacon.Cache.tableName,
                contentValues,
                "uuid = @uuid AND major = @major AND minor = @minor",
                arrayOf(beacon.id, beacon.major.toString(), beacon.minor.toString())
            )
        }

        /**
         * Returns true if the Guide notification should be generated (allows passage of data). Returns false if the
         * notification should be suppressed.
         */
        override fun test(data: Pair<Backend.Beacon, Optional<Backend.GuideAbstract>>): Boolean {
            // Opens the database on every test call, on the pipeline's io thread.
            val db = database()
            val databases = Databases(db)

            val beacon = data.first
            val guideAbstract = data.second

            var allowNotification: Boolean
            // Both tables are created first, so the queries below can run on first use before any
            // row exists.
            Tables.Guide.Beacon.Cache.create(db)
            Tables.Guide.Metadata.create(db)
            // An absent guide is always allowed. The isPresent filter later drops that pair, so in
            // that case the result matters only for the detection log.
            if (guideAbstract.isPresent) {
                guideAbstract.get().guideID.let { guideID ->
                    // Try to get the time a beacon of this guide was last detected. This is important for the check
                    // for whether to display a notification or not.
                    val lastDetection: Instant? = databases.singleStringValue(
                        table = Tables.Guide.Beacon.Cache.tableName,
                        column = "detection_time",
                        selection = "guide_id = @gid",
                        selectionArgs = guideID.toString(),
                        orderBy = "detection_time DESC"
                    )?.let { Instants.parse(it) }
                    // Try to get the last time any notification was shown.
                    val lastNotification: Instant? = databases.singleStringValue(
                        table = Tables.Guide.Metadata.tableName,
                        column = "notification_time",
                        orderBy = "notification_time DESC"
                    )?.let { Instants.parse(it) }
                    // Last notification for this guide only. It is used only for the same-day
                    // check below.
                    val lastBuildingNotification: Instant? = databases.singleStringValue(
                        table = Tables.Guide.Metadata.tableName,
                        column = "notification_time",
                        selection = "building_id = @gid",
                        selectionArgs = guideID.toString(),
                        orderBy = "notification_time DESC"
                    )?.let { Instants.parse(it) }
                    // Try to get the guide of the most recently detected beacon.
                    val lastGuideID = databases.singleIntValue(
                        Tables.Guide.Beacon.Cache.tableName,
                        "guide_id",
                        "guide_id NOT NULL",
                        null as String?,
                        "detection_time DESC"
                    )

                    if (lastGuideID != null && lastGuideID == 0) {
                        throw IllegalStateException("Fix this")
                    }

                    // Decision trace. If no notification was ever shown, it passes. If this guide
                    // is the guide of the most recently detected beacon and was notified on
                    // today's day of the month, it passes only after GUIDE_NOTIFICATION_SAME has
                    // elapsed since its last detection, or since the last notification when there
                    // is no detection. If it is the same guide but not notified that day, it
                    // passes. If it is a different guide, it waits GUIDE_NOTIFICATION_DIFFERENT
                    // after the latest notification of any guide.
                    val timeToNotify: Boolean = when (lastNotification == null) { // No other notification has happened.
                        true -> true
                        else -> {
                            // Compares only the day-of-month of this guide's last notification, in
                            // the system zone, with today's. A null lastBuildingNotification makes
                            // the comparison false.
                            val sameDay = lastBuildingNotification?.atZone(ZoneId.systemDefault())?.dayOfMonth == LocalDateTime.now().dayOfMonth
                            when (lastGuideID == guideID) {
                                true -> when (sameDay) {
                                    true -> TimeOut.GUIDE_NOTIFICATION_SAME.hasPassed(lastDetection ?: lastNotification)
                                    false -> true
                                }
                                false -> TimeOut.GUIDE_NOTIFICATION_DIFFERENT.hasPassed(lastNotification)
                            }
                        }
                    }
                    allowNotification = timeToNotify
                }
            } else {
                allowNotification = true
            }

            // Logged after all the queries, so lastDetection and lastGuideID above reflect earlier
            // detections, not this one.
            logDetection(beacon, databases)
            return allowNotification
        }

    }

    /**
     * Turns each beacon into a pair of the beacon and its guide. blockingFirst holds the calling
     * thread until a lookup emits or completes, which is why the pipeline runs this on the io
     * scheduler.
     */
    @VisibleForTesting
    class Beacon2GuideMapper constructor(
        private val context: Context,
        private val database: () -> SQLiteDatabase,
        private val location: Frontend.Location
    ) : Function<Backend.Beacon, Pair<Backend.Beacon, Optional<Backend.GuideAbstract>>> {

        override fun apply(beacon: Backend.Beacon): Pair<Backend.Beacon, Optional<Backend.GuideAbstract>> {
            // blockingFirst keeps only the first item. Cached rows come first, ordered by
            // distance, so the nearest guide wins. A cached row with no guide also counts as a
            // first item, which stops the backend lookup. The backend is asked only when the cache
            // completes without emitting anything. Any error, and a backend answer without a guide,
            // becomes an absent guide.
            val emitAbstract = Observable
                .create<Optional<Backend.GuideAbstract>>(
                    GuideBeaconCacheProvider(
                        database,
                        beacon,
                        location
                    )
                )
                .switchIfEmpty(
                    Observable.create(
                        CachingBackendProvider(
                            context,
                            beacon,
                            location,
                            database
                        )
                    )
                )
                .onErrorReturnItem(Optional.absent())
                .blockingFirst(Optional.absent())
            // The beacon is kept in the pair so TimeFilter can log the detection even when the
            // guide is absent.
            return beacon to emitAbstract
        }

    }

    /**
     * Looks up guides for one beacon in the local tables and emits one Optional per matching row,
     * then completes. An empty completion is what makes Beacon2GuideMapper fall back to the
     * backend.
     */
    @VisibleForTesting
    class GuideBeaconCacheProvider constructor(
        private val database: () -> SQLiteDatabase,
        private val beacon: Backend.Beacon,
        private val location: Frontend.Location
    ) : ObservableOnSubscribe<Optional<Backend.GuideAbstract>> {

        override fun subscribe(observer: ObservableEmitter<Optional<Backend.GuideAbstract>>) {
            // Throws IllegalArgumentException on the main thread because the queries block.
            // Observable.create routes that exception to onError, which the mapper turns into an
            // absent guide.
            require(Looper.getMainLooper().thread != Thread.currentThread())
            Timber.d("Querying local cache for Guides by %s.", beacon)
            val db = database()
            Tables.Guide.Beacon.Cache.create(db)
            Tables.Address.create(db)
            Tables.Guide.List.create(db)
            val databases = Databases(db)
            // Tables.Guide.Beacon is checked but not created here. Without the imported beacon
            // table nothing is queried, the source completes empty, and the backend is asked
            // instead.
            if (databases.areTablesPresent(
                    Tables.Guide.Beacon.Cache.tableName,
                    Tables.Guide.List.tableName,
                    Tables.Address.tableName,
                    Tables.Guide.Beacon.tableName
                )
            ) {
                // Two distance expressions. The first measures from the guide's address
                // coordinates to the current location. The second measures from where the beacon
                // was last detected to the current location.
                val methodDistanceCached = Tables.Methods.Distance("a.lat", "a.lon", "@lat", "@lon")
                val methodDistance = Tables.Methods.Distance(
                    "detection_latitude",
                    "detection_longitude",
                    "@lat",
                    "@lon"
                )
                // The first query reads cached beacon rows. Rows with a guide are measured to the
                // guide's address and rows without one to the stored detection position. Only rows
                // under 500 whose detection_time is after the GUIDE_API_LOOKUP cutoff are kept.
                // The second query uses the imported beacon table with inner joins, so rows
                // lacking a guide or an address are dropped. Both queries sort nearest first.
                val queries = listOf(
                    methodDistanceCached.let {
                        """
                        SELECT 
                            a.*, 
                            gl.*, 
                            b.guide_id, 
                            CASE WHEN b.guide_id IS NOT NULL
                                THEN ${it.toString(false)}
                                ELSE ${methodDistance.toString(false)}
                            END AS distance
                        FROM ${Tables.Guide.Beacon.Cache.tableName} AS b
                        LEFT OUTER JOIN ${Tables.Guide.List.tableName} AS gl ON (gl._id = b.guide_id)
                        LEFT OUTER JOIN ${Tables.Address.tableName} AS a ON (a.id = gl.address_id)
                        WHERE 
                            b.uuid = @uuid
                            AND b.major = @major
                            AND b.minor = @minor
                            AND distance < 500
                            AND b.detection_time > datetime('${TimeOut.GUIDE_API_LOOKUP.getBestAfterDate()}')
                        ORDER BY distance ASC;
                    """
                    },
                    methodDistanceCached.let {
                        """
                        SELECT 
                            a.*, 
                            gl.*,
                            b.building_id AS guide_id,
                            $it 
                        FROM ${Tables.Guide.Beacon.tableName} AS b
                        JOIN ${Tables.Guide.List.tableName} AS gl ON (gl._id = b.building_id)
                        JOIN ${Tables.Address.tableName} AS a ON (a.id = gl.address_id)
                        WHERE 
                            b.id = @uuid AND
                            b.major = @major AND
                            b.minor = @minor AND
                            ${it.resultAlias} < 500
                        ORDER BY ${it.resultAlias} ASC;
                    """
                    }
                )

                // The argument array is positional. SQLite numbers named @ parameters by their
                // first appearance, so this order must match where @lat, @lon, @uuid, @major and
                // @minor first occur in each query. Both queries run in full, so rows from the
                // cache query are emitted before rows from the imported-table query.
                queries.forEach { query ->
                    db.rawQuery(
                        query,
                        arrayOf(location.latitude, location.longitude, beacon.id, beacon.major, beacon.minor)
                    ).use { cursor ->
                        val cursors = Cursors(cursor)
                        while (cursor.moveToNext()) {
                            // A null guide_id marks a cached beacon with no known guide. It is
                            // emitted as absent, and because it is the first item the mapper keeps
                            // it instead of asking the backend.
                            cursors.tryInt("guide_id")?.let { _ ->
                                val guid = Backend.GuideAbstract(
                                    cursors.getInt("_id"),
                                    cursors.getString("roottag"),
                                    cursors.getString("name"),
                                    Backend.Address(
                                        cursors.getInt("id"),
                                        cursors.getString("administrativarea"),
                                        cursors.getString("city"),
                                        cursors.getString("thoroughfare"),
                                        cursors.getString("thoroughfare_no"),
                                        cursors.getString("postalcode"),
                                        cursors.getDouble("lat"),
                                        cursors.getDouble("lon")
                                    ),
                                    distance = cursors.getDouble("distance"),
                                    position = Backend.LatLong(cursors.getDouble("lat"), cursors.getDouble("lon")),
                                    updateInstant = Instants.parse(
                                        cursors.tryString("updated", false, false, "0")!!
                                    )
                                )
                                observer.onNext(Optional.of(guid))
                            } ?: run {
                                observer.onNext(Optional.absent())
                            }
                        }
                    }
                }
            }
            // Completes in every branch, including when the tables are missing or no row matched.
            observer.onComplete()
        }

    }

    /**
     * Asks the backend for the guide of one beacon and caches what comes back. Request building,
     * sending and the emitter are handled by ObservedBackendProvider. A success emits one guide
     * per GUIDE_INFO result. A failure records the beacon with a null guide_id.
     */
    @VisibleForTesting
    class CachingBackendProvider constructor(
        context: Context,
        private val beacon: Backend.Beacon,
        private val location: Frontend.Location,
        private val database: () -> SQLiteDatabase = {
            DataHub.getDataHub(context).cacheDatabase.writableDatabase
        }
    ) : ObservedBackendProvider<Optional<Backend.GuideAbstract>>(context) {

        override val description: String = "Guide by beacon '$beacon'"

        // A null guideID is written as an explicit NULL, so guide_id is among the written values
        // in both cases.
        private fun cacheValues(beacon: Backend.Beacon, guideID: Long?): ContentValues {
            val contentValues = ContentValues()
            if (guideID != null) {
                contentValues.put("guide_id", guideID)
            } else {
                contentValues.putNull("guide_id")
            }
            contentValues.put("uuid", beacon.id)
            contentValues.put("major", beacon.major)
            contentValues.put("minor", beacon.minor)
            contentValues.put("detection_latitude", location.latitude)
            contentValues.put("detection_longitude", location.longitude)
            return contentValues
        }

        // Adds three functions to one request. The info and image functions are built from
        // GUIDE_BY_BEACON with index 0 and the "building_id" field.
        override fun addBackendFunctions(builder: UnifiedBackendRequest.Builder): UnifiedBackendRequest.Builder {
            builder.add(
                UnifiedBackendRequest.GuideByBeaconFunction(
                    beacon.id,
                    beacon.major,
                    beacon.minor,
                    LatLong(location)
                )
            )
            UnifiedBackendRequest.Builder.Function.GUIDE_BY_BEACON.apply {
                builder.add(UnifiedBackendRequest.GuideInfoFunction(this, 0, "building_id"))
                builder.add(UnifiedBackendRequest.GuideImageFunction(this, 0, "building_id", 1))
            }
            return builder
        }

        // Writes the address first, then the guide, then the beacon cache row. All three upserts
        // run even if an earlier one fails. The result is true only when all three succeed.
        @VisibleForTesting
        internal fun cache(
            guide: UnifiedBackendRequest.GuideInfoFunction.Result,
            databases: Databases
        ): Boolean {
            var success = true
            val addressSuccess: Boolean
            val guideSuccess: Boolean
            val beaconCacheSuccess: Boolean
            val addressValues = ContentValues()
            val guideValues = ContentValues()
            // Cache row linking this beacon to the returned guide id, with the current location as
            // detection position.
            val beaconValues = cacheValues(beacon, guide.id)

            guideValues.apply {
                put("_id", guide.id)
                put("name", guide.name)
                put("roottag", guide.roottag)
                put("address_id", guide.address.id)
            }
            addressValues.apply {
                put("id", guide.address.id)
                put("administrativarea", guide.address.administrativeArea)
                put("city", guide.address.city)
                put("postalcode", guide.address.postalCode)
                put("thoroughfare", guide.address.thoroughfare)
                put("thoroughfare_no", guide.address.thoroughfareNo)
                put("lat", guide.address.latitude)
                put("lon", guide.address.longitude)
            }
            addressSuccess = databases.upsert(
                Tables.Address.tableName, addressValues, "id = @aid",
                arrayOf(guide.address.id.toString())
            )
            guideSuccess = databases.upsert(
                Tables.Guide.List.tableName,
                guideValues,
                "_id = @gid",
                arrayOf(guide.id.toString())
            )
            beaconCacheSuccess = databases.upsert(
                Tables.Guide.Beacon.Cache.tableName,
                beaconValues,
                "uuid = @uuid AND major = @major AND minor = @minor",
                arrayOf(beacon.id, beacon.major.toString(), beacon.minor.toString())
            )
            // The three upserts have already run by this point, so short-circuiting here only
            // combines their results.
            success = success && guideSuccess
            success = success && addressSuccess
            success = success && beaconCacheSuccess
            return success
        }

        // Records the beacon with a null guide_id in its own transaction. The transaction commits
        // only if the upsert reports success. The return value is left to the base class.
        override fun onFailure(negativeResponse: UnifiedBackendRequest.StrictResponse): Boolean {
            val db = database()
            val contentValues = cacheValues(beacon, null)
            db.beginTransaction()
            Tables.Guide.Beacon.Cache.create(db)
            val transactionSuccessful = Databases(db).upsert(
                table = Tables.Guide.Beacon.Cache.tableName,
                values = contentValues,
                whereClause = "uuid = @uuid AND major = @major AND minor = @minor",
                whereArgs = arrayOf(beacon.id, beacon.major.toString(), beacon.minor.toString())
            )
            if (transactionSuccessful) {
                db.setTransactionSuccessful()
            }
            db.endTransaction()
            return super.onFailure(negativeResponse)
        }

        // Tables are created before the transaction opens. All GUIDE_INFO results are cached
        // inside one transaction. Once a result fails, `transactionSuccessful && try`
        // short-circuits, so later results are not cached at all, and the whole transaction rolls
        // back at the end.
        override fun onSuccess(response: Response<UnifiedBackendRequest.StrictResponse>) {
            val db = database()
            var transactionSuccessful = true
            Tables.Address.create(db)
            Tables.Guide.List.create(db)
            Tables.Guide.Beacon.Cache.create(db)
            db.beginTransaction()
            response.body()?.let {
                (it[UnifiedBackendRequest.Builder.Function.GUIDE_INFO] as? List<UnifiedBackendRequest.GuideInfoFunction.Result>)?.forEach {
                    transactionSuccessful = transactionSuccessful && try {
                        cache(it, Databases(db))
                    } catch (e: Exception) {
                        false
                    }
                    // Emitted whatever the caching outcome, and before the transaction ends, so a
                    // guide can reach the mapper even if its rows are rolled back.
                    observer.onNext(
                        Optional.of(
                            Backend.GuideAbstract(
                                guideID = it.id.toInt(),
                                rootTag = it.roottag,
                                guideName = it.name,
                                address = it.address,
                                position = it.position
                            )
                        )
                    )
                }
            }
            if (transactionSuccessful) {
                db.setTransactionSuccessful()
            }
            db.endTransaction()
        }

    }

    /**
     * Copies BLE rows from the imported guide beacon table into the beacon cache, so cached
     * lookups can match those beacons without a backend call.
     */
    class CacheMaintainer constructor(
        context: Context,
        val database: SQLiteDatabase = DataHub.getDataHub(context).cacheDatabase.writableDatabase
    ) : CompletableOnSubscribe {

        override fun subscribe(emitter: CompletableEmitter) {
            Timber.d("Updating beacons cache.")
            val databases = Databases(database)
            // With no source table there is nothing to copy, and the Completable finishes without
            // error.
            if (!(databases.isTablePresent(Tables.Guide.Beacon.tableName, true))) {
                Timber.i("No Guide data with beacons available")
                emitter.onComplete()
            } else {
                Tables.Guide.Beacon.Cache.create(database)
                // DISTINCT drops duplicate source rows. If a row clashes with a unique constraint
                // of the cache table, INSERT OR REPLACE deletes the old row first, so its
                // detection time and position are not carried over.
                val extractAndPopulate = """
                            INSERT OR REPLACE INTO ${Tables.Guide.Beacon.Cache.tableName} 
                            (
                                'guide_id', 
                                'uuid', 
                                'major', 
                                'minor'
                            ) 
                            SELECT DISTINCT
                                building_id AS guide_id, 
                                bssid AS uuid, 
                                major AS major, 
                                minor AS minor
                            FROM ${Tables.Guide.Beacon.tableName}
                            WHERE type = ?;
                        """
                // Only SQLiteException is caught here. Any other exception thrown from subscribe
                // is routed to onError by Completable.create.
                try {
                    Databases(database).requireAll(false, Tables.Guide.Beacon.tableName)
                    // Binds "BLE" to the type placeholder, so only rows of that type are copied.
                    database.execSQL(extractAndPopulate, arrayOf("BLE"))
                    emitter.onComplete()
                    Timber.d("Updated beacons cache.")
                } catch (e: SQLiteException) {
                    Timber.e(e, "Failed to populate beacon cache table in %S", database.path)
                    emitter.onError(e)
                }
            }
        }
    }
}
