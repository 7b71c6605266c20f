package com.bririrex

import android.view.ViewGroup
import com.dratetro.StartCommand
import com.dratetro.app.android.dratetro.base.data.Event
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.ThemedReactContext
import net.mischneider.MSREventBridgeModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.oscim.android.MapView
import org.robolectric.RobolectricTestRunner

/** The map view as the JS uses it: the view manager's view with its props, the module's methods, the map events. */
@RunWith(RobolectricTestRunner::class)
class MapviewManagerTest {

    private val app = StartCommand.startApp()
    private val host = (app.activity.application as ReactApplication).reactNativeHost
    private val bridge = MSREventBridgeModule.getInstance(host.reactApplicationContext)
    private val manager = host.getViewManager("DratetroMapview") as MapviewManager

    private fun events(key: Event.Key) = bridge.emittedEvents.filter { it.name == key.key }

    private fun call(method: String, vararg args: Any?) = app.call(host, "DratetroMapview", method, args.toList())

    /** Opens the Town Hall guide, creates the view with its props on the root view and waits for MAP_COMPLETE. */
    private fun openMap(): MapView {
        val opened = app.call(host, "DratetroCore", "openGuide", listOf("HALL0001"))
        assertTrue("$opened", opened.isResolved)
        val view = manager.createView(ThemedReactContext(host.reactApplicationContext, app.activity))
        manager.updateProperty(view, "zoomMin", 10)
        manager.updateProperty(view, "zoomMax", 21)
        manager.updateProperty(view, "zoom", 18)
        app.activity.reactActivityDelegate.reactRootView!!.addView(view, ViewGroup.LayoutParams(-1, -1))
        app.idleUntil { events(Event.Key.MAP_COMPLETE).isNotEmpty() }
        assertEquals(1, events(Event.Key.MAP_COMPLETE).size)
        return view
    }

    @Test
    fun viewPropsPositionAndFloorChange() {
        val view = openMap()
        assertEquals(10, view.map().viewport().minZoomLevel)
        assertEquals(21, view.map().viewport().maxZoomLevel)
        assertTrue(call("isReady").isResolved)

        call("setPosition", mapOf("latitude" to 51.9621, "longitude" to 7.6251, "floor" to 0), false)
        app.idleUntil(2) { false }
        val location = (call("getPosition").value as ReadableMap).toHashMap()["location"] as Map<*, *>
        assertEquals(51.9621, (location["latitude"] as Number).toDouble(), 1e-6)
        assertEquals(7.6251, (location["longitude"] as Number).toDouble(), 1e-6)

        call("moveTo", mapOf("latitude" to 51.9623, "longitude" to 7.6251, "floor" to 1), false)
        app.idleUntil { events(Event.Key.MAP_FLOOR_CHANGE).any { it.info?.getInt("floor") == 1 } }
        assertEquals(1, events(Event.Key.MAP_FLOOR_CHANGE).last().info!!.getInt("floor"))
        assertEquals(1, manager.floor)
    }
}
