package com.dratetro.app.android.dratetro.core

import com.dratetro.StartCommand
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.bridge.SettledPromise
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CampaignJobsTest {

    /** Starts the app and opens HALL0001 as the JS does, from the native-modules thread (not the main one). */
    private fun openHall(): Pair<StartCommand.App, ReactNativeHost> {
        val app = StartCommand.startApp()
        val host = (app.activity.application as ReactApplication).reactNativeHost
        val opened = SettledPromise()
        Thread { host.callNativeMethod("DratetroCore", "openGuide", "HALL0001", opened) }.start()
        app.idleUntil(30) { opened.isSettled }
        assertTrue(opened.toString(), opened.isResolved)
        return app to host
    }

    @Test
    fun campaignsAndNewsOfTheOpenedGuide() {
        val (app, host) = openHall()
        val campaigns = app.call(host, "DratetroCore", "getAllTimebasedCampaigns", listOf(101, false)).value.toString()
        assertTrue(campaigns, campaigns.contains("\"campaignId\":1011,\"triggerId\":10101"))
        assertTrue(campaigns, !campaigns.contains("1012"))  // the news ended in 2024
        val news = app.call(host, "DratetroCore", "getNews", listOf(101, "2024-05-01 00:00:00", "2024-06-30 00:00:00")).value.toString()
        assertTrue(news, news.contains("\"campaignId\":1012,\"triggerId\":10102"))
        assertTrue(app.call(host, "DratetroCore", "hasTimeCampaign", listOf("HALL0001")).value.toString().contains("1011"))
    }
}
