package com.bririrex

import android.view.ViewGroup
import com.dratetro.StartCommand
import com.dratetro.app.android.dratetro.base.data.Event
import com.dratetro.cps.handler.PositionHandler
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.ThemedReactContext
import net.mischneider.MSREventBridgeModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import com.bririrex.components.TouchableVTMMarker
import com.bririrex.components.ZoomdependentClusteredItemizedLayer
import org.oscim.layers.markercluster.ClusteredMarkerItem
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.oscim.android.MapView
import org.oscim.core.GeoPoint
import org.oscim.core.Point
import org.oscim.event.Gesture
import org.oscim.event.MotionEvent
import org.oscim.layers.GroupLayer
import org.oscim.layers.PathLayer
import org.oscim.layers.vector.local.LocalVectorTileLayer
import org.oscim.layers.vector.local.LocalVectorTileSource
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The map view as the JS uses it: the view manager's view with its props, the module's methods, the map events. */
@RunWith(RobolectricTestRunner::class)
class MapviewManagerTest {

    private val app = StartCommand.startApp()
    private val host = (app.activity.application as ReactApplication).reactNativeHost
    private val bridge = MSREventBridgeModule.getInstance(host.reactApplicationContext)
    private val manager = host.getViewManager("DratetroMapview") as MapviewManager

    private fun events(key: Event.Key) = bridge.emittedEvents.filter { it.name == key.key }

    @After
    fun endProcess() = StartCommand.endProcess()

    private fun call(method: String, vararg args: Any?) = app.call(host, "DratetroMapview", method, args.toList())

    /** Opens the Town Hall guide, creates the view with its props on the root view and waits for MAP_COMPLETE. */
    private fun openMap(beforeView: () -> Unit = {}): MapView {
        val opened = app.call(host, "DratetroCore", "openGuide", listOf("HALL0001"))
        assertTrue("$opened", opened.isResolved)
        val core = PositionHandler.getPositionHandler(app.activity).core   // HALL0001's location is forced as position after it opens
        app.idleUntil { core.currentPosition.let { it.latitude == 51.962 && it.longitude == 7.625 } }
        beforeView()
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

    /** The room layer, once the floor's POIs and rooms have loaded. */
    private fun roomLayer(view: MapView): LocalVectorTileLayer {
        app.idleUntil(20) { view.map().layers().any { it is LocalVectorTileLayer } }
        return view.map().layers().filterIsInstance<LocalVectorTileLayer>().single()
    }

    /** A gesture at a place on the map, as the engine hands it to the layers (view pixels, 0,0 top left). */
    private fun gestureAt(view: MapView, gesture: Gesture, latitude: Double, longitude: Double): Boolean {
        val p = Point().also { view.map().viewport().toScreenPoint(GeoPoint(latitude, longitude), 0f, it) }
        return view.map().handleGesture(gesture, object : MotionEvent() {
            override fun getX() = (view.width / 2 + p.x).toFloat()
            override fun getY() = (view.height / 2 + p.y).toFloat()
        })
    }

    /**
     * Job: the floor's rooms in their layer; zoomed in, a tap on the Foyer (HALL0001) away from its POI sends
     * ROOM_TAPPED, a long press MAP_LONGPRESS; setRoomColor restyles it.
     */
    @Test
    fun roomsLoadTapsReachJsAndRoomColourChanges() {
        val view = openMap()
        val rooms = roomLayer(view)
        manager.updateProperty(view, "zoom", 21)
        app.idleUntil { view.map().getMapPosition().zoomLevel == 21 }

        assertTrue(gestureAt(view, Gesture.TAP, 51.96197, 7.62495))
        val tapped = events(Event.Key.ROOM_TAPPED).single().info!!.toHashMap()
        assertEquals("HALL0001", tapped["roomTag"])
        assertEquals("1012", tapped["roomId"])
        // A second tap on the same room is not sent again.
        gestureAt(view, Gesture.TAP, 51.96197, 7.62495)
        assertEquals(1, events(Event.Key.ROOM_TAPPED).size)

        assertTrue(gestureAt(view, Gesture.LONG_PRESS, 51.96202, 7.62504))
        val press = events(Event.Key.MAP_LONGPRESS).single().info!!
        assertEquals(51.96202, press.getDouble("latitude"), 1e-6)
        assertEquals(7.62504, press.getDouble("longitude"), 1e-6)
        assertEquals(0, press.getInt("floor"))

        val source = LocalVectorTileLayer::class.java.getDeclaredField("mTileSource")
            .apply { isAccessible = true }.get(rooms) as LocalVectorTileSource
        assertEquals(0xfffff2cc.toInt(), source.getStyleForElement("HALL0001").color)
        call("setRoomColor", "HALL0001", "#ff0000")
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
        assertEquals(0xffff0000.toInt(), source.getStyleForElement("HALL0001").color)
    }

    /** Job: a route computed by the core (ROUTE_CALCULATED through the bridge) is drawn: its path layers hold the waypoints on the shown floor. */
    @Test
    fun routeFromCoreIsDrawnWithItsPoints() {
        val view = openMap()
        roomLayer(view)
        val route = app.call(host, "DratetroCore", "getRouteBetweenTags", listOf("HALL0001", "HALL0006"))
        assertTrue("$route", route.isResolved)
        @Suppress("UNCHECKED_CAST")
        val onFloor0 = ((route.value as ReadableMap).toHashMap()["waypoints"] as List<Map<String, Any?>>)
            .map { it["location"] as Map<*, *> }.filter { (it["floor"] as Number).toInt() == 0 }
            .map { GeoPoint((it["latitude"] as Number).toDouble(), (it["longitude"] as Number).toDouble()) }
        assertTrue(onFloor0.size >= 2)

        app.idleUntil { view.map().layers().any { it is GroupLayer && it.layers.any { l -> l is PathLayer } } }
        val paths = view.map().layers().filterIsInstance<GroupLayer>().single().layers.filterIsInstance<PathLayer>()
        val points = PathLayer::class.java.getDeclaredField("mPoints").apply { isAccessible = true }
        // An outline and a line, each through the floor-0 part of the route.
        assertEquals(2, paths.size)
        paths.forEach { assertEquals(onFloor0, points.get(it)) }
    }

    /**
     * Job: the POIs of the opened guide in their layer (HALL0009 drawn at once, HALL0001 deferred to
     * the room pass), the saved one as favourite; a tap sends POI_TAPPED; a category filter leaves
     * only that category's markers shown.
     */
    @Test
    fun poisAndFavouritesLoadTapAndFilterByCategory() {
        val view = openMap { assertTrue(app.call(host, "DratetroCore", "saveDestination", listOf("HALL0009")).isResolved) }
        roomLayer(view)
        val pois = view.map().layers().filterIsInstance<ZoomdependentClusteredItemizedLayer<*>>().first { it.getzIndex() == 5 }
        app.idleUntil { pois.size() == 2 }
        val markers = (0 until pois.size()).map { pois.getItem(it) as TouchableVTMMarker }.associateBy { it.dratetroId }
        assertEquals(setOf("HALL0001", "HALL0009"), markers.keys)
        assertTrue(markers.getValue("HALL0009").isFavorite)
        assertFalse(markers.getValue("HALL0001").isFavorite)

        assertTrue(gestureAt(view, Gesture.TAP, 51.962, 7.625))
        assertEquals("HALL0001", events(Event.Key.POI_TAPPED).single().info!!.getString("poiTag"))

        call("filterPOIsByCategory", "#toilets")
        // The others fade out and are hidden once the clustering pass reports ready.
        val hidden = { (0 until pois.size()).map { pois.getItem(it) as TouchableVTMMarker }.associate { it.dratetroId to it.isHidden } }
        app.idleUntil { hidden().values.any { it } }
        assertEquals(mapOf("HALL0009" to false, "HALL0001" to true), hidden())
    }

    /** Job: the camera methods (setRotation, lockRotation, limitToLocalBounds) and requestScreenshot of the view's size. */
    @Test
    fun cameraMethodsAndScreenshot() {
        val view = openMap()
        call("setRotation", 90.0)
        app.idleUntil { view.map().mapPosition.bearing == 90f }
        call("lockRotation", true)
        app.idleUntil { view.map().mapPosition.bearing == 0f }
        assertEquals(0f, view.map().mapPosition.bearing, 0f)

        // Limited to the floor map's area, the map can't be moved far away.
        call("limitToLocalBounds", true)
        call("moveTo", mapOf("latitude" to 52.5, "longitude" to 13.4, "floor" to 0), false)
        app.idleUntil(3) { false }
        assertEquals(51.962, view.map().mapPosition.latitude, 0.01)

        val shot = call("requestScreenshot")
        app.idleUntil { shot.isSettled }
        val bytes = android.util.Base64.decode(shot.value as String, android.util.Base64.DEFAULT)
        val bitmap = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(view.width, bitmap.width)
        assertEquals(view.height, bitmap.height)
    }
}
