package com.reactlibrary

import com.dratetro.StartCommand
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeArray
import net.mischneider.MSREventBridgeModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OpenGuideTest {

    /** Job: open a guide by tag; the download fills the cache, JS hears GUIDE_CHANGED, and its content can be read. */
    @Test
    fun openGuideDownloadsItAndItsContentIsRead() {
        val app = StartCommand.startApp()
        val host = (app.activity.application as ReactApplication).reactNativeHost

        val opened = app.call(host, "DratetroCore", "openGuide", listOf("HALL0001"))
        assertTrue("$opened", opened.isResolved)
        val guide = opened.value as ReadableMap
        assertEquals(101, guide.getInt("guideId"))
        assertEquals("Town Hall", guide.getString("guideName"))
        val events = MSREventBridgeModule.getInstance(host.reactApplicationContext).emittedEvents
        assertTrue(events.any { it.name == "GUIDE_CHANGED" && it.info?.getInt("guideId") == 101 })

        val floors = app.call(host, "DratetroCore", "loadFloors", emptyList()).value as WritableNativeArray
        assertEquals(listOf("Ground floor", "First floor"), floors.toArrayList().map { (it as Map<*, *>)["name"] })
    }
}
