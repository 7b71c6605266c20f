/*
 * Stores location statistics in a local table, then uploads pending location and app usage
 * statistics to the backend and marks them as uploaded. addDatum writes a location row stamped
 * with the current UTC instant. start schedules UploadWorker as periodic background work. Each
 * worker run passes each table through three stages in turn: a provider reads rows that are not
 * yet uploaded, an uploader sends them in one batch request, and an updater stamps upload_time on
 * the rows that were sent. Stamping upload_time is what keeps a row out of later queries, so rows
 * are sent again until an upload and its update both succeed.
 */
package com.dratetro.app.android.dratetro.core

import android.content.ContentValues
import android.content.Context

import androidx.annotation.VisibleForTesting
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.dratetro.app.android.dratetro.base.data.Backend.LocationStatisticsDatum
import com.dratetro.app.android.dratetro.base.data.Backend.UsageStatisticsDatum
import com.dratetro.app.android.dratetro.base.persistence.Preferences.STATISTICS_POSITION
import com.dratetro.app.android.dratetro.base.persistence.Preferences.STATISTICS_WIFI
import com.dratetro.app.android.dratetro.base.persistence.database.Tables.Statistics.AppUsage as AppUsageStatistics
import com.dratetro.app.android.dratetro.base.persistence.database.Tables.Statistics.Location as LocationStatistics
import com.dratetro.app.android.dratetro.base.simplification.Cursors
import com.dratetro.app.android.dratetro.base.simplification.Databases
import com.dratetro.app.android.dratetro.base.simplification.SingletonHolder
import com.dratetro.app.android.dratetro.core.cache.CacheMaintenanceEngine
import com.dratetro.app.android.dratetro.core.cache.DataHub
import com.dratetro.app.android.dratetro.core.networking.UnifiedBackendRequest
import com.dratetro.app.android.dratetro.core.networking.UnifiedBackendRequest.LocationStatisticsFunction
import com.dratetro.app.android.dratetro.core.networking.UnifiedBackendRequest.StrictResponse
import com.dratetro.app.android.dratetro.core.networking.UnifiedBackendRequest.UsageStatisticsFunction
import com.google.gson.Gson

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlin.io.use
import kotlin.time.ExperimentalTime

import net.sqlcipher.database.SQLiteDatabase

import org.threeten.bp.Clock
import org.threeten.bp.Instant
import org.threeten.bp.temporal.ChronoUnit

import retrofit2.Response

import timber.log.Timber

/**
 * The public constructor exists for tests so that a database can be injected; app code gets the
 * shared instance through the companion, which builds it from a Context and uses the cache
 * database's writable handle.
 */
class StatisticsEngine @VisibleForTesting constructor(
    private val appContext: Context,
    private val database: SQLiteDatabase = DataHub.getDataHub(appContext).cacheDatabase.writableDatabase
) {
    companion object : SingletonHolder<StatisticsEngine, Context>({ StatisticsEngine(it) })

    /**
     * Does nothing unless the position-statistics preference reads true, so turning the preference
     * off stops collection without touching rows already stored.
     */
    fun addDatum(datum: LocationStatisticsDatum) {
        if (STATISTICS_POSITION.getBoolean(appContext) == true) {
            // The capacity of 8 matches the eight columns put below.
            val values = ContentValues(8)
                .apply {
                    // The time is stored as ISO-8601 UTC text. The providers compare it as text
                    // against a cutoff in the same format.
                    put("time", Instant.now(Clock.systemUTC()).toString())
                    put("guide_id", datum.guideID)
                    put("floor", datum.floor)
                    put("latitude", datum.latitude)
                    put("longitude", datum.longitude)
                    put("bearing", datum.bearing)
                    put("accuracy", datum.accuracy)
                    put("has_bluetooth", datum.bluetooth.value)
                }
            // CONFLICT_REPLACE makes a row that breaks a uniqueness constraint replace the
            // existing row instead of failing the insert.
            database.insertWithOnConflict(LocationStatistics.tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    @ExperimentalTime
    fun start() {
        Timber.i("Start statistics engine")
        // The work is unique under the name "StatisticsEngine" with the REPLACE policy, so calling
        // start again swaps the old schedule for a new one. The Wi-Fi preference is read only
        // here, so a change to it takes effect only on the next start. With a 30-minute interval
        // and a 10-minute flex, each run falls in the last 10 minutes of its 30-minute period.
        with(WorkManager.getInstance(appContext)) {
            enqueueUniquePeriodicWork(
                StatisticsEngine::class.java.simpleName, ExistingPeriodicWorkPolicy.REPLACE,
                PeriodicWorkRequest.Builder(UploadWorker::class.java, 30, TimeUnit.MINUTES, 10, TimeUnit.MINUTES)
                    .addTag(CacheMaintenanceEngine::class.java.simpleName)
                    .setConstraints(
                        Constraints.Builder()
                            .setRequiredNetworkType(
                                if (STATISTICS_WIFI.getBoolean(appContext) == true)
                                    NetworkType.UNMETERED
                                else
                                    NetworkType.NOT_ROAMING
                            )
                            .build()
                    )
                    .build()
            )
        }
    }

    /**
     * Background job that runs the usage pipeline and then the location pipeline on the worker
     * thread, blocking until each one finishes.
     */
    class UploadWorker(
        context: Context,
        params: WorkerParameters
    ) : Worker(context, params) {
        private val appContext = context

        @VisibleForTesting
        internal val context = appContext

        /**
         * The property initializer always runs, even when the secondary constructor later swaps in
         * another database.
         */
        private var database = DataHub.getDataHub(context).cacheDatabase.writableDatabase

        /**
         * Lets tests supply their own database in place of the one from DataHub.
         */
        constructor(context: Context, params: WorkerParameters, database: SQLiteDatabase) : this(context, params) {
            this.database = database
        }

        override fun doWork(): Result {
            Timber.tag(StatisticsEngine::class.java.simpleName).i("Statistics engine is running…")

            // The provider's rows are collected by toList, so the uploader gets one list. The
            // updater turns that list into a count: 0 when the list is empty or the upload failed,
            // -1 when the local update threw, and the list size otherwise. If the provider signals
            // an error, such as a missing table, blockingGet rethrows it, and doWork exits before
            // the location pipeline runs.
            val usageUploadCnt = Observable.create(UsageDataProvider(appContext, database))
                .subscribeOn(Schedulers.computation())
                .observeOn(Schedulers.computation())
                .toList()
                .map(UsageStatisticsUploader(appContext))
                .map(UsageStatisticsUpdater(appContext, database))
                .blockingGet()

            val locationUploadCnt = Observable.create(LocationDataProvider(appContext, database))
                .subscribeOn(Schedulers.computation())
                .observeOn(Schedulers.computation())
                .toList()
                .map(LocationStatisticsUploader(appContext))
                .map(LocationStatisticsUpdater(appContext, database))
                .blockingGet()

            // Only positive counts go into the output data, so a run that uploaded nothing returns
            // empty data.
            val builder = Data.Builder()
            if (usageUploadCnt > 0) {
                builder.putInt("usages", usageUploadCnt)
            }
            if (locationUploadCnt > 0) {
                builder.putInt("locations", locationUploadCnt)
            }

            // Failure is reported only when both updaters returned -1. For example, 5 usages
            // uploaded and a failed location update (-1) gives success with {"usages": 5}, and an
            // upload that failed on the network gives counts of 0 and still succeeds.
            return if (usageUploadCnt < 0 && locationUploadCnt < 0) Result.failure() else Result.success(builder.build())
        }
    }

    /**
     * Emits location rows whose time is more than 10 minutes old and whose upload_time is null.
     * For example, a run at 12:00:00Z emits only rows stamped before 11:50:00Z. Rows come out in
     * ascending time order.
     */
    @VisibleForTesting
    class LocationDataProvider(
        private val context: Context,
        private val database: SQLiteDatabase = DataHub.getDataHub(context).cacheDatabase.readableDatabase
    ) : ObservableOnSubscribe<LocationStatisticsDatum> {
        /**
         * Emits only not yet uploaded data older than 10 minutes.
         */
        override fun subscribe(emitter: ObservableEmitter<LocationStatisticsDatum>) {
            with(Databases(database)) {
                if (isTablePresent(LocationStatistics.tableName)) {
                    // The @nowish placeholder in the selection is bound to the single selection
                    // argument, the cutoff instant as text.
                    query(
                        table = LocationStatistics.tableName,
                        selection = "time < @nowish AND upload_time IS NULL",
                        selectionArgs = arrayOf(
                            Instant.now(Clock.systemUTC()).minus(10, ChronoUnit.MINUTES).toString()
                        ), orderBy = "time"
                    ).use { cursor ->
                        while (cursor.moveToNext()) {
                            // The cursor is closed by use before onComplete is sent. If
                            // LocationStatisticsDatum.from throws, Observable.create routes the
                            // exception to onError.
                            emitter.onNext(LocationStatisticsDatum.from(cursor))
                        }
                    }
                    emitter.onComplete()
                } else {
                    // tryOnError does not throw if the subscriber has already been disposed.
                    emitter.tryOnError(IllegalStateException("${LocationStatistics.tableName} table not present"))
                }
            }
        }
    }

    /**
     * Same filter and order as the location provider, but applied to interaction_time in the usage
     * table.
     */
    class UsageDataProvider(
        private val context: Context,
        private val database: SQLiteDatabase = DataHub.getDataHub(context).cacheDatabase.readableDatabase
    ) : ObservableOnSubscribe<UsageStatisticsDatum> {
        /**
         * Emits only not yet uploaded data older than 10 minutes.
         */
        override fun subscribe(emitter: ObservableEmitter<UsageStatisticsDatum>) {
            with(Databases(database)) {
                if (isTablePresent(AppUsageStatistics.tableName)) {
                    query(
                        table = AppUsageStatistics.tableName,
                        selection = "interaction_time < @nowish AND upload_time IS NULL",
                        selectionArgs = arrayOf(
                            Instant.now(Clock.systemUTC()).minus(10, ChronoUnit.MINUTES).toString()
                        ), orderBy = "interaction_time"
                    ).use { cursor ->
                        while (cursor.moveToNext()) {
                            // Each row holds the datum as JSON in the parameter column. A new Gson
                            // instance is created for every row.
                            val datum: UsageStatisticsDatum = Gson().fromJson(Cursors(cursor).getString("parameter"), UsageStatisticsDatum::class.java)
                            // The id is taken from the row's id column, so it overrides any id in
                            // the JSON. The updater relies on this id to find the row to stamp.
                            emitter.onNext(datum.copy(id = Cursors(cursor).getInt("id")))
                        }
                    }
                    emitter.onComplete()
                } else {
                    emitter.tryOnError(IllegalStateException("${AppUsageStatistics.tableName} table not present"))
                }
            }
        }
    }

    /**
     * Upload location statistics data to server.
     *
     * @return a same sized list if all data applied to function was successfully uploaded else empty list.
     */
    @VisibleForTesting
    class LocationStatisticsUploader(private val context: Context) :
        Function<List<LocationStatisticsDatum>, List<LocationStatisticsDatum>> {
        /**
         * All or nothing: the whole list goes out in one request, and either the whole list is
         * returned or nothing is.
         */
        override fun apply(locations: List<LocationStatisticsDatum>): List<LocationStatisticsDatum> {
            Timber.tag(StatisticsEngine::class.java.simpleName).i("Uploading %d location statistic data point(s).", locations.size)
            var response: Response<StrictResponse>? = null
            try {
                // An empty list makes no request. The response stays null, so the result is an
                // empty list.
                if (locations.isNotEmpty()) {
                    response = UnifiedBackendRequest.Builder()
                        .add(LocationStatisticsFunction(locations))
                        .execute(context)
                }
            } catch (e: IOException) {
                Timber.tag(StatisticsEngine::class.java.simpleName).i(e, "Failed to upload %d location statistic data point(s).", locations.size)
            }

            // Both the HTTP status and the success flag in the body must be true. Only an
            // IOException is caught; any other exception propagates to the pipeline.
            return if (response != null && response.isSuccessful && response.body()?.isSuccessful == true)
                locations
            else
                emptyList()
        }
    }

    /**
     * Upload usage statistics data to server.
     *
     * @return a same sized list if all data applied to function was successfully uploaded else empty list.
     */
    @VisibleForTesting
    class UsageStatisticsUploader(private val context: Context) :
        Function<List<UsageStatisticsDatum>, List<UsageStatisticsDatum>> {
        /**
         * Same contract as the location uploader, except that the data is sent as an array and a
         * network failure is logged as a warning.
         */
        override fun apply(usages: List<UsageStatisticsDatum>): List<UsageStatisticsDatum> {
            Timber.tag(StatisticsEngine::class.java.simpleName).i("Uploading %d usage statistic data point(s).", usages.size)
            var response: Response<StrictResponse>? = null
            try {
                if (usages.isNotEmpty()) {
                    response = UnifiedBackendRequest.Builder()
                        .add(UsageStatisticsFunction(usages.toTypedArray()))
                        .execute(context)
                }
            } catch (e: IOException) {
                Timber.tag(StatisticsEngine::class.java.simpleName).w(e, "Failed to upload %d usage statistic data point(s).", usages.size)
            }
            // An empty result makes the updater stamp nothing, so these rows stay pending for the
            // next run.
            return if (response != null && response.isSuccessful && response.body()?.isSuccessful == true)
                usages
            else
                emptyList()
        }
    }

    /**
     * Update used location statistic data with upload date.
     *
     * @return number of updated data entries, or -1 on failure.
     */
    @VisibleForTesting
    class LocationStatisticsUpdater(
        private val context: Context,
        private val database: SQLiteDatabase = DataHub.getDataHub(context).cacheDatabase.writableDatabase
    ) : Function<List<LocationStatisticsDatum>, Int> {
        /**
         * Stamps every datum in a single transaction, so either all rows get an upload_time or
         * none do.
         */
        override fun apply(locations: List<LocationStatisticsDatum>): Int {
            with(Databases(database)) {
                // Rows are matched by id. The count returned is the list size, not the number of
                // rows actually changed. An empty list commits nothing and returns 0.
                database.beginTransaction()
                return try {
                    for (datum in locations) {
                        val values = ContentValues()
                            .apply {
                                // The current time is read again for each datum, so stamps within
                                // one batch can differ slightly.
                                put("upload_time", Instant.now(Clock.systemUTC()).toString())
                            }
                        upsertReturningId(LocationStatistics, values, "id = @id", arrayOf(datum.id.toString()))
                    }
                    // Without this call, endTransaction rolls back. That is what happens when an
                    // exception skips it and the method returns -1.
                    database.setTransactionSuccessful()
                    locations.size
                } catch (e: Exception) {
                    Timber.tag(StatisticsEngine::class.java.simpleName).e(e, "Failed to update local statistics data with upload date")
                    -1
                } finally {
                    // Runs on every path, so the transaction never stays open after the method
                    // returns.
                    database.endTransaction()
                }
            }
        }
    }

    /**
     * Update used usage statistic data with upload date.
     *
     * @return number of updated data entries, or -1 on failure.
     */
    @VisibleForTesting
    class UsageStatisticsUpdater(
        private val context: Context,
        private val database: SQLiteDatabase = DataHub.getDataHub(context).cacheDatabase.writableDatabase
    ) : Function<List<UsageStatisticsDatum>, Int> {
        /**
         * Mirrors the location updater for the usage table, with the same rules: one transaction,
         * 0 for an empty list, and -1 with rollback on any exception.
         */
        override fun apply(usages: List<UsageStatisticsDatum>): Int {
            with(Databases(database)) {
                database.beginTransaction()
                return try {
                    for (datum in usages) {
                        val values = ContentValues()
                            .apply {
                                put("upload_time", Instant.now(Clock.systemUTC()).toString())
                            }
                        upsertReturningId(AppUsageStatistics, values, "id = @id", arrayOf(datum.id.toString()))
                    }
                    database.setTransactionSuccessful()
                    // If the upload succeeded but this update fails, the rows keep a null
                    // upload_time and are sent again on a later run.
                    usages.size
                } catch (e: Exception) {
                    Timber.tag(StatisticsEngine::class.java.simpleName).e(e, "Failed to update local statistics data with upload date")
                    -1
                } finally {
                    database.endTransaction()
                }
            }
        }
    }
}
