package com.bririrex

import com.dratetro.StartCommand
import com.dratetro.app.android.dratetro.base.data.Event
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.ReadableMap
import net.mischneider.MSREventBridgeModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import com.bririrex.components.TouchableVTMMarker
import com.bririrex.components.UserLocationLayer
import com.bririrex.components.VTMMarker
import com.facebook.react.bridge.Arguments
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
        app.standAt(host, "HALL0001")   // the map starts at the user's position
        beforeView()
        val view = app.mount(host, "DratetroMapview", mapOf("zoomMin" to 10, "zoomMax" to 21, "zoom" to 18)) as MapView
        app.idleUntil { events(Event.Key.MAP_COMPLETE).isNotEmpty() }
        assertEquals(1, events(Event.Key.MAP_COMPLETE).size)
        // The floor's POIs and rooms load in the background; a test ending earlier leaves them to a reset process.
        roomLayer(view)
        return view
    }

    @Test
    fun viewPropsPositionAndFloorChange() {
        val view = openMap()
        assertEquals(10, view.map().viewport().minZoomLevel)
        assertEquals(21, view.map().viewport().maxZoomLevel)
        assertTrue(call("isReady").isResolved)

        call("setPosition", mapOf("latitude" to 51.9621, "longitude" to 7.6251, "floor" to 0), false)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS) // the camera moves there in an animation
        val location = (call("getPosition").value as ReadableMap).toHashMap()["location"] as Map<*, *>
        assertEquals(51.9621, (location["latitude"] as Number).toDouble(), 1e-6)
        assertEquals(7.6251, (location["longitude"] as Number).toDouble(), 1e-6)

        call("moveTo", mapOf("latitude" to 51.9623, "longitude" to 7.6251, "floor" to 1), false)
        app.idleUntil { events(Event.Key.MAP_FLOOR_CHANGE).any { it.info?.getInt("floor") == 1 } }
        assertEquals(1, events(Event.Key.MAP_FLOOR_CHANGE).last().info!!.getInt("floor"))
        assertEquals(1, manager.floor)
        awaitRoom("HALL0006")
    }

    /** A call the JS makes before the map view exists waits for it: setPosition moves the map once it is ready. */
    @Test
    fun callMadeBeforeTheMapExistsRunsOnceItIsReady() {
        val view = openMap { call("setPosition", mapOf("latitude" to 51.9622, "longitude" to 7.6252, "floor" to 0), false) }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS) // the camera moves there in an animation
        assertEquals(51.9622, view.map().mapPosition.latitude, 1e-6)
        assertEquals(7.6252, view.map().mapPosition.longitude, 1e-6)
    }

    private fun <T> field(name: String) =
        @Suppress("UNCHECKED_CAST") (MapviewManager::class.java.getDeclaredField(name).apply { isAccessible = true }.get(manager) as T)

    /** The room layer, once the floor's POIs and rooms have loaded (an earlier floor's emptied layer stays in the map). */
    private fun roomLayer(view: MapView): LocalVectorTileLayer {
        app.idleUntil(20) { field<LocalVectorTileLayer?>("roomLayer")?.let { view.map().layers().contains(it) } == true }
        return field("roomLayer")
    }

    /** Waits until the shown floor's rooms are in the room layer (on floor 1: HALL0006), so no load outlives the test. */
    private fun awaitRoom(tag: String) = app.idleUntil(20) {
        val source = LocalVectorTileLayer::class.java.getDeclaredField("mTileSource").apply { isAccessible = true }
        (source.get(field("roomLayer")) as LocalVectorTileSource).getStyleForElement(tag) != null
    }

    /** The POI layer with the opened guide's two POIs (HALL0001, HALL0009) in it. */
    private fun poiMarkers(view: MapView): Map<String, TouchableVTMMarker> {
        roomLayer(view)
        val pois = view.map().layers().filterIsInstance<ZoomdependentClusteredItemizedLayer<*>>().first { it.getzIndex() == 5 }
        app.idleUntil { pois.size() == 2 }
        return (0 until pois.size()).map { pois.getItem(it) as TouchableVTMMarker }.associateBy { it.dratetroId }
    }

    /** The default marker layer's markers by name ("" = the default location pin), shown ones only. */
    private fun defaultMarkers(): Map<Any?, VTMMarker> {
        val layer = field<ZoomdependentClusteredItemizedLayer<VTMMarker>>("defaultMarkerLayer")
        return (0 until layer.size()).map { layer.getItem(it) }.filter { !it.isHidden }.associateBy { it.uid }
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
     * Job: the floor's rooms in their layer; on the first floor, which has no POI, a tap on the Registration office
     * (HALL0006) sends ROOM_TAPPED, a long press MAP_LONGPRESS; setRoomColor restyles it.
     */
    @Test
    fun roomsLoadTapsReachJsAndRoomColourChanges() {
        val view = openMap()
        call("moveTo", mapOf("latitude" to 51.9623, "longitude" to 7.6251, "floor" to 1), false)
        app.idleUntil { events(Event.Key.MAP_FLOOR_CHANGE).isNotEmpty() }
        val source = LocalVectorTileLayer::class.java.getDeclaredField("mTileSource").apply { isAccessible = true }
        fun styles() = (source.get(roomLayer(view)) as LocalVectorTileSource)
        app.idleUntil(20) { styles().getStyleForElement("HALL0006") != null }

        assertTrue(gestureAt(view, Gesture.TAP, 51.9623, 7.6251))
        val tapped = events(Event.Key.ROOM_TAPPED).single().info!!.toHashMap()
        assertEquals("HALL0006", tapped["roomTag"])
        assertEquals("1011", tapped["roomId"])
        // A second tap on the same room is not sent again.
        gestureAt(view, Gesture.TAP, 51.9623, 7.6251)
        assertEquals(1, events(Event.Key.ROOM_TAPPED).size)

        assertTrue(gestureAt(view, Gesture.LONG_PRESS, 51.9622, 7.6252))
        val press = events(Event.Key.MAP_LONGPRESS).single().info!!
        assertEquals(51.9622, press.getDouble("latitude"), 1e-6)
        assertEquals(7.6252, press.getDouble("longitude"), 1e-6)
        assertEquals(1, press.getInt("floor"))

        assertEquals(0xffcfe2f3.toInt(), styles().getStyleForElement("HALL0006").color)
        call("setRoomColor", "HALL0006", "#ff0000")
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
        assertEquals(0xffff0000.toInt(), styles().getStyleForElement("HALL0006").color)
    }

    /** Job: a route computed by the core (ROUTE_CALCULATED through the bridge) is drawn: its path layers hold the waypoints on the shown floor. */
    @Test
    fun routeFromCoreIsDrawnWithItsPoints() {
        val view = openMap()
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
        val pois = view.map().layers().filterIsInstance<ZoomdependentClusteredItemizedLayer<*>>().first { it.getzIndex() == 5 }
        val markers = poiMarkers(view)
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

    /**
     * Job: markers as the JS sets them: showMarker puts a named marker on the shown floor (none for another
     * floor), updateLocationMarker the default pin, removeDefaultMarker takes only the pin away;
     * highlightMarker keeps a POI out of clusters until unhighlightMarker; updateMarker redraws a POI
     * saved meanwhile as favourite.
     */
    @Test
    fun markersShowHighlightUpdateAndRemove() {
        val view = openMap()
        val markers = poiMarkers(view)
        call("showMarker", mapOf("latitude" to 51.9621, "longitude" to 7.6252, "floor" to 0), "flag", "Ticket 7", "T7")
        call("showMarker", mapOf("latitude" to 51.9623, "longitude" to 7.6251, "floor" to 1), "flag", "Ticket 8", "T8")
        call("updateLocationMarker", mapOf("latitude" to 51.962, "longitude" to 7.625, "floor" to 0))
        assertEquals(setOf("T7", ""), defaultMarkers().keys)
        assertEquals("Ticket 7", defaultMarkers().getValue("T7").title)
        assertEquals(GeoPoint(51.962, 7.625), defaultMarkers().getValue("").point)
        call("removeDefaultMarker")
        assertEquals(setOf("T7"), defaultMarkers().keys)

        val hall1 = markers.getValue("HALL0001")
        assertFalse(hall1.avoidCluster)
        call("highlightMarker", "HALL0001")
        assertTrue(hall1.avoidCluster)
        call("unhighlightMarker")
        assertFalse(hall1.avoidCluster)

        assertTrue(app.call(host, "DratetroCore", "saveDestination", listOf("HALL0001")).isResolved)
        call("updateMarker", "HALL0001")
        app.idleUntil { poiMarkers(view).getValue("HALL0001").isFavorite }
        assertFalse(poiMarkers(view).getValue("HALL0009").isFavorite)
    }

    /** Job: the user's position: initializeUserLocation moves the location layer there and reports USER_POSITION_UPDATED to JS. */
    @Test
    fun userLocationReachesLayerAndJs() {
        val view = openMap()
        val before = events(Event.Key.USER_POSITION_UPDATED).size
        call("initializeUserLocation", mapOf("latitude" to 51.9622, "longitude" to 7.6252, "floor" to 0))
        assertEquals(before + 1, events(Event.Key.USER_POSITION_UPDATED).size)
        val location = events(Event.Key.USER_POSITION_UPDATED).last().info!!.toHashMap()["location"] as Map<*, *>
        assertEquals(51.9622, (location["latitude"] as Number).toDouble(), 1e-6)
        assertEquals(7.6252, (location["longitude"] as Number).toDouble(), 1e-6)
        assertEquals(0, (location["floor"] as Number).toInt())
        val layer = view.map().layers().filterIsInstance<UserLocationLayer>().single()
        // The dot moves there in a 750 ms animation.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(51.9622, layer.latitude, 1e-5)
        assertEquals(7.6252, layer.longitude, 1e-5)
        assertTrue(layer.isEnabled)
    }

    /**
     * Job: events JS sends over the bridge: ROUTING_CANCELED takes a drawn route off the map, shows the POIs again
     * and moves the camera to the route's end (HALL0006); POI_TAPPED sets the pin at the POI, MAP_FLOOR_CHANGE
     * loads floor 1 and hides that pin.
     */
    @Test
    fun eventsFromJsChangeTheMap() {
        val view = openMap()
        assertTrue(app.call(host, "DratetroCore", "getRouteBetweenTags", listOf("HALL0001", "HALL0006")).isResolved)
        val pois = view.map().layers().filterIsInstance<ZoomdependentClusteredItemizedLayer<*>>().first { it.getzIndex() == 5 }
        app.idleUntil { view.map().layers().any { it is GroupLayer } }
        assertFalse(pois.isEnabled)
        bridge.emitEvent(Event.Key.ROUTING_CANCELED.key, null)
        assertFalse(view.map().layers().any { it is GroupLayer })
        assertTrue(pois.isEnabled)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(51.9623, view.map().mapPosition.latitude, 1e-6)
        assertEquals(7.6251, view.map().mapPosition.longitude, 1e-6)

        bridge.emitEvent(Event.Key.POI_TAPPED.key, Arguments.makeNativeMap(mapOf("poiTag" to "HALL0009")))
        assertEquals(GeoPoint(51.9621, 7.6248), defaultMarkers().getValue("").point)
        bridge.emitEvent(Event.Key.MAP_FLOOR_CHANGE.key, Arguments.makeNativeMap(mapOf("floor" to 1)))
        assertEquals(1, manager.floor)
        assertEquals(emptySet<Any?>(), defaultMarkers().keys)
        awaitRoom("HALL0006")
    }

    /**
     * Job: setTilt, setRotationAndTilt and setPivot move the camera. (The map follows the user's first position
     * fix with an animation of its own, which replaces a tilt animation started before it; so the test waits for it.)
     */
    @Test
    fun tiltRotationAndPivot() {
        val view = openMap()
        app.idleUntil { events(Event.Key.USER_POSITION_UPDATED).isNotEmpty() }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        call("setTilt", 30.0)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(30f, view.map().mapPosition.tilt, 0f)
        call("setRotationAndTilt", 45.0, 20.0)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(45f, view.map().mapPosition.bearing, 0f)
        assertEquals(20f, view.map().mapPosition.tilt, 0f)

        val center = view.map().mapPosition
        call("setPivot", 0f, 0.5f)
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
        // The camera's center now shows half of the lower half of the view down.
        val p = Point().also { view.map().viewport().toScreenPoint(GeoPoint(center.latitude, center.longitude), 0f, it) }
        assertEquals(0.0, p.x, 1.0)
        assertEquals(view.height / 4.0, p.y, 1.0)
    }
}
