/*
 * Each invocation constructs a new MultiDestinationCachingDownloader from the captured guide,
 * destination, database supplier and type, wired to the destination's observer.
 */
package com.dratetro.app.android.dratetro.core

import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.app.android.dratetro.core.ImageProvider.ImageBackendProvider.MultiDestination

import net.sqlcipher.database.SQLiteDatabase

private class MultiDestinationDownloaderLambda(val guideID: Int, val destination : MultiDestination, val database: ()->SQLiteDatabase, val type : Tables.Images.Type) : ()->MultiDestinationCachingDownloader {
    /**
     * The guide ID, as a Long, becomes the download key.
     */
    override fun invoke(): MultiDestinationCachingDownloader =  MultiDestinationCachingDownloader(guideID, destination, database, type, guideID.toLong(), destination.observer)
}
