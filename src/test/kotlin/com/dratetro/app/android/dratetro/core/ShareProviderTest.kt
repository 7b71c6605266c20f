package com.dratetro.app.android.dratetro.core

import com.dratetro.StartCommand
import com.dratetro.app.android.dratetro.core.utils.SimpleObserver
import com.dratetro.app.android.dratetro.base.data.Backend
import com.dratetro.app.android.dratetro.base.data.Frontend
import com.dratetro.contagtlivelocationsharing.LocationSharing
import com.dratetro.contagtlivelocationsharing.sharing.Share
import com.dratetro.contagtlivelocationsharing.worker.ShareWorker
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.ReadableMap
import kotlinx.serialization.InternalSerializationApi
import net.mischneider.MSREventBridgeModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Live location sharing from the core module: share, follow by the share tag, open the share's guide by its key, stop and see the opening rejected. */
@OptIn(InternalSerializationApi::class)
@RunWith(RobolectricTestRunner::class)
class ShareProviderTest {

    @Test
    fun shareFollowAndStop() {
        val app = StartCommand.startApp()
        val host = (app.activity.application as ReactApplication).reactNativeHost
        val events = MSREventBridgeModule.getInstance(host.reactApplicationContext)
        // The module's shareLocation hands this on once a guide is open; here the guide is Town Hall (101).
        var pintag: Backend.Pintag? = null
        ShareProvider.getInstance(ShareProvider.CreationParameter(app.activity)).shareLocation(101, Frontend.Location(51.9622, 7.6251, 1),
            object : SimpleObserver<Backend.Pintag>() { override fun onNext(t: Backend.Pintag) { pintag = t } })
        app.idleUntil { pintag != null }
        val key = pintag!!.id
        assertTrue(ShareWorker.jobs.any { it is Share && it.buildingId == 101 })

        // Follow: the share tag resolves to the shared spot in the sharer's guide.
        app.call(host, "DratetroCore", "processTag", listOf("https://cn.gt/!$key"))
        app.idleUntil { events.emittedEvents.any { it.name == "TAG_PROCESSED" } }
        assertEquals("{key=$key, rootTag={origin=HALL0001, types=[STANDARD]}, location={latitude=51.9622, longitude=7.6251, floor=1}, types=[SHARE]}",
            events.emittedEvents.single { it.name == "TAG_PROCESSED" }.info.toString())

        // Open: the key opens the guide the shared spot lies in.
        val opened = app.call(host, "DratetroCore", "openGuide", listOf("!$key"))
        assertEquals("$opened", "Town Hall", (opened.value as ReadableMap).getString("guideName"))
        assertTrue(events.emittedEvents.any { it.name == "LOCATION_SHARE_UPDATE" })

        // Stop: once unshared, opening the key is rejected.
        LocationSharing.instance.endSharing(ShareWorker.jobs.filterIsInstance<Share>().single())
        var ended = opened
        app.idleUntil { ended = app.call(host, "DratetroCore", "openGuide", listOf("!$key")); ended.isSettled && !ended.isResolved }
        assertEquals("The location shared as $key is no longer shared", ended.message)
    }
}
