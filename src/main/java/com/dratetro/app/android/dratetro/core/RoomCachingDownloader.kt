/*
 * Maps a room's downloaded image to guide and room: after the base CachingDownloader stores the
 * image, updateMappingTable writes guide, image and room IDs to the room image table.
 */
package com.dratetro.app.android.dratetro.core

import android.content.ContentValues

import com.dratetro.app.android.dratetro.base.data.Frontend
import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.app.android.dratetro.core.ImageProvider.ImageBackendProvider
import com.dratetro.app.android.dratetro.core.ImageProvider.ImageBackendProvider.CachingDownloader

import io.reactivex.ObservableEmitter

import net.sqlcipher.database.SQLiteDatabase

internal class RoomCachingDownloader(guideID : Int, val room : ImageBackendProvider.Room, database: () -> SQLiteDatabase, type: Tables.Images.Type, downloadKey: Long, emitter: ObservableEmitter<Frontend.ImageResource>)
    : CachingDownloader(database, type, downloadKey, emitter) {
    override fun updateMappingTable(imageID: Long) : Boolean {
        val tbl = Tables.Room.Image
        tbl.create(this.database)
        val items = ContentValues()
        items.put("guide_id", guideID)
        items.put("image_id", imageID)
        items.put("room_id", room.roomID)
        // Returns true for any row ID except the -1 failure value, and a mapping that clashes on a
        // unique key is replaced rather than rejected.
        return database.insertWithOnConflict(tbl.tableName, null, items, SQLiteDatabase.CONFLICT_REPLACE) > -1
    }

}
