/*
 * Each invocation builds a fresh RoomCachingDownloader from the captured guide, room, database
 * supplier and type, wired to the room's observer.
 */
package com.dratetro.app.android.dratetro.core

import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.app.android.dratetro.core.ImageProvider.ImageBackendProvider.Room

import net.sqlcipher.database.SQLiteDatabase

private class RoomDownloaderLambda(val guideID: Int, val room : Room, val database: ()->SQLiteDatabase, val type : Tables.Images.Type) : ()->RoomCachingDownloader {
    /**
     * The guide ID doubles as the download key.
     */
    override fun invoke(): RoomCachingDownloader =  RoomCachingDownloader(guideID, room, database, type, guideID.toLong(), room.observer)
}
