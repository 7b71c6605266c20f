package com.reactlibrary

import com.dratetro.StartCommand
import com.dratetro.app.android.dratetro.core.RouteEngine
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeArray
import com.dratetro.app.android.dratetro.base.data.Event
import net.mischneider.MSREventBridgeModule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RoutingTest {

    @After
    fun endProcess() = StartCommand.endProcess()

    private val app = StartCommand.startApp()
    private val host = (app.activity.application as ReactApplication).reactNativeHost
    private val bridge get() = MSREventBridgeModule.getInstance(host.reactApplicationContext)

    /** Opens the guide at the given tag, and waits until the user stands at that tag. */
    private fun open(tag: String) {
        assertTrue(app.call(host, "DratetroCore", "openGuide", listOf(tag)).isResolved)
        app.standAt(host, tag)
    }

    /** Calls a DratetroCore method and returns the promise with the names of the route events sent meanwhile. */
    private fun call(method: String, vararg args: Any?) = bridge.emittedEvents.size.let { before ->
        app.call(host, "DratetroCore", method, args.toList()) to
                bridge.emittedEvents.drop(before).map { it.name }.filter { it.contains("ROUTE") }
    }

    @Suppress("UNCHECKED_CAST")
    private fun waypoints(value: Any?) =
        ((value as ReadableMap).toHashMap()["waypoints"] as List<Map<String, Any?>>)

    private fun floor(waypoint: Map<String, Any?>) = ((waypoint["location"] as Map<*, *>)["floor"] as Number).toInt()

    /** Job: a route between two tags, within the ground floor and up to the first floor. */
    @Test
    fun routesBetweenTagsWithinAndAcrossFloorsAndNotToUnknownTags() {
        open("HALL0001")
        val (within, withinEvents) = call("getRouteBetweenTags", "HALL0002", "HALL0009")
        assertTrue("$within", within.isResolved)
        assertEquals(listOf("ROUTE_CALCULATING", "ROUTE_CALCULATED"), withinEvents)
        val flat = waypoints(within.value)
        assertEquals("HALL0002", flat.first()["tag"])
        assertEquals("HALL0009", flat.last()["tag"])
        assertTrue(flat.all { floor(it) == 0 })

        val (across, acrossEvents) = call("getRouteBetweenTags", "HALL0001", "HALL0006")
        assertTrue("$across", across.isResolved)
        assertEquals("ROUTE_CALCULATED", acrossEvents.last())
        val up = waypoints(across.value)
        assertTrue(up.any { it["isStairs"] == true || it["isElevator"] == true })
        assertEquals(1, floor(up.last()))
        assertEquals("HALL0006", up.last()["tag"])

        // A route to a tag the guide does not have sends ROUTE_ERROR and rejects the promise.
        val (result, events) = call("getRouteBetweenTags", "HALL0001", "NONE0001")
        assertFalse("$result", result.isResolved)
        assertTrue("$result", result.isSettled)
        assertEquals(listOf("ROUTE_ERROR"), events)
    }

    /** Shows the map view, as the JS does on its map screen: the map is what knows the guide's bounds. */
    private fun showMap() {
        app.mount(host, "DratetroMapview", emptyMap<String, Any>())
        app.idleUntil { bridge.emittedEvents.any { it.name == Event.Key.MAP_COMPLETE.key } }
    }

    /** Job: a route from the user's position to a tag, and from there to a position upstairs. */
    @Test
    fun routesFromThePositionToATagAndToAPosition() {
        open("HALL0002")   // the user stands at the hall junction
        showMap()
        val (toTag, toTagEvents) = call("getRoute2Tag", "HALL0009")
        assertTrue("$toTag", toTag.isResolved)
        assertEquals(listOf("ROUTE_CALCULATING", "ROUTE_CALCULATED"), toTagEvents)
        assertEquals(listOf("HALL0002", "HALL0009"), waypoints(toTag.value).map { it["tag"] })

        // The registration office's coordinates on the first floor.
        val (toLocation, toLocationEvents) = call("getRoute2Location", 51.9623, 7.6251, 1)
        assertTrue("$toLocation", toLocation.isResolved)
        assertEquals("ROUTE_CALCULATED", toLocationEvents.last())
        val up = waypoints(toLocation.value)
        assertEquals("HALL0002", up.first()["tag"])
        assertEquals("HALL0006" to 1, up.last()["tag"] to floor(up.last()))
        // RouteEngine holds the route the map draws.
        assertEquals(up.map { it["id"] }, RouteEngine.route!!.waypoints.map { it.id })
    }

    /** Job: the multi-destination route 1011 (entrance, toilets, office) from where the user stands. */
    @Test
    fun multiRouteOverThreeStops() {
        open("HALL0002")
        val (multi, events) = call("getMultiRoute", 1011)
        assertTrue("$multi", multi.isResolved)
        assertEquals(List(3) { "ROUTE_CALCULATING" } + List(3) { "MULTI_ROUTE_CALCULATED_INTERNAL" } + "MULTI_ROUTE_CALCULATED", events)
        @Suppress("UNCHECKED_CAST")
        val legs = (multi.value as ReadableMap).toHashMap() as Map<String, List<Map<String, Any?>>>
        // One leg per stop: to the entrance, to the toilets, up to the office.
        assertEquals(mapOf("0" to ("HALL0002" to "HALL0001"), "1" to ("HALL0001" to "HALL0009"), "2" to ("HALL0009" to "HALL0006")),
            legs.mapValues { (_, leg) -> leg.first()["tag"] to leg.last()["tag"] })
        assertEquals(1, floor(legs.getValue("2").last()))
        assertEquals(legs.mapValues { (_, leg) -> leg.size }, RouteEngine.multiroute.entries.associate { "${it.key}" to it.value.size })

        // Standing at the first stop: the first leg is the entrance alone, and the route still completes.
        open("HALL0001")
        val (atStart, atStartEvents) = call("getMultiRoute", 1011)
        assertTrue("$atStart", atStart.isResolved)
        assertEquals("MULTI_ROUTE_CALCULATED", atStartEvents.last())
        @Suppress("UNCHECKED_CAST")
        val first = ((atStart.value as ReadableMap).toHashMap() as Map<String, List<Map<String, Any?>>>).getValue("0")
        assertEquals(listOf("HALL0001"), first.map { it["tag"] })
    }

    /** Job: the guide's routing flavours; in the accessible flavour the route upstairs takes the elevator, not the stairs. */
    @Test
    fun routingFlavours() {
        open("HALL0001")
        val (flavours, _) = call("getRoutingFlavour", "standard")
        assertEquals(listOf(0 to "standard", 1 to "accessible"),
            (flavours.value as WritableNativeArray).toArrayList().map { (it as Map<*, *>)["id"].let { id -> (id as Number).toInt() } to it["name"] })

        fun upstairs() = waypoints(call("getRouteBetweenTags", "HALL0001", "HALL0006").first.value)
        assertTrue(upstairs().any { it["isStairs"] == true })
        call("setRoutingFlavour", 1)
        assertTrue(upstairs().let { route -> route.any { it["isElevator"] == true } && route.none { it["isStairs"] == true } })
    }
}
