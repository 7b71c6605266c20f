/*
 * Maps campaign images fetched by the shared CachingDownloader. updateMappingTable links a stored
 * image ID to guide, campaign and image type, and imageSelector gives the base class the query
 * that finds a cached row by type and source URL.
 */
package com.dratetro.app.android.dratetro.core

import android.content.ContentValues

import com.dratetro.app.android.dratetro.base.data.Frontend
import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.app.android.dratetro.core.ImageProvider.ImageBackendProvider

import io.reactivex.ObservableEmitter

import net.sqlcipher.database.SQLiteDatabase

import okhttp3.Call
import okhttp3.Response

internal class CampaignCachingDownloader(type: Tables.Images.Type, guideID : Int, val campaign  : ImageBackendProvider.Campaign, database: () -> SQLiteDatabase, downloadKey : Long, emitter: ObservableEmitter<Frontend.ImageResource>) : ImageBackendProvider.CachingDownloader(database, type, downloadKey, emitter) {
    /**
     * The guideID read here is an inherited member, since a plain constructor parameter is not
     * visible inside methods.
     */
    override fun updateMappingTable(imageID: Long) : Boolean {
        val tbl = Tables.Campaign.Image
        tbl.create(database)
        val items = ContentValues()
        items.put("guide_id", guideID)
        items.put("image_id", imageID)
        items.put("campaign_id", campaign.campaignID)
        items.put("image_type", type.name)
        // Any row ID above -1 counts as success, and CONFLICT_REPLACE drops a clashing row first.
        return database.insertWithOnConflict(tbl.tableName, null, items, SQLiteDatabase.CONFLICT_REPLACE) > -1
    }

    override fun imageSelector(call: Call, response: Response, path: String): Pair<String, Array<String>> {
        // SQLite numbers @type and @origin 1 and 2 by first appearance, which matches the argument
        // order.
        return "type = @type AND origin = @origin" to arrayOf(type.name, response.request().url().toString())
    }

}
