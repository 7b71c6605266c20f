/*
 * Reads and writes a guide's destinations, categories and saved destinations in a SQLCipher cache
 * database, and exposes each operation as an RxJava source. The nested query classes do all their
 * database work inside subscribe, so they only run once something subscribes. The outer class's
 * public methods wrap them with subscribeOn and observeOn on the io scheduler and pass the results
 * to an observer the caller supplies. DestinationProvider assembles one SELECT from overridable
 * column, join, where, order and argument pieces, and its subclasses only swap those pieces. The
 * database is reached through a lambda parameter, so tests can inject one while the default opens
 * the DataHub cache.
 */
package com.dratetro.app.android.dratetro.core

import android.content.ContentValues
import android.content.Context
import android.os.Looper
import androidx.annotation.Keep
import androidx.annotation.VisibleForTesting
import com.dratetro.app.android.dratetro.base.data.Backend
import com.dratetro.app.android.dratetro.base.data.Frontend
import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.app.android.dratetro.base.simplification.Cursors
import com.dratetro.app.android.dratetro.base.simplification.Databases
import com.dratetro.app.android.dratetro.base.simplification.Instants
import com.dratetro.app.android.dratetro.core.cache.DataHub
import com.google.common.base.Joiner
import com.google.common.base.Preconditions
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
import net.sqlcipher.Cursor
import net.sqlcipher.database.SQLiteDatabase
import org.threeten.bp.Clock
import org.threeten.bp.Instant
import timber.log.Timber

/**
 * The context is only read inside the default database lambdas, which look up the DataHub cache
 * database when a source actually needs it.
 */
@Keep
@Suppress("RedundantVisibilityModifier", "MemberVisibilityCanBePrivate")
public class DestinationsListProvider(private val context: Context) {
    /**
     * Upserts one saved-destination row and emits the Boolean that Databases.upsert returns.
     * Before writing, it tries to fill in the missing tag, name and location from the cached
     * destination details.
     */
    @VisibleForTesting
    public class SaveDestination(
            private val database: () -> SQLiteDatabase,
        private val destination: Frontend.Destination)
    : SingleOnSubscribe<Boolean> {
        override fun subscribe(observer: SingleEmitter<Boolean>) {
            val db = database()
            val databases = Databases(db)
            val values = ContentValues()

            // The saved table is created before anything else runs. The nested lookups below only
            // create the details table.
            Tables.Tag.Saved.create(databases.database)

            // if the destination.tag is available try to lookup the destination in our database.
            val fetched: Frontend.Destination? = if (destination.tag.isNotBlank()) {
                // The lookup runs synchronously on the current thread. It uses a zero location
                // because only the tag, name and location are used, not the distance.
                // blockingFirst(null) turns an empty result into null.
                Observable.create(DestinationProvider.Tag(
                        { db },
                        Frontend.Location(0.0, 0.0, 0),
                        destination.tag)).blockingFirst(null)
            }
            // Otherwise try looking it up with the closest match that is in the given guide.
            else if (destination.guideID != null && destination.location != null) {
                // This branch runs only without a tag. It takes the nearest destination on the
                // same floor within ClosestDestination's default threshold of 10.0, and null if
                // none is that close.
                Observable.create(DestinationProvider.ClosestDestination(
                        { db },
                        destination.guideID!!,
                        destination.location!!)).blockingFirst(null)
            }
            // If we couldn't find any initial data we just don't.
            else {
                null
            }

            // guide_id and modified are written on every save. The other columns are only put when
            // a value exists, so an update leaves absent columns as they are.
            values.put("guide_id", destination.guideID)
            // Instant.toString gives an ISO-8601 UTC timestamp. For example, 2 seconds after the
            // epoch is stored as 1970-01-01T00:00:02Z.
            values.put("modified", Instant.now(Clock.systemUTC()).toString())

            // The tag id is taken from the row that was found, not copied from destination.tag, so
            // it is only written when a lookup matched.
            if (fetched != null) values.put("tag_id", fetched.tag)
            // The caller's location wins, and the looked-up one is the fallback. If neither
            // exists, latitude, longitude and floor are not written at all.
            val finalLocation = destination.location ?: fetched?.location
            if (finalLocation != null) {
                values.put("latitude", finalLocation.latitude)
                values.put("longitude", finalLocation.longitude)
                values.put("floor", finalLocation.floor)
            }

            // The same precedence applies to the name: the caller's value first, then the cached
            // destination's display name.
            val finalName = destination.name ?: fetched?.name
            if (finalName != null) values.put("name", finalName)

            // The match condition uses the incoming destination.tag as its only argument, even
            // when the tag was blank and the row was found by location instead.
            observer.onSuccess(databases.upsert(
                    Tables.Tag.Saved.tableName,
                    values,
                    "tag_id = @tid",
                    arrayOf(destination.tag)))
        }
    }

    /**
     * Renames one saved row by its primary key. It emits true only when exactly one row changed,
     * so an unknown id yields false rather than an error.
     */
    @VisibleForTesting
    public class EditSavedDestination(
            private val database: () -> SQLiteDatabase,
            private val saveID: Int,
            private val name: String): SingleOnSubscribe<Boolean> {
        override fun subscribe(observer: SingleEmitter<Boolean>) {
            val database = database()
            val savedDestinations = Tables.Tag.Saved
            val values = ContentValues()
            savedDestinations.create(database)

            values.put("name", name)
            // update returns the number of affected rows, and comparing with 1 turns that count
            // into the emitted Boolean.
            observer.onSuccess(database.update(
                savedDestinations.tableName, values,
                "id = @sid",
                arrayOf(saveID.toString())) == 1)
        }
    }

    /**
     * Deletes one saved row by its id and emits true only when exactly one row was removed. Unlike
     * the other writers, it does not create the table first.
     */
    @VisibleForTesting
    public class DeleteSavedDestination(
            private val database: () -> SQLiteDatabase,
            private val saveID: Int): SingleOnSubscribe<Boolean> {
        override fun subscribe(emitter: SingleEmitter<Boolean>) {
            val db = database()
            // With zero matching rows delete returns 0, so the emitter gets false.
            emitter.onSuccess(db.delete(
                Tables.Tag.Saved.tableName,
                "id = @id",
                arrayOf(saveID.toString()
            )) == 1)
        }
    }

    /**
     * Base query source. subscribe assembles a SELECT over the tag details table, aliased td, from
     * the open properties below and emits one Frontend.Destination per row. When a location is
     * given, a distance expression is appended as the last column. Subclasses are only read at
     * subscribe time, after their own property overrides are initialised.
     */
    public abstract class DestinationProvider (protected val database: () -> SQLiteDatabase, protected val guideID: Long?, protected val location: Frontend.Location? = null)
    : ObservableOnSubscribe<Frontend.Destination> {
        /**
         * Subclass init blocks append the extra tables they join, so the list is mutable and each
         * instance gets its own copy.
         */
        protected open val requiredTables: MutableList<String> = mutableListOf(Tables.Tag.Details.tableName)
        /**
         * The text is spliced in front of td.id, so any override must end with a trailing comma,
         * as in "r.region_name,".
         */
        protected open val columns = ""
        protected open val join = ""
        protected open val selectionArguments: Array<String> = arrayOf(guideID?.toString() ?: "*")
        protected open val whereClause = "WHERE td.building_id = @gid"
        protected open val orderBy: String = ""

        /**
         * Ensures the details table exists before the query. Overrides call super first and then
         * create any further tables their joins need.
         */
        protected open fun initDatabase(): SQLiteDatabase {
            val database = database()
            Tables.Tag.Details.create(database)
            return database
        }

        /**
         * Maps the current cursor row to a destination. Columns read with tryString or tryDouble
         * may be absent or null and become null, while the get calls expect the column to be
         * present.
         */
        internal open fun getDestination(cursors: Cursors, distanceColumn: String?): Frontend.Destination {
            val id = cursors.getString("id")
            val name = cursors.tryString("displayname")
            // distance stays null when no location was given, because then the query only selects
            // a literal 0 and there is no alias to read.
            val distance =
                    when (distanceColumn) {
                        null -> null
                        else -> cursors.tryDouble(distanceColumn)
                    }
            val location = Frontend.Location(
                    cursors.getDouble("lat"),
                    cursors.getDouble("lon"),
                    cursors.getInt("floor"))
            // Imagery is left as a default-constructed Backend.Imagery. Callers that need images
            // load them separately, as CategoryCacheProvider does for categories.
            val imagery = Backend.Imagery()

            return Frontend.Destination(id,
                    name,
                    distance,
                    location,
                    imagery,
                    cursors.getLong("building_id"),
                    area = cursors.tryString("region_name"),
                    accessibilityDescription = cursors.tryString("accessibility_description"))
        }

        /**
         * Runs the whole query synchronously on the subscribing thread, emits each row in cursor
         * order and then completes.
         */
        override fun subscribe(observer: ObservableEmitter<Frontend.Destination>) {
            // A call on the main thread throws IllegalArgumentException here. Observable.create
            // catches it and delivers it as onError.
            require(Looper.getMainLooper().thread != Thread.currentThread())
            val database = initDatabase()

            // Every table the query reads, including those added by subclass init blocks, is
            // handed to requireAll before the SQL runs.
            Databases(database).requireAll(true, *requiredTables.toTypedArray())

            // Only built when a location exists. Its text becomes the last selected column and its
            // resultAlias names that column for reading and ordering.
            val method: Tables.Methods? = location?.let {
                Tables.Methods.DistanceWithFloor(
                    "lat",
                    "lon",
                    it.latitude.toString(),
                    it.longitude.toString(),
                    it.floor,
                    "td")
            }

            // With no location, the last select item is the literal 0, which keeps the column list
            // valid when no distance is wanted. orderBy can also hold LIMIT, since it is the last
            // clause.
            database.rawQuery("""
                        SELECT DISTINCT 
                            $columns
                            td.id,
                            td.building_id,
                            td.displayname,
                            td.lat,
                            td.lon,
                            td.floor,
                            td.accessibility_description,
                            ${method ?: 0}
                        FROM ${Tables.Tag.Details.tableName} AS td
                        $join 
                        $whereClause
                        $orderBy;
                    """, selectionArguments)
            .use {
                // One Cursors wrapper is reused for every row. It reads whichever row the
                // underlying cursor currently points at.
                val cursors = Cursors(it)
                while (it.moveToNext()) {
                    observer.onNext(getDestination(cursors, method?.resultAlias))
                }
            }
            // onComplete follows the loop, after use has closed the cursor. An empty result
            // therefore completes without any items.
            observer.onComplete()
        }

        /**
         * Finds the destination linked, through a room, to a room's external identifier. It passes
         * a null guide, so the building filter is replaced entirely.
         */
        public class ExternalID (database: () -> SQLiteDatabase, location: Frontend.Location, externalID: String)
        : DestinationProvider(database, null, location) {
            override val join =
                    """
                        INNER JOIN ${Tables.Room.Tag.tableName} AS thr ON (thr.tag_id = td.id)
                        INNER JOIN ${Tables.Room.tableName} AS r ON (r.id = thr.room_id)
                    """.trimIndent()
            /**
             * The external id is bound unchanged as the LIKE pattern, so any % or _ it contains
             * act as wildcards.
             */
            override val whereClause = "WHERE LOWER(r.external_identifier) LIKE @extid"
            override val selectionArguments: Array<String> = arrayOf(externalID)
            /**
             * The LIMIT goes into the orderBy slot because that slot is the last clause, so at
             * most one destination is emitted.
             */
            override val orderBy = "LIMIT 1"

            /**
             * The joined room and room-tag tables join the base requirement for the details table.
             */
            init {
                requiredTables.apply {
                    add(Tables.Room.tableName)
                    add(Tables.Room.Tag.tableName)
                }
            }
        }

        /**
         * Looks up one destination by its tag id, with its region name when a region row exists.
         */
        public class Tag (database: () -> SQLiteDatabase, location: Frontend.Location? = null, tagID: String)
            : DestinationProvider(database, null, location) {
            /**
             * region_name comes from the region join and is read as the destination's area.
             */
            override val columns = "r.region_name,"
            override val whereClause = "WHERE td.id = @tid"
            override val selectionArguments: Array<String> = arrayOf(tagID)
            /**
             * The outer joins keep a destination that has no region. region_name is then null, and
             * so is the area.
             */
            override val join = """
                    LEFT OUTER JOIN ${Tables.Region.Tag.tableName} AS rt ON (rt.tag_id = td.id)
                    LEFT OUTER JOIN ${Tables.Region.tableName} AS r ON (r.id = rt.region_id)
                """

            override fun getDestination(cursors: Cursors, distanceColumn: String?): Frontend.Destination {
                return super.getDestination(cursors, distanceColumn).copy(
                    area = cursors.tryString("region_name")
                )
            }
        }

        /**
         * Lists the quick destinations attached to a tag, sorted by display name without regard to
         * case, and optionally limited to one region.
         */
        @VisibleForTesting
        public class QuickDestination(
            database: () -> SQLiteDatabase,
            location: Frontend.Location,
            tagID: String,
            regionID: Int = 0): DestinationProvider(database, null, location) {
            override val join = """
                        INNER JOIN ${Tables.Tag.QuickDestination.tableName} AS thq ON (thq.destination = td.id)
                        LEFT OUTER JOIN ${Tables.Region.Tag.tableName} AS rt ON (rt.tag_id = td.id)
                        LEFT OUTER JOIN ${Tables.Region.tableName} AS r ON (r.id = rt.region_id)
                    """
            override val columns = "destination, r.region_name,"
            override val whereClause = "WHERE thq.tag_id = @tid ${if (regionID != 0) "AND rt.region_id = @rid" else ""}"
            /**
             * The argument array grows together with the where clause, so the placeholder count
             * and the argument count always match.
             */
            override val selectionArguments: Array<String> = if (regionID != 0) arrayOf(tagID, regionID.toString()) else arrayOf(tagID)
            override val orderBy = "ORDER BY LOWER(displayname)"

            init {
                requiredTables.apply {
                    add(Tables.Tag.QuickDestination.tableName)
                    add(Tables.Region.Tag.tableName)
                }
            }

            /**
             * Also creates the region-tag table, so the outer join on it finds a table even before
             * region data arrives.
             */
            override fun initDatabase(): SQLiteDatabase {
                val database =  super.initDatabase()
                Tables.Region.Tag.create(database)
                return database
            }

            override fun getDestination(cursors: Cursors, distanceColumn: String?): Frontend.Destination {
                return super.getDestination(cursors, distanceColumn).copy(
                    area = cursors.tryString("region_name")
                )
            }
        }

        /**
         * Lists the destinations carrying one category keyword inside a guide, optionally limited
         * to a region and sorted by a chosen column.
         */
        public class Category (database: () -> SQLiteDatabase, guideID: Long, location: Frontend.Location, categoryKey: String, regionID: Int = 0, sortColumn: String = "")
        : DestinationProvider(database, guideID, location) {
            override val join = """
                        INNER JOIN ${Tables.Tag.Keywords.tableName} AS thk ON (thk.tag_id = td.id)
                        INNER JOIN ${Tables.Keyword.tableName} AS k ON (k.id = thk.keyword_id)
                        LEFT OUTER JOIN ${Tables.Region.Tag.tableName} AS rt ON (rt.tag_id = td.id)
                        LEFT OUTER JOIN ${Tables.Region.tableName} AS r ON (r.id = rt.region_id)
                    """
            override val columns = "thk.tag_id, r.region_name,"
            /**
             * It extends the base building filter, so arguments start with the guide id. For
             * example, guideID 7, key "food" and regionID 2 bind as ["7", "food", "2"].
             */
            override val whereClause = "${super.whereClause} AND k.keyword = @key ${if (regionID != 0) "AND rt.region_id = @rid" else ""}"
            override val selectionArguments: Array<String> = if (regionID != 0) arrayOf(guideID.toString(), categoryKey, regionID.toString()) else arrayOf(guideID.toString(), categoryKey)
            /**
             * sortColumn is spliced in as raw SQL. A blank value leaves the rows in whatever order
             * the query returns them.
             */
            override val orderBy = if (sortColumn.isNotBlank()) { "ORDER BY ${sortColumn} COLLATE NOCASE ASC" } else ""

            init {
                requiredTables.apply {
                    add(Tables.Keyword.tableName)
                    add(Tables.Tag.Keywords.tableName)
                }
            }

            /**
             * Keeps the call shape without a sort column by delegating with an empty sort, which
             * means no ORDER BY.
             */
            constructor(database: () -> SQLiteDatabase, guideID: Long, location: Frontend.Location, categoryKey: String, regionID: Int = 0)
                    : this(database, guideID, location, categoryKey, regionID, "")

            override fun initDatabase(): SQLiteDatabase {
                val database =  super.initDatabase()
                Tables.Region.Tag.create(database)
                return database
            }

            override fun getDestination(cursors: Cursors, distanceColumn: String?): Frontend.Destination {
                return super.getDestination(cursors, distanceColumn).copy(
                    area = cursors.tryString("region_name")
                )
            }
        }

        /**
         * Finds destinations of a guide on the location's own floor whose distance is at most
         * threshold, nearest first.
         */
        @VisibleForTesting
        public class ClosestDestination(database: () -> SQLiteDatabase, guideID: Long, location: Frontend.Location, threshold: Double = 10.0)
        : DestinationProvider(database, guideID, location) {
            /**
             * The filter and the ordering refer to a result column named distance rather than to
             * the table, so a location must be given.
             */
            override val whereClause = "${super.whereClause} AND td.floor = @floor AND distance <= cast(@dst as number)"
            /**
             * It appends to the base guide-id argument in placeholder order. For example, guide 3,
             * floor 1 and threshold 10.0 give ["3", "1", "10.0"].
             */
            override val selectionArguments: Array<String> = super.selectionArguments + location.floor.toString() + threshold.toString()
            override val orderBy: String = "ORDER BY distance"
        }

        /**
         * Emits the saved destinations of a guide, optionally restricted to one tag
         * and ordered by distance to the given location.
         */
        @VisibleForTesting
        public class SavedDestination(
                        private val database: () -> SQLiteDatabase,
                        private val guideID: Long,
                        private val location: Frontend.Location?,
                        private val dratetroId: String?)
            : ObservableOnSubscribe<Frontend.Favourite>, Disposable {
            /**
             * The flag is written by dispose, possibly from another thread, and read by the row
             * loop in subscribe, hence volatile.
             */
            @Volatile
            private var disposed = false

            override fun dispose() {
                disposed = true
            }

            override fun isDisposed(): Boolean = disposed

            /**
             * Builds a destination from a saved row. A missing tag becomes an empty string, a
             * missing name becomes a fixed fallback label, and imagery is null.
             */
            private fun readDestination(cursors: Cursors): Frontend.Destination {
                return Frontend.Destination(
                    cursors.tryString("tag_id") ?: "",
                    cursors.tryString("name") ?: "Gespeicherter Standort",
                    cursors.tryDouble("distance"),
                    Frontend.Location(
                        cursors.getDouble("latitude"),
                        cursors.getDouble("longitude"),
                        cursors.getInt("floor")
                    ),
                    null,
                    cursors.getLong("guide_id")
                )
            }

            /**
             * Queries the saved table for the guide and emits one Favourite per row, pairing the
             * saved row id with its destination.
             */
            override fun subscribe(observer: ObservableEmitter<Frontend.Favourite>) {
                require(Looper.getMainLooper().thread != Thread.currentThread())
                // Registering this object as the emitter's resource means disposing the
                // subscription calls dispose here, which stops the row loop early.
                observer.setDisposable(this)

                val db = database()
                Tables.Tag.Saved.create(db)

                // Without a location there is no distance column. The query then selects 0 and
                // orders by id instead.
                val method =
                        if(location != null) {
                            Tables.Methods.DistanceWithFloor("latitude",
                                    "longitude",
                                    location.latitude.toString(),
                                    location.longitude.toString(),
                                    location.floor)
                        } else {
                            null
                        }

                // Each key is a where fragment and each value is its argument. The map keeps
                // insertion order, so fragments and arguments stay aligned.
                val arguments: MutableMap<String, String?> = mutableMapOf()
                arguments["guide_id = @gid"] = guideID.toString()
                arguments["tag_id = @dratetroId"] = dratetroId

                // Null or blank values drop both the fragment and its argument. For example, a
                // null dratetroId leaves only "guide_id = @gid" with [guideID].
                val modifiedArguments: MutableMap<String, String> = mutableMapOf()
                for ((key, value) in arguments) {
                    if (!value.isNullOrBlank()) modifiedArguments[key] = value
                }

                // The guide fragment is never dropped, because a Long's text is never blank, so
                // the joined conditions before AND are never empty. Rows must have no tag or a tag
                // that still exists.
                val sql = """
                        SELECT DISTINCT 
                            id, 
                            tag_id,
                            guide_id,
                            name,
                            floor,
                            latitude,
                            longitude,
                            modified,
                            ${method ?: 0}
                        FROM ${Tables.Tag.Saved.tableName} AS s
                        WHERE 
                            ${Joiner.on(" AND ").join(modifiedArguments.keys)} 
                            AND
                            (
                                tag_id IS NULL
                                OR
                                EXISTS( SELECT id FROM ${Tables.Tag.tableName} AS t WHERE t.id = s.tag_id)
                            )
                        ORDER BY ${method?.resultAlias ?: "id"};
                    """
                // The check runs after the SQL string is built and before it executes, covering
                // both tables the query reads.
                Databases(db).requireAll(true, Tables.Tag.Saved.tableName, Tables.Tag.tableName)
                db.rawQuery(sql, modifiedArguments.values.toTypedArray()).use {
                    // The disposed check comes after moveToNext, so a disposal stops emission at
                    // the next row boundary.
                    while (it.moveToNext() && !disposed) {
                        val cursors = Cursors(it)

                        val destination = readDestination(cursors)
                        val id = cursors.getInt("id")
                        observer.onNext(Frontend.Favourite(id, destination))
                    }
                }
                // It is still called after an early disposal. The emitter drops events once it has
                // been disposed.
                observer.onComplete()
            }
        }
    }

    /**
     * Emits the visible categories of a guide, each with its imagery and its destination list.
     * Categories whose list is empty are left out.
     */
    @VisibleForTesting
    public class CategoryCacheProvider(private val database: () -> SQLiteDatabase,
                                private val guideID: Long,
                                private val location: Frontend.Location,
                                private val regionID: Int = 0)
        : ObservableOnSubscribe<Frontend.Category> {
        /**
         * Assigned at the start of subscribe. loadImagery reads it, so it may only be called from
         * within subscribe.
         */
        private lateinit var db: SQLiteDatabase

        /**
         * Collects one image name per image type for a category key and returns the category and
         * panorama entries together with the earliest update time.
         */
        private fun loadImagery(key: String): Backend.Imagery {
            val panoramas = mutableMapOf<String, String?>()
            val updated = mutableListOf<Instant>()


            // Rows whose format is ERROR are excluded, and the filter uses guide_id and
            // category_key from the image join.
            val sql = """
                        SELECT * FROM ${Tables.Images.tableName} AS i
                        INNER JOIN ${Tables.Category.Image.tableName} AS chi ON (chi.image_id = i.id)
                        WHERE
                            format != '${Tables.Images.Format.ERROR.name}'
                            AND
                            guide_id = @gid 
                            AND 
                            category_key = @cid
                    """
            // Arguments are passed as Any, so guideID is bound as a number and key as text.
            db.rawQuery(sql, arrayOf<Any>(guideID, key)).use {
                while (it.moveToNext()) {
                    val cursor = Cursors(it)
                    val updatedAt = Instants.parse(cursor.getString("updated"))
                    // A local path is preferred, and the origin is the fallback when path is null.
                    val name =
                            cursor.tryString("path")
                                    ?: cursor.getString("origin")
                    // A later row of the same type overwrites an earlier one, so one name is kept
                    // per type.
                    panoramas[cursor.getString("type")] = name
                    updated.add(updatedAt)
                }
            }

            val drawable = panoramas[Tables.Images.Type.CATEGORY.name]
            val target = panoramas[Tables.Images.Type.PANORAMA.name]
            // The minimum of all row times is taken, and an empty result gives null.
            val latestUpdatedAt = updated.minOrNull()

            return Backend.Imagery(square = drawable, panorama = target, updateInstant = latestUpdatedAt)
        }

        /**
         * Lists the categories and, for each one, runs a DestinationProvider.Category query
         * synchronously before deciding whether to emit it.
         */
        override fun subscribe(observer: ObservableEmitter<Frontend.Category>) {
            // On the main thread this throws IllegalStateException before the try block, and
            // Observable.create turns it into onError.
            Preconditions.checkState(Looper.getMainLooper().thread  != Thread.currentThread())
            Timber.d("Querying local cache for guide (%d})'s categories.", guideID)

            db = database()

            // These tables are created before requireAll runs. The others in the list are not
            // created here.
            Tables.Images.create(db)
            Tables.Tag.Image.create(db)
            Tables.Room.Image.create(db)
            Tables.Tag.Details.create(db)
            Tables.Category.Image.create(db)
            // The category cursor is not wrapped in use, so it is collected here and closed in
            // finally on every path, including errors.
            val toClose = mutableListOf<Cursor>()
            try {
                Databases(db).requireAll(
                        true,
                        Tables.Category.tableName,
                        Tables.Guide.Categories.tableName,
                        Tables.Images.tableName,
                        Tables.Keyword.tableName,
                        Tables.Tag.Details.tableName,
                        Tables.Tag.Image.tableName,
                        Tables.Tag.Keywords.tableName,
                        Tables.Category.Image.tableName,
                        Tables.Room.Image.tableName,
                        Tables.Room.Tag.tableName)

                // A non-null name replaces category_name. Hidden categories, those with visible
                // equal to 0, are skipped.
                val sql = """
                        SELECT DISTINCT 
                            c.category_id,
                            category_handle,
                            CASE WHEN name IS NULL THEN category_name ELSE name END AS category_name,
                            category_target_sort
                        FROM ${Tables.Category.tableName} AS c
                        INNER JOIN ${Tables.Guide.Categories.tableName} AS ghc ON (ghc.category_id = c.category_id)
                        WHERE building_id = @gid AND visible != 0
                        ORDER BY category_name;
                    """
                // The guide id is bound as a number through the Any array, the same way as in
                // loadImagery.
                val c = Cursors(db.rawQuery(sql, arrayOf(guideID)))
                toClose.add(c.cursor)
                while (c.cursor.moveToNext()) {
                    val key = c.getString("category_handle")
                    // The stored sort mode is mapped to a result column: "distance" sorts by
                    // distance, "alpha" by displayname, and anything else leaves no ORDER BY.
                    val sort = when(c.getString("category_target_sort")) {
                        "distance" -> "distance"
                        "alpha" -> "displayname"
                        else -> ""
                    }
                    // The destinations are fetched by a nested, blocking Category query on this
                    // same thread, using the database lambda again rather than db.
                    val category = Frontend.Category(
                            c.getInt("category_id"),
                            c.getString("category_handle"),
                            c.getString("category_name"),
                            loadImagery(key),
                            Observable.create(DestinationProvider.Category(database, guideID, location, key, regionID, sort)).toList().blockingGet())
                    // Categories without destinations are never emitted.
                    if (category.destinations.isNotEmpty()) {
                        observer.onNext(category)
                    }
                }

                observer.onComplete()
            } catch (e: Exception) {
                Timber.e(e, "Error while querying local cache for categories.")
                observer.tryOnError(e)
            } finally {
                // This runs after onComplete or onError, so closing the cursor never races with
                // the emission loop.
                toClose.forEach {
                    if (!it.isClosed) it.close()
                }
            }
        }
    }

    /**
     * Deletes in the background. The observer gets true only when exactly one row was removed, and
     * it receives the result on an io thread.
     */
    @Keep
    public fun deleteSavedDestinations(
        observer: SingleObserver<Boolean>,
        saveID: Int,
        database: () -> SQLiteDatabase = {
            DataHub.getDataHub(context).cacheDatabase.writableDatabase
        }
    ) {
        Timber.i("Deleting saved destination %d", saveID)
        Single.create(DeleteSavedDestination(database, saveID))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(observer)
    }

    /**
     * Renames in the background through EditSavedDestination. The observer gets true only when
     * exactly one row was updated.
     */
    @Keep
    public  fun editSavedDestination(
        observer: SingleObserver<Boolean>,
        saveID: Int,
        name: String,
        database: () -> SQLiteDatabase = {
            DataHub.getDataHub(context).cacheDatabase.writableDatabase
        }
    ) {
        Timber.i("Editing saved destination %d.", saveID)
        Single.create(EditSavedDestination(database, saveID, name))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(observer)
    }


    /**
     * Collects all categories that have destinations into one list. The default zero location
     * still makes the destination queries compute a distance column.
     */
    @Keep
    public fun loadCategories(
            observer: SingleObserver<List<Frontend.Category>>,
            guideID: Long,
            location: Frontend.Location = Frontend.Location(0.0, 0.0, 0),
            regionID: Int = 0,
            database: () -> SQLiteDatabase = {
                DataHub.getDataHub(context).cacheDatabase.readableDatabase
            }
    ) {
        Timber.i("Loading category list for Guide '$guideID' (restricted to region '$regionID'.")
        Observable.create(CategoryCacheProvider(
                database,
                guideID,
                location,
                regionID))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .filter { it.destinations.isNotEmpty() }
                .toList()
                .subscribe(observer)
    }

    /**
     * Emits the destination for one tag id, or just completes when the tag is unknown. Events
     * arrive on an io thread.
     */
    @Keep
    public fun loadDestination(
            observer: Observer<Frontend.Destination>,
            tagID: String,
            location: Frontend.Location = Frontend.Location(0.0, 0.0, 0),
            database: () -> SQLiteDatabase = {
                DataHub.getDataHub(context).cacheDatabase.readableDatabase
            }
    ) {
        Timber.i("Loading destination for %s.", tagID)
        Observable.create(DestinationProvider.Tag(
                database,
                location,
                tagID))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(observer)
    }

    /**
     * Emits at most one destination, the first match for the room external id, because the query
     * ends with LIMIT 1.
     */
    @Keep
    public fun loadDestinationByExtID(
        observer: Observer<Frontend.Destination>,
        externalID: String,
        location: Frontend.Location = Frontend.Location(0.0, 0.0, 0),
        database: () -> SQLiteDatabase = {
            DataHub.getDataHub(context).cacheDatabase.readableDatabase
        }
    ) {
        Timber.i("Loading destination for %s.", externalID)
        Observable.create(DestinationProvider.ExternalID(
            database,
            location,
            externalID))
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe(observer)
    }

    /**
     * Loads the quick destinations for a tag. If it has none, it loads those of its parent tag
     * instead.
     */
    @Keep
    public fun loadQuickDestinations(
            observer: SingleObserver<List<Frontend.Destination>>,
            tagID: String,
            location: Frontend.Location = Frontend.Location(0.0, 0.0, 0),
            regionID: Int = 0,
            database: () -> SQLiteDatabase = {
                DataHub.getDataHub(context).cacheDatabase.readableDatabase
            }
    ) {
        Timber.i("Loading quick destinations list.")
        // This database access and the parent lookup below run on the calling thread, before any
        // scheduler applies.
        val databases = Databases(database())

        // A tag without a parent_id, or not found at all, falls back to itself, in which case both
        // sources query the same tag.
        val parent =
                databases.singleStringValue(
                        Tables.Tag.Details.tableName,
                        "parent_id",
                        "id = @tid",
                        tagID) ?: tagID

        // The fallback has no subscribeOn of its own. It is subscribed when regular completes
        // empty, on the io thread used by observeOn.
        val standAlone = Observable.create(DestinationProvider.QuickDestination(
                database,
                location,
                parent,
                regionID))
        val regular: Observable<Frontend.Destination> =
            Observable.create(DestinationProvider.QuickDestination(
                database,
                location,
                tagID,
                regionID))

        // switchIfEmpty subscribes to standAlone only when regular completes without items. Either
        // way, toList gives the observer a single list.
        regular
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .switchIfEmpty(standAlone)
                .toList()
                .subscribe(observer)
    }

    /**
     * Loads the saved destinations list of the given guide.
     */
    @Keep
    public fun loadSavedDestinations(
            observer: SingleObserver<List<Frontend.Favourite>>,
            guideID: Long,
            location: Frontend.Location = Frontend.Location(0.0, 0.0, 0),
            database: () -> SQLiteDatabase = { DataHub.getDataHub(context).cacheDatabase.readableDatabase })
    {
        Timber.i("Loading saved destinations list.")

        // The source uses a null tag id, so every saved row of the guide is listed, ordered by
        // distance to the given location.
        savedDestinationObservable(guideID, location, database)
                .toList()
                .subscribe(observer)
    }

    /**
     * Convenience overload: it passes a zero location and the readable cache database to the full
     * overload below.
     */
    @Keep
    public fun loadSavedDestination(
            observer: Observer<Frontend.Favourite>,
            guideID: Long,
            dratetroId: String)
    {
        // Because a location is always passed, rows come ordered by distance to the origin rather
        // than by id.
        loadSavedDestination(observer, guideID, dratetroId, Frontend.Location(0.0, 0.0, 0)) { DataHub.getDataHub(context).cacheDatabase.readableDatabase }
    }

    /**
     * Covers all saved rows of a guide, because the tag filter is null. It runs on and delivers to
     * the io scheduler.
     */
    public fun savedDestinationObservable(
            guideID: Long,
            location: Frontend.Location,
            database: () -> SQLiteDatabase = { DataHub.getDataHub(context).cacheDatabase.readableDatabase })
    : Observable<Frontend.Favourite> = Observable.create(DestinationProvider.SavedDestination(database, guideID, location, null))
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())

    /**
     * Streams the saved rows of a guide whose tag matches dratetroId, emitting each as it is read.
     */
    @Keep
    public fun loadSavedDestination(
            observer: Observer<Frontend.Favourite>,
            guideID: Long,
            dratetroId: String,
            location: Frontend.Location = Frontend.Location(0.0, 0.0, 0),
            database: () -> SQLiteDatabase = { DataHub.getDataHub(context).cacheDatabase.readableDatabase })
    {
        Timber.i("Loading saved destinations for '%s'.", dratetroId)

        // It calls the overload taking a tag id, which allows a null location and then orders by
        // id.
        savedDestinationObservable(guideID, dratetroId, location, database).subscribe(observer)
    }

    /**
     * A blank dratetroId drops the tag filter, so this then lists every saved row of the guide.
     */
    public fun savedDestinationObservable(
            guideID: Long,
            dratetroId: String,
            location: Frontend.Location? = null,
            database: () -> SQLiteDatabase = { DataHub.getDataHub(context).cacheDatabase.readableDatabase })
    : Observable<Frontend.Favourite> = Observable.create(DestinationProvider.SavedDestination(database, guideID, location, dratetroId))
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())

    /**
     * Saves in the background through SaveDestination on the writable cache database and passes
     * the upsert result to the observer on an io thread.
     */
    @Keep
    public fun saveDestination(
        observer: SingleObserver<Boolean>,
        destination: Frontend.Destination,
        database: () -> SQLiteDatabase = {
            DataHub.getDataHub(context).cacheDatabase.writableDatabase
        }
    ) {
        Timber.i("Saving %s.", destination)
        Single.create(SaveDestination(database, destination))
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe(observer)
    }
}
