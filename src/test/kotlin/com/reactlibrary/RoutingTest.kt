package com.reactlibrary

import com.dratetro.StartCommand
import com.facebook.react.ReactApplication
import net.mischneider.MSREventBridgeModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RoutingTest {

    private val app = StartCommand.startApp()
    private val host = (app.activity.application as ReactApplication).reactNativeHost
    private val bridge get() = MSREventBridgeModule.getInstance(host.reactApplicationContext)

    init {
        assertTrue(app.call(host, "DratetroCore", "openGuide", listOf("HALL0001")).isResolved)
    }

    /** Calls getRouteBetweenTags and returns the promise with the names of the events it sent. */
    private fun route(from: String, to: String) = bridge.emittedEvents.size.let { before ->
        app.call(host, "DratetroCore", "getRouteBetweenTags", listOf(from, to)) to
                bridge.emittedEvents.drop(before).map { it.name }
    }

    @Suppress("UNCHECKED_CAST")
    private fun waypoints(value: Any?) =
        ((value as com.facebook.react.bridge.ReadableMap).toHashMap()["waypoints"] as List<Map<String, Any?>>)

    /** Job: a route between two tags, within the ground floor and up to the first floor (one app start per class). */
    @Test
    fun routesBetweenTagsWithinAndAcrossFloorsAndNotToUnknownTags() {
        val (within, withinEvents) = route("HALL0002", "HALL0009")
        assertTrue("$within", within.isResolved)
        assertEquals(listOf("ROUTE_CALCULATING", "ROUTE_CALCULATED"), withinEvents)
        val flat = waypoints(within.value)
        assertEquals("HALL0002", flat.first()["tag"])
        assertEquals("HALL0009", flat.last()["tag"])
        assertTrue(flat.all { (it["location"] as Map<*, *>)["floor"] == 0.0 || (it["location"] as Map<*, *>)["floor"] == 0 })

        val (across, acrossEvents) = route("HALL0001", "HALL0006")
        assertTrue("$across", across.isResolved)
        assertEquals("ROUTE_CALCULATED", acrossEvents.last())
        val up = waypoints(across.value)
        assertTrue(up.any { it["isStairs"] == true || it["isElevator"] == true })
        assertEquals(1, ((up.last()["location"] as Map<*, *>)["floor"] as Number).toInt())
        assertEquals("HALL0006", up.last()["tag"])

        // A route to a tag the guide does not have sends ROUTE_ERROR and rejects the promise.
        val (result, events) = route("HALL0001", "NONE0001")
        assertFalse("$result", result.isResolved)
        assertTrue("$result", result.isSettled)
        assertEquals(listOf("ROUTE_ERROR"), events)
    }
}
