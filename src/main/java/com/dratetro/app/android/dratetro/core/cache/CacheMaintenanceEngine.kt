/*
 * Schedules a daily background job that trims the local guide cache and runs a shared set of cache
 * maintainers. Constructing the engine registers the built-in maintainers in a set shared by all
 * instances, and start() queues the periodic job. When WorkManager runs the job, the worker wraps
 * each registered maintainer in a Completable and blocks until all of them finish. The built-in
 * cleaner keeps the 25 most recently accessed guides and, for every other guide, deletes its cache
 * directories, map and custom image files, and its rows across the related tables. Each maintainer
 * reports back through the emitter it stored when subscribed.
 */
package com.dratetro.app.android.dratetro.core.cache

import android.content.ContentValues
import android.content.Context
import androidx.annotation.Keep
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.app.android.dratetro.base.simplification.Cursors
import com.dratetro.app.android.dratetro.base.simplification.Databases
import com.dratetro.app.android.dratetro.core.CampaignProvider
import com.dratetro.app.android.dratetro.core.GuideContentProvider
import com.dratetro.app.android.dratetro.core.GuidesListProvider
import com.dratetro.app.android.dratetro.core.ImageProvider
import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.CompletableObserver
import io.reactivex.CompletableOnSubscribe
import io.reactivex.disposables.Disposable
import java.io.File
import java.security.KeyManagementException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.util.concurrent.TimeUnit
import kotlin.time.ExperimentalTime
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SQLiteException
import timber.log.Timber

@ExperimentalTime
class CacheMaintenanceEngine(
        private val context: Context
) {
    internal companion object {
        /**
         * Lives in the companion, so every engine instance and the worker share this set, and
         * constructing a second engine re-adds the built-in maintainers; set semantics drop
         * duplicates only as far as each maintainer's equals allows.
         */
        private val maintainers = mutableSetOf<CacheMaintainer>()
    }

    init {
        // Cleanser compares by database path, so repeated construction keeps one Cleanser in the
        // set rather than adding copies.
        maintainers.add(Cleanser(context))
        maintainers.add(CampaignProvider.CacheMaintainer(context))
        maintainers.add(GuidesListProvider.CacheMaintainer(context))
        maintainers.add(GuideContentProvider.CacheMaintainer(context))
        maintainers.add(ImageProvider.CacheMaintainer(context))
    }

    /**
     * Kept from shrinking so the method survives even when its only callers are outside the shrunk
     * code.
     */
    @Keep
    fun addMaintainer(maintainer: CacheMaintainer) = maintainers.add(maintainer)

    fun start() {
        Timber.d("Schedule cache maintenance")
        // With the KEEP policy, an already queued job under this unique name stays as scheduled,
        // so calling start() again does not reset its timing; the job repeats every day, may run
        // in the last two hours of each period, and waits for a network that is not roaming.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "ReplaceMe",
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequest.Builder(
                        MaintenanceWorker::class.java, 1, TimeUnit.DAYS,
                        2, TimeUnit.HOURS)
                        .addTag(CacheMaintenanceEngine::class.java.simpleName)
                        .setConstraints(Constraints.Builder()
                                .setRequiredNetworkType(NetworkType.NOT_ROAMING)
                                .build())
                        .build())
    }

    private class Cleanser(
            context: Context)
        : CacheMaintainer(context, "Cleanser") {
        /**
         * Two cleaners are equal when their databases resolve to the same path; hashCode uses the
         * same path so set membership stays consistent.
         */
        override fun equals(other: Any?): Boolean =
                if (other is Cleanser) other.database.path == database.path else super.equals(other)

        override fun hashCode() = database.path.hashCode()

        override fun subscribeActual(emitter: CompletableEmitter) {
            Timber.d("Cleaning cache")
            val databases = Databases(database)
            val metadata = Tables.Guide.Metadata
            // With no metadata table there is nothing to select, so the maintainer completes
            // without deleting anything.
            if (databases.isTablePresent(metadata.tableName)) {
                // In SQLite a negative LIMIT means no upper bound, so this returns every guide
                // except the 25 most recently accessed; with 30 guides, the 5 least recently
                // accessed are cleaned. Under DESC, rows whose access_time is NULL sort last, so
                // guides nulled by an earlier run stay in the cleaned set.
                val querySql = """
                        SELECT building_id
                        FROM ${metadata.tableName}
                        ORDER BY access_time DESC
                        LIMIT -1 OFFSET 25
                    """
                database.rawQuery(querySql, null).use { cursor ->
                    while (cursor.moveToNext()) {
                        val guideId = Cursors(cursor).getLong("building_id")
                        Timber.v("Cleansing Guide %d", guideId)
                        // Files are removed before rows: the image and map cleanup looks up Images
                        // and Guide.Map rows by file path.
                        cleanFilesystem(guideId)
                        cleanDatabase(guideId)
                    }
                }
            }

            // Completion is signalled only after the cursor has been fully consumed; a thrown
            // exception skips this call.
            emitter.onComplete()
        }

        private fun deleteGuideRows(
                guideId: Long,
                databases: Databases)
        {
            // Each entry names a parent table, the column matched against the guide id paired with
            // a column whose values key child rows, and the child tables with their key columns.
            // Guide.Tags comes before Tag, so Tag rows linked through the tag junction are removed
            // first; the later Tag entry then removes any left with this building_id.
            val tableRelations: List<Triple<Tables, Pair<String, String?>, Set<Pair<Tables, String>>>> = listOf(
                    Triple(Tables.Guide.Beacon, "building_id" to null, setOf()),
                    Triple(Tables.Guide.Categories, "building_id" to null, setOf()),
                    Triple(Tables.Guide.Feature, "building_id" to null, setOf()),
                    Triple(Tables.Guide.Keywords, "building_id" to null, setOf()),
                    Triple(Tables.Guide.Module, "building_id" to null, setOf()),
                    Triple(Tables.Guide.Parent, "building_id" to null, setOf()),
                    Triple(Tables.Guide.QuickSearch, "building_id" to null, setOf()),
                    Triple(Tables.Node, "building_id" to null, setOf()),
                    Triple(Tables.Route, "building_id" to null, setOf()),
                    Triple(Tables.Route.Edge, "building_id" to null, setOf()),
                    Triple(Tables.Route.Edge.Connection, "building_id" to null, setOf()),
                    Triple(Tables.Route.Edge.Flavor, "building_id" to null, setOf()),
                    Triple(Tables.Campaign, "guide_id" to "id", setOf(
                            Tables.Campaign.Realm.Area to "campaign_id",
                            Tables.Campaign.Realm.Proximity to "campaign_id",
                            Tables.Campaign.Realm.Time to "campaign_id")),
                    Triple(Tables.Guide.Region, "building_id" to "region_id", setOf(
                            Tables.Region.Tag to "region_id",
                            Tables.Region.Vertices to "region_id")),
                    Triple(Tables.Guide.Room, "building_id" to "room_id", setOf(
                            Tables.Room.Content to "room_id",
                            Tables.Room.Corner to "room_id",
                            Tables.Room.Setting to "room_id",
                            Tables.Room.Tag to "room_id")),
                    Triple(Tables.MultiRoute, "building_id" to "id", setOf(
                            Tables.MultiRouteDestinations to "route_id")),
                    Triple(Tables.Guide.Tags, "building_id" to "tag_id", setOf(
                            Tables.Tag.Attributes to "tag_id",
                            Tables.Tag.Keywords to "tag_id",
                            Tables.Tag.QuickDestination to "tag_id",
                            Tables.Search to "tag_id",
                            Tables.Tag to "id")),
                    Triple(Tables.Tag, "building_id" to "id", setOf(
                            Tables.Tag.Attributes to "tag_id",
                            Tables.Tag.Keywords to "tag_id",
                            Tables.Tag.QuickDestination to "tag_id",
                            Tables.Search to "tag_id"))
            )

            tableRelations.forEach { (parentTable, columns, relations) ->
                val (parentColumn, childColumn) = columns
                // The named parameter @id is bound from whereArgs by position, so one argument
                // serves the single placeholder.
                val where = "$parentColumn = @id"
                val whereArgs = arrayOf(guideId.toString())
                // Child rows are found through values read from the parent before it is deleted.
                // Example: for Guide.Room with building_id 7, every room_id found deletes the
                // matching Room.Content, Corner, Setting and Tag rows. Entries without a child
                // column only delete their own rows.
                if (null != childColumn && relations.isNotEmpty()) {
                    databases.query(parentTable.tableName, arrayOf(childColumn), where, whereArgs)
                            .use { cursor ->
                                while (cursor.moveToNext()) {
                                    val childColumnValue = Cursors(cursor)
                                            .getString(childColumn)

                                    relations.forEach { (childTable, columnName) ->
                                        val deleted = database.delete(
                                                childTable.tableName,
                                                "$columnName = @id",
                                                arrayOf(childColumnValue))
                                        Timber.d("Deleted %d row(s) from '%s' where \"%s = %s\" (Guide %d)",
                                                deleted,
                                                childTable.tableName,
                                                columnName,
                                                childColumnValue,
                                                guideId)
                                    }
                                }
                            }
                }

                // The parent rows go last, after their child keys have been used.
                val deleted = database.delete(parentTable.tableName, where, whereArgs)
                Timber.d("Deleted %d row(s) from '%s' where \"%s\", %s (Guide %d)",
                        deleted,
                        parentTable.tableName,
                        where,
                        whereArgs.joinToString(),
                        guideId)
            }
        }

        private fun cleanDatabase(guideId: Long) {
            Timber.v("Cleaning database")

            val databases = Databases(database)
            // All row deletions, orphan sweeps and the metadata reset share one transaction, so an
            // SQLiteException leaves the guide's rows as they were.
            try {
                database.beginTransaction()

                // This runs first because the orphan sweeps below look for categories and flavours
                // no longer referenced by any junction row.
                deleteGuideRows(guideId, databases)

                // Remove rows that are no longer referenced after the deletions above
                listOf("""
                        DELETE FROM ${Tables.Category.tableName} AS c 
                        WHERE c.category_id NOT IN (SELECT category_id FROM ${Tables.Guide.Categories.tableName})
                    """, """
                        DELETE FROM ${Tables.Route.Flavours.tableName} AS rf
                        WHERE rf.id NOT IN (SELECT flavor_id FROM ${Tables.Route.Edge.Flavor.tableName})
                    """).forEach {
                    Timber.d("Cleaning database with '%s'", it)
                    database.execSQL(it)
                }

                // The metadata row is kept, but its three timestamps are set to NULL.
                val updateValues = ContentValues().apply {
                    putNull("access_time")
                    putNull("creation_time")
                    putNull("update_time")
                }

                database.updateWithOnConflict(
                        Tables.Guide.Metadata.tableName,
                        updateValues,
                        "building_id = @gid",
                        arrayOf(guideId.toString()),
                        SQLiteDatabase.CONFLICT_REPLACE)

                // Without this mark, endTransaction in finally rolls back every change made above.
                database.setTransactionSuccessful()
            }
            catch (exception: SQLiteException) {
                // The error is only logged, so the Cleanser still goes on to the next guide and
                // completes.
                Timber.e(exception, "Failed to cleanse database")
            }
            finally {
                // Ends the transaction only while this connection is open and still holds it, so
                // an error before beginTransaction takes effect does not lead to an unmatched
                // endTransaction.
                if (database.isOpen
                        && database.inTransaction()
                        && database.isDbLockedByCurrentThread) {
                    database.endTransaction()
                }
            }
        }

        private fun cleanFilesystem(guideId: Long) {
            Timber.v("Cleaning filesystem")

            val databases = Databases(database)
            val cacheDirectories = CacheUtils.getCacheDirectories(guideId, context)
            // All cache directories except the maps and custom images directories are deleted
            // outright; those two need their database rows cleaned per file below.
            cacheDirectories
                    .filterKeys { it != DataHub.DirectoryName.CUSTOMS && it != DataHub.DirectoryName.MAPS }
                    .values.forEach(File::deleteRecursively)

            // For each entry walked under the maps directory, the Guide.Map row with that path is
            // deleted before the file.
            cacheDirectories[DataHub.DirectoryName.MAPS]?.walk()?.forEach { map ->
                Timber.v("Deleting map %s", map)
                database.delete(Tables.Guide.Map.tableName, "path = @p", arrayOf(map.path))
                map.delete()
            }

            cacheDirectories[DataHub.DirectoryName.CUSTOMS]?.walk()
                    ?.filter { it.isFile }?.forEach { image ->
                val table = Tables.Images
                // The image type stored for this path selects the junction table holding
                // references to the image.
                val imageType = Tables.Images.Type[
                        databases.singleStringValue(table.tableName, "type", "path = @path", image.path)]

                // There's a reference to the image from a database table
                val (imagesJunction, junctionKey) = when (imageType) {
                    // Only these five types are handled; for any other type the else branch leads
                    // to return@forEach, which skips the file and leaves it and its rows in place.
                    Tables.Images.Type.CATEGORY -> Tables.Category.Image to "image_id"
                    Tables.Images.Type.QUICK_SEARCH -> Tables.Guide.QuickSearch.Image to "image_id"
                    Tables.Images.Type.GUIDE_PORTRAIT -> Tables.Guide.Image to "image_id"
                    Tables.Images.Type.ROOM -> Tables.Room.Image to "image_id"
                    Tables.Images.Type.TAG -> Tables.Tag.Image to "image_id"
                    else -> null
                } ?: return@forEach

                // The id is read before the Images row is deleted, because the junction rows are
                // matched by this id.
                val imageId = databases.singleStringValue(table.tableName, "id", "path = @path", image.path)
                Timber.d("Deleting image '%s' (%s) and its reference from %s table",
                        imageId, image.path, imagesJunction.tableName)

                // delete reference to image from junction
                database.delete(imagesJunction.tableName, "$junctionKey = @id", arrayOf(imageId))
                // delete database entry
                database.delete(table.tableName, "path = @path", arrayOf(image.path))
                // delete image file
                image.delete()
            }
        }
    }

    /**
     * Serves both as the source passed to Completable.create and as an observer, so a subclass can
     * subscribe itself to another Completable and have that result relayed to the emitter it was
     * given.
     */
    abstract class CacheMaintainer(
            internal val context: Context,
            private val cacheName: String = "*some*")
        : CompletableOnSubscribe, CompletableObserver {
        /**
         * Set only in subscribe; calling onComplete or onError before that throws, because the
         * lateinit property is still unset.
         */
        internal lateinit var observer: CompletableEmitter

        /** Read on each use: a reset of the cache database (e.g. on a newer exporter version) closes the one open at construction. */
        protected val database: SQLiteDatabase get() = DataHub.getDataHub(context).cacheDatabase.writableDatabase

        @Throws(KeyManagementException::class, KeyStoreException::class, NoSuchAlgorithmException::class)
        override fun subscribe(emitter: CompletableEmitter) {
            // The emitter is stored before subscribeActual runs, so that onComplete and onError
            // have a target when they are called.
            observer = emitter
            Timber.v("Maintaining %s cache\u2026", cacheName)
            subscribeActual(observer)
        }

        @Throws(KeyManagementException::class, KeyStoreException::class, NoSuchAlgorithmException::class)
        abstract fun subscribeActual(emitter: CompletableEmitter)

        override fun onComplete() {
            Timber.v("Maintained %s cache", cacheName)
            observer.onComplete()
        }

        /**
         * Nothing is kept from the upstream subscription; its disposal is not tied to the emitter.
         */
        override fun onSubscribe(d: Disposable) {}

        override fun onError(e: Throwable) {
            Timber.w(e, "Error while maintaining %s cache", cacheName)
            // tryOnError returns false instead of raising the error globally when the emitter has
            // already finished or been disposed.
            observer.tryOnError(e)
        }
    }

    internal class MaintenanceWorker(
            internal val context: Context,
            params: WorkerParameters)
        : Worker(context, params) {
        /**
         * Each maintainer becomes a Completable through Completable.create; merge subscribes to
         * each one, and the first error ends the merged Completable.
         */
        override fun doWork(): Result {
            Timber.d("Maintaining cache\u2026")

            // Stays retry only when neither callback below fires before blockingAwait returns.
            var result: Result = Result.retry()

            Completable.merge(maintainers.map {
                Completable.create(it).doOnSubscribe { _ ->
                    Timber.v("Starting $it")
                }
            }).doOnError { error ->
                Timber.w(error, "Cache maintenance failed")
                // A failed maintainer makes the whole run a failure, so WorkManager does not retry
                // this run.
                result = Result.failure()
            }.doOnComplete {
                Timber.v("Cache fully maintained")
                result = Result.success()
            }.blockingAwait()

            return result
        }
    }
}
