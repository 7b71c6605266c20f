package com.reactlibrary

import com.dratetro.StartCommand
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
}
