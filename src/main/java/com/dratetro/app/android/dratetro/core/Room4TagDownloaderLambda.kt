/*
 * Creates a new Room4TagCachingDownloader per invocation from the captured guide, tag, database
 * supplier and type, emitting to the tag's observer.
 */
package com.dratetro.app.android.dratetro.core

import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.app.android.dratetro.core.ImageProvider.ImageBackendProvider.Room4Tag

import net.sqlcipher.database.SQLiteDatabase

private class Room4TagDownloaderLambda(val guideID: Int, val tag : Room4Tag, val database: ()->SQLiteDatabase, val type : Tables.Images.Type) : ()->Room4TagCachingDownloader {
    /**
     * guideID.toLong() serves as the download key.
     */
    override fun invoke(): Room4TagCachingDownloader =  Room4TagCachingDownloader(guideID, tag, database, type, guideID.toLong(), tag.observer)
}
