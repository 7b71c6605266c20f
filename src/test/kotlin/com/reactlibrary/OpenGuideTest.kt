package com.reactlibrary

import com.dratetro.StartCommand
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.SettledPromise
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OpenGuideTest {

    /** Job: open a guide by tag; the download fills the cache and a second open is answered from it. */
    @Test
    fun openGuideDownloadsThenServesFromCache() {
        val app = StartCommand.startApp()
        val host = (app.activity.application as ReactApplication).reactNativeHost
        // React Native calls module methods on its native-modules thread; GuideContentProvider requires a non-main thread.
        fun open(): SettledPromise = SettledPromise().also { p ->
            Thread { host.callNativeMethod("DratetroCore", "openGuide", "HALL0001", p) }.apply { start(); join() }
            app.idleUntil(60) { p.isSettled }
        }
        open()
        val second = open()
        assertTrue("$second", second.isResolved)
        val guide = second.value as ReadableMap
        assertEquals(101, guide.getInt("guideId"))
        assertEquals("Town Hall", guide.getString("guideName"))
        assertEquals("HALL0001", guide.getString("rootTag"))
    }
}
