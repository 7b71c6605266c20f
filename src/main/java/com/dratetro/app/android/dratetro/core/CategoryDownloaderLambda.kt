/*
 * Works as a deferred factory: each invocation creates a new CategoryCachingDownloader for the
 * captured guide, category, database supplier and image type, emitting to the category's observer.
 */
package com.dratetro.app.android.dratetro.core

import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.app.android.dratetro.core.ImageProvider.ImageBackendProvider.Category

import net.sqlcipher.database.SQLiteDatabase

private class CategoryDownloaderLambda(val guideID: Int, val category : Category, val database: ()->SQLiteDatabase, val type : Tables.Images.Type) : ()->CategoryCachingDownloader {
    /**
     * guideID.toLong() is passed as the image key.
     */
    override fun invoke(): CategoryCachingDownloader =  CategoryCachingDownloader(guideID, category, database, type, guideID.toLong(), category.observer)
}
