/*
 * Reads region data for a guide from the local SQLCipher cache and rebuilds the table that maps
 * tags to regions. Briefing streams region id and name rows for a guide, optionally narrowed to
 * one region. Details subscribes to a Briefing stream, runs it on the io scheduler, and for each
 * briefing it receives on the computation scheduler, loads that region's ordered vertices and
 * emits a Region.Details. containing answers synchronously which regions a tag lies in, reading
 * the mapping that RegionMaintenance writes when run through updateRegions. The subscribe methods
 * of Briefing, Details and RegionMaintenance all fail when called on the main thread.
 */
package com.dratetro.app.android.dratetro.core

import android.content.Context
import android.os.Looper
import com.dratetro.app.android.dratetro.base.data.Backend
import com.dratetro.app.android.dratetro.base.data.Region
import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.app.android.dratetro.base.simplification.Cursors
import com.dratetro.app.android.dratetro.base.simplification.Databases
import com.dratetro.app.android.dratetro.core.cache.DataHub
import com.dratetro.cps.helper.LatLong
import com.dratetro.cps.helper.LatLongUtils
import com.google.common.collect.ArrayListMultimap
import io.reactivex.Completable
import io.reactivex.CompletableEmitter
import io.reactivex.CompletableOnSubscribe
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import net.sqlcipher.database.SQLiteDatabase
import timber.log.Timber

/**
 * The context is used only to reach the DataHub cache database that containing and updateRegions
 * use as their default.
 */
class RegionProvider(private val context: Context) {

    /**
     * Emits one Region.Briefing per distinct region linked to the guide, then completes; with
     * regionId set, at most that one region is emitted.
     */
    class Briefing(private val databaseProvider: () -> SQLiteDatabase, private val guideId: Int,
                   private val regionId: Int? = null): ObservableOnSubscribe<Region.Briefing> {
        override fun subscribe(observer: ObservableEmitter<Region.Briefing>) {
            // require throws IllegalArgumentException here, so callers must subscribe on a
            // background scheduler.
            require(Looper.getMainLooper().thread != Thread.currentThread())
            Timber.i("Querying local cache for virtual regions.")
            val db = databaseProvider.invoke()
            val databases  = Databases(db)
            val cursor = try{
                // A failure in requireAll or in the query reaches the catch below, which signals
                // the error and returns before any cursor exists.
                databases.requireAll(true, Tables.Guide.Region.tableName,
                    Tables.Region.tableName, Tables.Region.Vertices.tableName) //  throw if not available
                databases.rawQuery( """ 
                            SELECT DISTINCT 
                               id,
                               region_name
                            FROM ${Tables.Region.tableName} AS r 
                            INNER JOIN ${Tables.Guide.Region.tableName} AS gr ON (gr.region_id = r.id)
                            WHERE gr.building_id = @gid ${when (regionId) {
                    null -> ";"
                    else -> "AND r.id = @rid;"
                }}
                        """, (when (regionId) {
                    // The arguments bind to @gid and @rid in the order they appear, e.g. guideId 7
                    // with no regionId gives ["7"] and the SQL ends right after the building
                    // filter.
                    null -> arrayOf(guideId.toString())
                    else -> arrayOf(guideId.toString(), regionId.toString())
                }))
            } catch (e: Exception){
                Timber.e(e, "Error while querying local cache for images.")
                // tryOnError drops the error instead of rethrowing it when the downstream has
                // already been disposed.
                observer.tryOnError(e)
                return
            }
            try{
                cursor.use {
                    val cursors = Cursors(cursor)
                    while (cursor.moveToNext())
                        // The !! throws if tryString still yields null, and that exception is
                        // handled by the catch below.
                        observer.onNext(Region.Briefing(guideId,
                            id = cursors.getInt("id"),
                            name = cursors.tryString("region_name", default = "Noname Region")!!))
                }
                // Completion is signalled only after every row has been emitted and the cursor has
                // been closed.
                observer.onComplete()
            } catch (e: Exception){
                Timber.e(e, "Error while querying local cache for images.")
                observer.tryOnError(e)
            }
        }
    }

    /**
     * Works as both the source of Region.Details and the Observer of a Briefing stream, forwarding
     * that stream's completion and errors to the stored emitter.
     */
    class Details(private val databaseProvider: () -> SQLiteDatabase, private val guideId: Int,
                  private val regionId: Int? = null): ObservableOnSubscribe<Region.Details>,
        Observer<Region.Briefing> {
        override fun onComplete() {
            observer.onComplete()
        }

        /**
         * The Disposable is not kept, so nothing in this class cancels the inner Briefing query.
         */
        override fun onSubscribe(d: Disposable) {
            /* NO-OP*/
        }

        /**
         * Runs one vertex query per briefing; if it fails, the error goes to the emitter and later
         * briefings are ignored by the terminated emitter.
         */
        override fun onNext(region: Region.Briefing) {
            val databases = Databases(databaseProvider.invoke())
            val cursor = try{
                databases.requireAll(true, Tables.Region.Vertices.tableName) //  throw if not available
                // ORDER BY ord keeps the polygon's vertex order, and DISTINCT merges rows with the
                // same lat and lon pair.
                databases.rawQuery( """
                                SELECT DISTINCT
                                   lat,
                                   lon
                                FROM ${Tables.Region.Vertices.tableName} AS rv
                                WHERE rv.region_id = @rid
                                ORDER BY ord
                            """, arrayOf(region.id.toString()))
            } catch (e: Exception){
                Timber.e(e, "Error while querying local cache for region details.")
                observer.tryOnError(e)
                return
            }
            try {
                cursor.use {
                    val vertices = mutableListOf<Backend.LatLong>()
                    while (cursor.moveToNext())
                        vertices.add(Backend.LatLong(cursor))
                    // A region with no vertex rows is still emitted, with an empty vertex list.
                    observer.onNext(Region.Details(region, vertices))
                }
            } catch (e: Exception){
                Timber.e(e, "Error while querying local cache for region details.")
                observer.tryOnError(e)
            }
        }

        /**
         * Assigned in subscribe before the Briefing stream starts, so the Observer callbacks
         * always find it set.
         */
        lateinit var observer: ObservableEmitter<Region.Details>

        override fun onError(e: Throwable) {
            observer.tryOnError(e)
        }

        override fun subscribe(emitter: ObservableEmitter<Region.Details>) {
            require(Looper.getMainLooper().thread != Thread.currentThread())
            Timber.i("Querying local cache for virtual region details.")
            observer = emitter
            // subscribeOn(io) runs the Briefing query off the main thread, which satisfies its
            // require, and observeOn(computation) delivers each briefing to onNext, so the vertex
            // queries run on a computation thread.
            Observable.create(Briefing(databaseProvider, guideId, regionId))
                .subscribeOn(Schedulers.io()).observeOn(Schedulers.computation()).subscribe(this)
        }
    }

    /**
     * Returns the regions that contain the given tag.
     *
     * @param database Backing database.
     */
    fun containing(tagID: String,
                   database: SQLiteDatabase = DataHub.getDataHub(context).cacheDatabase.writableDatabase):
            List<Region.Briefing> {
        // Errors are logged, never thrown: a failure before the query returns an empty list, and a
        // failure while reading returns the rows read so far.
        val regions = mutableListOf<Region.Briefing>()
        val databases = Databases(database)
        // Because SELECT * spans all three tables, columns are read by name, and a region linked
        // to several guides yields one briefing per guide.
        val sql = """
                SELECT *
                FROM ${Tables.Region.tableName} AS r
                JOIN ${Tables.Region.Tag.tableName} AS rt ON (r.id = rt.region_id)
                JOIN ${Tables.Guide.Region.tableName} AS gr ON (gr.region_id = r.id)
                WHERE rt.tag_id = @tag""".trimIndent()
        val cursor = try{
            databases.requireAll(true, Tables.Region.tableName, Tables.Region.Tag.tableName,
                Tables.Guide.Region.tableName) // throw if not all available
            databases.rawQuery(sql, arrayOf(tagID))
        } catch (e: Exception){
            Timber.e(e, "Error while querying local cache for images.")
            return regions
        }
        try {
            cursor.use {
                val cursors = Cursors(it)
                while (it.moveToNext()) {
                    regions.add(Region.Briefing(
                        building = cursors.getInt("building_id"),
                        name = cursors.tryString("region_name", default = "Unnamed Region")!!,
                        id = cursors.getInt("id")))
                }
            }
        } catch (e: Exception) {
            Timber.e(e, "Error while querying local cache for images.")
            return regions
        }
        return regions
    }

    /**
     * Updates the regions contained in the guide, updating the tags that are present within their
     * bounds.
     */
    class RegionMaintenance constructor(private val database: SQLiteDatabase,
                                       private val guideId: Int): CompletableOnSubscribe {
        /**
         * Rebuilds the region-tag mapping for one guide and completes, or signals the first error.
         */
        override fun subscribe(observer: CompletableEmitter) {
            require(Looper.getMainLooper().thread != Thread.currentThread())
            Timber.d("Maintaining region data.")
            // The multimap keeps values in insertion order per key, so each region's vertices stay
            // in rv.ord order.
            val vertices = ArrayListMultimap.create<Int, LatLong>()
            val databases = Databases(database)
            try { // ensure existence of required data
                // These tables are created outside the transaction, and if that fails the error is
                // signalled with onError.
                Tables.Tag.Details.create(database)
                Tables.Region.Tag.create(database)
            } catch (e: Exception){ Timber.e(e, "Failed to create required tables")
                observer.onError(e); return }
            val tags = Tables.Tag.Details
            val tagQuery = """
                    SELECT DISTINCT 
                        id,
                        lat,
                        lon
                    FROM ${tags.tableName} 
                    WHERE building_id = @gid;
                """
            val regionQuery = """ 
                        SELECT DISTINCT
                            gr.region_id,
                            lat,
                            lon
                        FROM ${Tables.Guide.Region.tableName} AS gr
                        JOIN ${Tables.Region.Vertices.tableName} AS rv ON (gr.region_id = rv.region_id)
                        WHERE gr.building_id = @gid
                        ORDER BY gr.region_id, rv.ord;
                    """
            // The same single argument binds @gid in both the region and the tag query.
            val params = arrayOf(guideId)
            try {
                // The drop, recreate and inserts share one transaction, so unless
                // setTransactionSuccessful is reached, endTransaction in finally rolls all of them
                // back.
                database.beginTransaction()
                // create or reset table
                databases.drop(Tables.Region.Tag)
                Tables.Region.Tag.create(database)
                tags.create(database)
                // All region polygons are loaded into memory before any tag is tested.
                val regionCursor = database.rawQuery(regionQuery, params)
                regionCursor.use {
                    val cursors = Cursors(regionCursor)
                    while (regionCursor.moveToNext())
                        vertices.put(cursors.getInt("region_id"),
                            LatLong(cursors.getDouble("lat"), cursors.getDouble("lon")))
                }

                // The values are bound by position: 1 is the tag id, 2 is the region id.
                val insert = """INSERT INTO ${Tables.Region.Tag.tableName} VALUES (@tid, @rid)"""
                val statement = database.compileStatement(insert)
                try {
                val innerRegionCursor = database.rawQuery(tagQuery, params)
                innerRegionCursor.use {
                    val cursors = Cursors(innerRegionCursor)
                    while (innerRegionCursor.moveToNext()) {
                        val tagCoordinates = LatLong(cursors.getDouble("lat"), cursors.getDouble("lon"))
                        // Every tag is tested against every region, e.g. 3 regions and 100 tags
                        // make 300 hit tests, and a tag inside two overlapping regions gets two
                        // rows.
                        vertices.keySet().forEach { regionID ->
                            if (LatLongUtils.hittestPolygon(vertices.get(regionID).toTypedArray(), tagCoordinates)) {
                                // Clearing the bindings lets one compiled statement be reused for
                                // every insert.
                                statement.clearBindings()
                                statement.bindString(1, cursors.getString("id"))
                                statement.bindLong(2, regionID.toLong())
                                statement.execute()
                            }
                        }
                    }
                }
                } finally {
                    // The statement is closed even when the scan throws; the exception then
                    // reaches the outer catch.
                    statement.close()
                }
                // Completion is signalled before setTransactionSuccessful and before the commit in
                // finally; keep that order in mind when moving these lines.
                observer.onComplete()
                database.setTransactionSuccessful()
                Timber.d("Updated region cache.")
            } catch (e: Exception) {
                Timber.e(e, "Error while computing region filters.")
                observer.tryOnError(e)
            } finally {
                // endTransaction is called only while this thread holds an open transaction, e.g.
                // not when beginTransaction itself failed.
                if (database.isOpen && database.inTransaction() &&
                        database.isDbLockedByCurrentThread)
                // End if transaction is still active
                    database.endTransaction()
            }
        }

    }

    /**
     * Returns a cold Completable: maintenance runs on io only once it is subscribed, and
     * completion is delivered on computation.
     */
    fun updateRegions(guideID: Int, database: SQLiteDatabase =
        DataHub.getDataHub(context).cacheDatabase.writableDatabase): Completable {
        return Completable.create(RegionMaintenance(database, guideID)).subscribeOn(Schedulers.io()).observeOn(
                Schedulers.computation())
    }

}
