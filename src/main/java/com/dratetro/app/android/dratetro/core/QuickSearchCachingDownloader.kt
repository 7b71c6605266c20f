/*
 * Links a downloaded image to a quick search after the base CachingDownloader stores it. The
 * database comes through a QuickSearchDbLambda, and unlike the guide-based mappings no guide_id is
 * written.
 */
package com.dratetro.app.android.dratetro.core

import android.content.ContentValues

import com.dratetro.app.android.dratetro.base.data.Frontend
import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.app.android.dratetro.core.ImageProvider.ImageBackendProvider.CachingDownloader

import io.reactivex.ObservableEmitter

import net.sqlcipher.database.SQLiteDatabase

internal class QuickSearchCachingDownloader(val quickSearchID: Int?, val emitter: ObservableEmitter<Frontend.ImageResource>, database: QuickSearchDbLambda, type: Tables.Images.Type, imageKey : Long)
    : CachingDownloader(database, type, imageKey, emitter) {
    override fun updateMappingTable(imageID: Long) : Boolean {
        val tbl = Tables.Guide.QuickSearch.Image
        tbl.create(database)
        val items = ContentValues()
        items.put("image_id", imageID)
        // quickSearchID may be null, in which case ContentValues stores NULL in the quicksearch_id
        // column.
        items.put("quicksearch_id", quickSearchID)
        return database.insertWithOnConflict(tbl.tableName, null, items, SQLiteDatabase.CONFLICT_REPLACE) > -1
    }

}
