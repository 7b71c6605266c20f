/*
 * Maps a tag's downloaded image to guide and tag: once the base CachingDownloader has stored the
 * image, updateMappingTable inserts guide, image and tag IDs into the tag image table.
 */
package com.dratetro.app.android.dratetro.core

import android.content.ContentValues

import com.dratetro.app.android.dratetro.base.data.Frontend
import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.app.android.dratetro.core.ImageProvider.ImageBackendProvider.CachingDownloader
import com.dratetro.app.android.dratetro.core.ImageProvider.ImageBackendProvider.Room4Tag

import io.reactivex.ObservableEmitter

import net.sqlcipher.database.SQLiteDatabase

internal class Room4TagCachingDownloader(guideID : Int, val tag : Room4Tag, database: () -> SQLiteDatabase, type: Tables.Images.Type, downloadKey: Long, emitter: ObservableEmitter<Frontend.ImageResource>)
    : CachingDownloader(database, type, downloadKey, emitter) {
    override fun updateMappingTable(imageID: Long) : Boolean {
        val tbl = Tables.Tag.Image
        tbl.create(this.database)
        val items = ContentValues()
        items.put("guide_id", guideID)
        items.put("image_id", imageID)
        items.put("tag_id", tag.tagID)
        // Row ID -1 signals failure and anything else is success, with CONFLICT_REPLACE removing a
        // clashing row before the insert.
        return database.insertWithOnConflict(tbl.tableName, null, items, SQLiteDatabase.CONFLICT_REPLACE) > -1
    }

}
