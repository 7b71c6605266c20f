/*
 * After a file download succeeds, records the file in the images table and links it through a
 * type-specific mapping table, in one transaction. The database comes from the db supplier once,
 * on first use. Subclasses decide what the mapping update writes. Both failure hooks only log.
 */
package com.dratetro.app.android.dratetro.core.networking

import android.content.ContentValues
import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.app.android.dratetro.base.simplification.Databases
import java.io.IOException
import net.sqlcipher.database.SQLiteDatabase
import okhttp3.Call
import okhttp3.Response
import org.threeten.bp.Clock
import org.threeten.bp.Instant
import retrofit2.HttpException
import timber.log.Timber

internal abstract class ImageDownloadCallback(protected val db: () -> SQLiteDatabase,
                                              protected val type: Tables.Images.Type,
                                              protected val guideID: Long) : FileDownloaderCallback() {

    /**
     * The database to use for operations on storage.
     */
    protected val database by lazy { db() }

    /**
     * Updates the type specific mapping table according to the type of this instance and the given [imageID].
     *
     * @param imageID The id of the row the [Tables.Images] table which was just updated.
     */
    abstract fun updateMappingTable(imageID: Long): Boolean

    override fun onFailure(call: Call, e: HttpException) {
        Timber.e(e, "Backend error while querying for images (%s)", call.request().url())
    }

    override fun onFailure(call: Call, e: IOException) {
        Timber.e(e, "Error while writing images to file,")
    }

    override fun onSuccess(call: Call, response: Response, path: String) {
        val values = ContentValues().apply {
            put("path", path)
            put("type", type.name)
            put("origin", response.request().url().toString())
            put("format", Tables.Images.Format[response.headers()["content-type"]].name)
            // Stored as an ISO-8601 text timestamp in UTC.
            put("updated", Instant.now(Clock.systemUTC()).toString())
        }

        try {
            // Table creation is requested before the transaction begins, so an exception here
            // leaves no transaction to end.
            val table = Tables.Images.also { it.create(database) }
            database.beginTransaction()

            val success = with(Databases(database)) {
                // The where clause matches on the origin URL, so a second download of the same URL
                // targets the row already keyed by that URL. A null id becomes 0, which passes the
                // check below.
                val imageID = upsertReturningId(table, values,
                                            "origin = @origin",
                                            arrayOf(response.request().url().toString()),
                                            "id") ?: 0L

                // A negative id skips the mapping update, and the transaction is then left
                // unmarked.
                imageID >= 0 && updateMappingTable(imageID)
            }

            if (success) {
                database.setTransactionSuccessful()
            }
        } finally {
            // Without setTransactionSuccessful, endTransaction rolls back, so a failed mapping
            // update or an exception also undoes the image row. The guards keep this thread from
            // ending a transaction it never began.
            if (database.isOpen
            && database.inTransaction()
            && database.isDbLockedByCurrentThread) {
                database.endTransaction()
            }
        }
    }
}
