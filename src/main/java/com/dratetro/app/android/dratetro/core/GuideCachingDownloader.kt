/*
 * Maps a downloaded image to its guide alone once the base CachingDownloader has stored it; the
 * emitter is kept as a property as well as handed to the base class.
 */
package com.dratetro.app.android.dratetro.core

import android.content.ContentValues

import com.dratetro.app.android.dratetro.base.data.Frontend
import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.app.android.dratetro.core.ImageProvider.ImageBackendProvider.CachingDownloader

import io.reactivex.ObservableEmitter

import net.sqlcipher.database.SQLiteDatabase

internal class GuideCachingDownloader(val emitter: ObservableEmitter<Frontend.ImageResource>, database: () -> SQLiteDatabase, type: Tables.Images.Type, imageKey : Long)
    : CachingDownloader(database, type, imageKey, emitter) {
    override fun updateMappingTable(imageID: Long) : Boolean {
        val tbl = Tables.Guide.Image
        tbl.create(database)
        val items = ContentValues()
        items.put("guide_id", guideID)
        items.put("image_id", imageID)
        // The insert yields -1 on failure, so any other row ID means the mapping was written,
        // replacing a clashing row if one exists.
        return database.insertWithOnConflict(tbl.tableName, null, items, SQLiteDatabase.CONFLICT_REPLACE) > -1
    }
}
