package com.reactlibrary

import com.dratetro.StartCommand
import com.dratetro.app.android.dratetro.core.DestinationsListProvider
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.WritableNativeArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchAndSavedTest {

    @After
    fun endProcess() = StartCommand.endProcess()

    private fun rows(value: Any?) = (value as WritableNativeArray).toArrayList().map { it as Map<*, *> }

    /** Job: search the opened guide by room name and by keyword, online for appointments, and read the quick-search list. */
    @Test
    fun searchFindsRoomsByNameKeywordAndAppointments() {
        val app = StartCommand.startApp()
        val host = (app.activity.application as ReactApplication).reactNativeHost
        assertTrue(app.call(host, "DratetroCore", "openGuide", listOf("HALL0001")).isResolved)

        for (term in listOf("Registration", "passport")) {
            val found = rows(app.call(host, "DratetroCore", "search", listOf(term)).value)
            assertEquals(term, listOf("HALL0006" to "Registration office"), found.map { it["tag"] to it["name"] })
        }
        assertEquals(emptyList<Any>(), rows(app.call(host, "DratetroCore", "search", listOf("zzzqqq")).value))

        val online = rows(app.call(host, "DratetroCore", "searchOnline", listOf("passport")).value).single()
        assertEquals("BochumTerminSearchProvider", online["name"])
        val appointment = (online["def"] as List<*>).single() as Map<*, *>
        assertEquals("HALL0006", appointment["tag"])
        assertEquals("A17", (appointment["attributes"] as Map<*, *>)["number"])

        val quick = rows(app.call(host, "DratetroCore", "loadQuickSearch", emptyList()).value)
        assertEquals(listOf("Toilets" to "#toilets", "Registration" to "registration"), quick.map { it["query"] to it["secondaryQuery"] })
    }

    /** Job: save three destinations, rename one, delete one, list them from two positions, check one tag. */
    @Test
    fun savedDestinationsAreSavedRenamedDeletedAndListedByDistance() {
        val app = StartCommand.startApp()
        val host = (app.activity.application as ReactApplication).reactNativeHost
        fun call(method: String, vararg args: Any?) = app.call(host, "DratetroCore", method, args.toList())
        fun saved() = rows(call("loadSavedDestinations").value)
        fun tags() = saved().map { (it["destination"] as Map<*, *>)["tag"] }
        assertTrue(call("openGuide", "HALL0001").isResolved)
        app.standAt(host, "HALL0001")   // the user stands at the entrance

        for (tag in listOf("HALL0009", "HALL0006", "HALL0007")) assertEquals(tag, true, call("saveDestination", tag).value)
        val ids = saved().associate { (it["destination"] as Map<*, *>)["tag"] to (it["id"] as Number).toInt() }
        assertEquals(true, call("editLocation", ids.getValue("HALL0009"), "My toilets").value)
        assertEquals(true, call("deleteLocation", ids.getValue("HALL0007")).value)
        assertEquals(false, call("deleteLocation", ids.getValue("HALL0007")).value)   // already gone

        // From the entrance the toilets (17.7 m) are nearer than the office upstairs (34.1 m + 25 per floor).
        val fromEntrance = saved().map { it["destination"] as Map<*, *> }
        assertEquals(listOf("HALL0009" to "My toilets", "HALL0006" to "Registration office"), fromEntrance.map { it["tag"] to it["name"] })
        assertEquals(17.667, (fromEntrance[0]["distance"] as Number).toDouble(), 0.01)

        // The user scans the office's tag: the list is now ordered from there.
        assertTrue(call("openGuide", "HALL0006").isResolved)
        app.standAt(host, "HALL0006")
        assertEquals(listOf("HALL0006", "HALL0009"), tags())

        // The map checks one tag at a time (MapviewManager.updateMarker).
        val provider = DestinationsListProvider(app.activity)
        assertEquals(listOf("My toilets"), provider.savedDestinationObservable(101L, "HALL0009").toList().blockingGet().map { it.destination.name })
        assertEquals(emptyList<Any>(), provider.savedDestinationObservable(101L, "HALL0007").toList().blockingGet())
    }

    /** An empty term is rejected by the full-text search; guide search merges the cache with the backend's results. */
    @Test
    fun emptyTermIsRejectedAndGuideSearchMergesCacheAndBackend() {
        val app = StartCommand.startApp()
        val host = (app.activity.application as ReactApplication).reactNativeHost
        assertTrue(app.call(host, "DratetroCore", "openGuide", listOf("HALL0001")).isResolved)
        app.standAt(host, "HALL0001")

        // "" becomes the FTS query "*", which SQLite's FTS5 refuses ("unknown special query").
        val empty = app.call(host, "DratetroCore", "search", listOf(""))
        assertTrue("$empty", empty.isSettled && !empty.isResolved)
        assertTrue("$empty", empty.message!!.contains("unknown special query"))

        // Town Hall comes from the cache (the opened guide, its own image URLs), the zoo only from the backend.
        val guides = rows(app.call(host, "DratetroCore", "searchListOfBuildings", listOf("hall")).value)
        assertEquals(listOf(101 to "Town Hall", 201 to "Zoo Entrance Hall"), guides.map { (it["guideID"] as Number).toInt() to it["guideName"] })
        assertEquals(0.0, (guides[0]["distance"] as Number).toDouble(), 1e-6)
    }
}
