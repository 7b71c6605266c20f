/*
 * Builds a fresh CampaignCachingDownloader on each invocation from the captured guide, campaign,
 * database supplier and type, reporting to the campaign's observer.
 */
package com.dratetro.app.android.dratetro.core

import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.app.android.dratetro.core.ImageProvider.ImageBackendProvider.Campaign

import net.sqlcipher.database.SQLiteDatabase

private class CampaignDownloaderLambda(val guideID: Int, val campaign : Campaign, val database: ()->SQLiteDatabase, val type : Tables.Images.Type) : ()->CampaignCachingDownloader {
    /**
     * The guide ID, widened to Long, doubles as the download key.
     */
    override fun invoke(): CampaignCachingDownloader =  CampaignCachingDownloader(type, guideID, campaign, database, guideID.toLong(), campaign.observer)
}
