package com.reactlibrary

import com.dratetro.StartCommand
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeArray
import net.mischneider.MSREventBridgeModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OpenGuideTest {

    @After fun endProcess() = StartCommand.endProcess()

    private lateinit var app: StartCommand.App
    private val host get() = (app.activity.application as ReactApplication).reactNativeHost

    private fun open(tag: String) = app.call(host, "DratetroCore", "openGuide", listOf(tag))

    private fun list(method: String, vararg args: Any?) = (app.call(host, "DratetroCore", method, args.toList()).value
            as WritableNativeArray).toArrayList().map { it as Map<*, *> }

    /** Job: the POIs of a floor, each with its category's image downloaded as a local file. */
    @Test
    fun poisOfAFloorCarryTheirCategoryImage() {
        app = StartCommand.startApp()
        assertTrue(open("HALL0001").isResolved)
        val pois = list("loadPois", 0)
        assertEquals(listOf("HALL0001" to "#info", "HALL0009" to "#toilets"), pois.map { it["tag"] to it["category"] })
        assertTrue(pois.all { File((it["imagery"] as Map<*, *>)["square"] as String).isFile })
    }

    /** Job: open a guide by tag; the download fills the cache, JS hears GUIDE_CHANGED, and its content can be read. */
    @Test
    fun openGuideDownloadsItAndItsContentIsRead() {
        app = StartCommand.startApp()

        val opened = open("HALL0001")
        assertTrue("$opened", opened.isResolved)
        val guide = opened.value as ReadableMap
        assertEquals(101, guide.getInt("guideId"))
        assertEquals("Town Hall", guide.getString("guideName"))
        val events = MSREventBridgeModule.getInstance(host.reactApplicationContext).emittedEvents
        assertTrue(events.any { it.name == "GUIDE_CHANGED" && it.info?.getInt("guideId") == 101 })

        assertEquals(listOf("Ground floor", "First floor"), list("loadFloors").map { it["name"] })
        assertEquals(listOf("Registration office"), list("loadRooms", 1).map { it["name"] })
        assertEquals(listOf("Info desk", "Toilets"), list("loadCategories").map { it["name"] })
        val image = app.call(host, "DratetroCore", "loadImage", listOf("\"GUIDE_SQUARE\"", mapOf("guideID" to 101))).value as ReadableMap
        assertTrue(File(image.getString("uri")!!).isFile)
        assertTrue(File(app.call(host, "DratetroCore", "loadMapFilePath", listOf(0)).value as String).isFile)
    }
}
