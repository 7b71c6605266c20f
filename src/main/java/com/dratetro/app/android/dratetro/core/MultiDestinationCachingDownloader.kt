/*
 * Ties a downloaded image to a multi-destination route: after the base CachingDownloader stores
 * the image, updateMappingTable writes guide, image and route IDs into the multi-route image
 * table.
 */
package com.dratetro.app.android.dratetro.core

import android.content.ContentValues

import com.dratetro.app.android.dratetro.base.data.Frontend
import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.app.android.dratetro.core.ImageProvider.ImageBackendProvider
import com.dratetro.app.android.dratetro.core.ImageProvider.ImageBackendProvider.CachingDownloader

import io.reactivex.ObservableEmitter

import net.sqlcipher.database.SQLiteDatabase

internal class MultiDestinationCachingDownloader(guideID : Int, val destination: ImageBackendProvider.MultiDestination, database: () -> SQLiteDatabase, type: Tables.Images.Type, downloadKey : Long, emitter: ObservableEmitter<Frontend.ImageResource>)
    : CachingDownloader(database, type, downloadKey, emitter) {
    override fun updateMappingTable(imageID: Long) : Boolean {
        val tbl = Tables.MultiRoute.Image
        // this.database and the bare database below both name the same inherited property.
        tbl.create(this.database)
        val items = ContentValues()
        items.put("guide_id", guideID)
        items.put("image_id", imageID)
        items.put("route_id", destination.routeID)
        // Success means any row ID other than -1, and CONFLICT_REPLACE overwrites a clashing
        // mapping.
        return database.insertWithOnConflict(tbl.tableName, null, items, SQLiteDatabase.CONFLICT_REPLACE) > -1
    }
}
