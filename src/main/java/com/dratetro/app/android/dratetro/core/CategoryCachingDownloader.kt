/*
 * Links a category's downloaded image to its guide and category key after the base
 * CachingDownloader has stored the image under the given ID.
 */
package com.dratetro.app.android.dratetro.core

import android.content.ContentValues

import com.dratetro.app.android.dratetro.base.data.Frontend
import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.app.android.dratetro.core.ImageProvider.ImageBackendProvider.CachingDownloader
import com.dratetro.app.android.dratetro.core.ImageProvider.ImageBackendProvider.Category

import io.reactivex.ObservableEmitter

import net.sqlcipher.database.SQLiteDatabase

internal class CategoryCachingDownloader(guideID : Int, val category : Category, database: () -> SQLiteDatabase, type: Tables.Images.Type, imageKey : Long, emitter: ObservableEmitter<Frontend.ImageResource>)
    : CachingDownloader(database, type, imageKey, emitter) {
    /**
     * Writes the same columns as the other mapping writers plus category_key; guideID comes from
     * the base class, not from the unstored constructor parameter.
     */
    override fun updateMappingTable(imageID: Long) : Boolean {
        val tbl = Tables.Category.Image
        tbl.create(database)
        val items = ContentValues()
        items.put("guide_id", guideID)
        items.put("image_id", imageID)
        items.put("category_key", category.categoryKey)
        // Returns false only on the -1 failure ID, and a clashing row is replaced.
        return database.insertWithOnConflict(tbl.tableName, null, items, SQLiteDatabase.CONFLICT_REPLACE) > -1
    }
}
