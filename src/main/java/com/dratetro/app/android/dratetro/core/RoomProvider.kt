/*
 * Reads room records from an SQLCipher cache database and delivers them as RxJava streams.
 * loadRoom feeds one RoomCacheProvider to the caller's observer, and loadRoomsList gathers the
 * per-floor stream from roomsListObservable into one list. Each provider gets the database from
 * its supplier function the first time subscribe touches `db`, and it refuses to run on the main
 * thread. It emits one item per matching row and then completes, or it logs the exception and
 * passes it to tryOnError. The cursor from the outer query is kept in a list and closed in a
 * finally block.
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
import com.dratetro.app.android.dratetro.base.simplification.Instants
import com.dratetro.app.android.dratetro.base.simplification.TimeOut
import com.dratetro.app.android.dratetro.core.cache.DataHub
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.Observer
import io.reactivex.schedulers.Schedulers
import net.sqlcipher.Cursor
import net.sqlcipher.database.SQLiteDatabase
import org.threeten.bp.Instant
import timber.log.Timber

@Keep
class RoomProvider(
        private val context: Context
) {

    /**
     * The load is logged through DataHub before querying. The database supplier is passed
     * unevaluated, so getDataHub only runs once the provider first reads `db` on the io scheduler,
     * and results are delivered on the computation scheduler.
     */
    fun loadRoom(observer: Observer<Frontend.Room>, guideID: Long, tagID: String) {

        Timber.i("Loading room details.")

        DratetroManager.getInstance().dataHub.logPOILoadDetails(tagID)

        Observable
                .create(RoomCacheProvider({ DataHub.getDataHub(context).cacheDatabase.writableDatabase }, guideID, tagID))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .subscribe(observer)
    }

    fun loadRoomsList(observer: Observer<List<Frontend.RoomOverlay>>, guideID: Long, floor: Int) {

        Timber.i("Loading rooms list.")
        // guideID is narrowed to Int here and widened back to Long, so it keeps its value only
        // within Int range. toList waits for onComplete and emits a single list, and an error
        // reaches the observer instead of a list.
        roomsListObservable(guideID.toInt(), floor)
                .toList()
                .toObservable()
                .safeSubscribe(observer)
    }

    fun roomsListObservable(guideID: Int, floor: Int): Observable<Frontend.RoomOverlay> {
        // Both subscription and delivery use the io scheduler, so callers that update UI must
        // switch threads themselves.
        return Observable
                .create(RoomsCacheProvider({ DataHub.getDataHub(context).cacheDatabase.writableDatabase }, guideID.toLong(), floor))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
    }

    /**
     * Emits one Frontend.Room for each room linked to tagID in the tag table, attaching its
     * ordered contents and its imagery.
     */
    class RoomCacheProvider(
            private val database: () -> SQLiteDatabase,
            private val guideID: Long,
            private val tagID: String) : ObservableOnSubscribe<Frontend.Room> {

        /**
         * Evaluated once, on first access, and then reused by contents, imagery and subscribe.
         */
        private val db: SQLiteDatabase by lazy { database() }

        /**
         * Rows come back ordered by `ord`. The text has `<br>` turned into newlines and
         * `<i>`/`</i>` dropped, so "a<br><i>b</i>" becomes "a\nb".
         */
        private fun contents(roomID: String): List<Frontend.Room.Content> {

            val contents = ArrayList<Frontend.Room.Content>()

            Databases(db).query(
                    Tables.Room.Content.tableName, null, "room_id = @rid", arrayOf(roomID),
                    orderBy = "ord ASC"
            ).use {
                while (it.moveToNext()) {
                    contents.add(Frontend.Room.Content(
                            Frontend.Room.Content.Type.get(Cursors(it).tryString("type")),
                            Cursors(it).getString("displayname"),
                            Cursors(it).getString("content")
                                    .replace("<br>", "\n")
                                    .replace("<i>", "")
                                    .replace("</i>", ""),
                                    Cursors(it).getInt("ord")
                    ))
                }
            }

            return contents
        }

        /**
         * Collects image URLs for the room within this guide, keyed by image type. A later row of
         * the same type overwrites an earlier one, and the LinkedHashMap keeps first-insertion
         * order.
         */
        private fun imagery(roomID: String): Backend.Imagery {

            val imageURLs =  LinkedHashMap<String,String?>()

            val imageExpirationTimes = ArrayList<Instant>()

            db.rawQuery("""
                        SELECT * FROM ${Tables.Images.tableName} AS i
                        INNER JOIN ${Tables.Room.Image.tableName} AS rhi ON (i.id = rhi.image_id)
                        WHERE guide_id = @gid AND room_id = @rid
                    """, arrayOf(guideID, roomID)).use {

                val cursors = Cursors(it)
                while (it.moveToNext()) {

                    val updatesAt = Instants.parse(cursors.getString("updated"))

                    // Once TimeOut.IMAGE has passed since `updated`, the `origin` column is used
                    // instead of `path`.
                    val column = if (TimeOut.IMAGE.hasPassed(updatesAt)) "origin" else "path"

                    imageURLs.set(cursors.getString("type"), cursors.tryString(column))
                    // Every row's instant is kept so the earliest one can serve as the imagery's
                    // expiry.
                    imageExpirationTimes.add(updatesAt)
                }
            }

            // Only the ROOM and PANORAMA types are looked up, and the first two slots stay null.
            // With no image rows, both URLs and the expiry are null, because minOrNull returns
            // null on an empty list.
            return Backend.Imagery(

                    null,
                    null,
                    imageURLs[Tables.Images.Type.ROOM.name],
                    imageURLs[Tables.Images.Type.PANORAMA.name],

                    imageExpirationTimes.minOrNull()
            )
        }

        override fun subscribe(observer: ObservableEmitter<Frontend.Room>) {

            // The check sits outside the try, so a main-thread call is neither logged nor passed
            // through tryOnError here.
            require(Looper.getMainLooper().thread != Thread.currentThread())

            Timber.d("Querying local cache for %s's room.", tagID)

            // Cursors opened here are closed once the query has finished or failed.
            val closables = ArrayList<Cursor>()

            // The image tables are created before the try, ahead of the requireAll check that
            // lists Images among its tables. A failure here also bypasses the catch below.
            Tables.Images.run { create(db) }
            Tables.Room.Image.run { create(db) }

            try {
                Databases(db).requireAll(true, Tables.Room.tableName, Tables.Room.Content.tableName, Tables.Room.Setting.tableName, Tables.Room.Tag.tableName, Tables.Images.tableName)

                // The LEFT OUTER JOIN keeps rooms that have no settings row, and their null colors
                // fall back to the defaults read below.
                val query = """
                        SELECT 
                            thr.room_id,
                            tag_id,
                            room_name,
                            color,
                            bgColor,
                            textColor,
                            external_identifier
                        FROM ${Tables.Room.tableName} AS r
                        INNER JOIN ${Tables.Room.Tag.tableName} AS thr ON (r.id = thr.room_id)
                        LEFT OUTER JOIN ${Tables.Room.Setting.tableName} AS rhs ON (r.id = rhs.room_id)
                        WHERE tag_id = @tid
                    """
                val cursors = Cursors(db.rawQuery(query, arrayOf(tagID)))
                closables.add(cursors.cursor)

                while (cursors.cursor.moveToNext()) {
                    // room_id is read as an int and widened, then turned into a string for the two
                    // nested lookups.
                    val roomID = cursors.getInt("room_id").toLong()
                    // Each default is a six-digit hex value without '#'. For example, a missing
                    // bgColor becomes "FF0000" and later "#FF0000".
                    val color = cursors.tryString("color") ?: "000000"
                    val bgColor = cursors.tryString("bgColor") ?: "FF0000"
                    val textColor = cursors.tryString("textColor") ?: "000000"
                    val tag = cursors.getString("tag_id")
                    val roomName = cursors.tryString("room_name") ?: ""
                    val externalIdentifier = cursors.tryString("external_identifier")
                    // Each row runs two more queries, which contents and imagery close themselves
                    // through `use`.
                    val contents = contents(roomID.toString())
                    val imagery = imagery(roomID.toString())
                    observer.onNext(Frontend.Room(
                            roomID,
                            tag,
                            roomName,
                            externalIdentifier,
                            contents,
                            Frontend.Room.Coloring("#"+color,
                                    "#"+bgColor,
                                    "#"+textColor
                            ),
                            imagery
                            )
                    )
                }
                // onComplete is only reached after every row has been emitted.
                observer.onComplete()
            } catch (e: Exception) {
                Timber.e(e, "Error while querying local cache for guides.")
                // tryOnError drops the error when the downstream has already been disposed.
                observer.tryOnError(e)
            } finally {
                // Only cursors still open are closed, whether the loop finished or threw.
                closables.forEach { if (!it.isClosed) it.close() }
            }
        }

    }

    /**
     * Emits one Frontend.RoomOverlay for each room whose building_id equals guideID and whose
     * floor equals `floor`.
     */
    @VisibleForTesting
    class RoomsCacheProvider(
            private val database: () -> SQLiteDatabase,
            private val guideID: Long,
            private val floor: Int
    ) : ObservableOnSubscribe<Frontend.RoomOverlay> {

        private val db: SQLiteDatabase by lazy { database() }

    override fun subscribe(observer: ObservableEmitter<Frontend.RoomOverlay>) {

        require(Looper.getMainLooper().thread != Thread.currentThread())

        Timber.d("Querying local cache for room list.")

        // Cursors opened here are closed once the query has finished or failed.
        val closables = ArrayList<Cursor>()

        try {
            val databases = Databases(db)

            // Unlike RoomCacheProvider, the Corner table is required here and the Images table is
            // not.
            databases.requireAll(true, Tables.Room.tableName, Tables.Room.Corner.tableName, Tables.Room.Setting.tableName, Tables.Room.Tag.tableName)

            val query = """
                        SELECT 
                            thr.room_id,
                            tag_id,
                            floor,
                            room_name,
                            color
                        FROM ${Tables.Room.tableName} AS r
                        INNER JOIN ${Tables.Room.Tag.tableName} AS thr ON (r.id = thr.room_id)
                        LEFT OUTER JOIN ${Tables.Room.Setting.tableName} AS rhs ON (r.id = rhs.room_id)
                        WHERE building_id = @gid AND floor = @flr
                    """
            val cursors = Cursors(db.rawQuery(query, arrayOf(guideID, floor)))
            closables.add(cursors.cursor)

            while (cursors.cursor.moveToNext()) {
                val boundaryCoordinates = ArrayList<Frontend.Location>()
                // The corners, ordered by `ord`, form the room's boundary in sequence. Each point
                // takes its floor from the outer row rather than from the corner table.
                databases.query(
                        Tables.Room.Corner.tableName, arrayOf("lat", "lon"), "room_id = @rid",
                        arrayOf(cursors.getString("room_id")), orderBy = "ord"
                ).use {
                    while (it.moveToNext()) {
                        boundaryCoordinates.add(Frontend.Location(
                                Cursors(it).getDouble("lat"), Cursors(it).getDouble("lon"), cursors.getInt("floor")
                        ))
                    }
                }

                // The fallback "000" is a three-digit hex, giving "#000".
                val color = cursors.tryString("color") ?: "000"
                observer.onNext(Frontend.RoomOverlay(
                        cursors.getString("room_id"), cursors.getString("tag_id"), cursors.tryString("room_name"), "#"+color, boundaryCoordinates
                ))
            }
            // The list built by loadRoomsList is emitted only after this call.
            observer.onComplete()
        } catch (e: Exception) {
            Timber.e(e, "Error while querying local cache for guides.")
            // Any failure, including a failure in a corner query, ends the stream with that error.
            observer.tryOnError(e)
        } finally {
            // The nested corner cursors are closed by `use`, so only the outer cursor needs
            // closing here.
            closables.forEach { if (!it.isClosed) it.close() }
        }
    }

}
}
