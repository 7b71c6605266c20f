/*
 * Drives the DratetroCore preference methods through the React Native bridge of an app started
 * under Robolectric. One test reads the GPS preference, writes it, and finds the new value in the
 * sectioned list. The other checks that an unknown key is refused by both load and write.
 */
package com.reactlibrary

import com.dratetro.StartCommand
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreferencesTest {

    @Test
    fun loadWriteAndLoadAllInSections() {
        val app = StartCommand.startApp()
        val host = (app.activity.application as ReactApplication).reactNativeHost
        fun call(method: String, vararg args: Any?) = app.call(host, "DratetroCore", method, args.toList())

        val gps = call("loadPreference", "pref_key_gps_enabled")
        // A freshly started app reports the GPS preference as on; the write below depends on that
        // starting value.
        assertEquals(true, (gps.value as ReadableMap).toHashMap()["value"])

        val written = call("writePreference", "pref_key_gps_enabled", mapOf("value" to false))
        assertEquals(false, (written.value as ReadableMap).toHashMap()["value"])

        // loadPreferences gives sections, each with a "name" and a "data" list of entries keyed by
        // "key". Each single() fails if the section or entry is missing or repeated.
        val sections = (call("loadPreferences").value as WritableArray).toArrayList()
        val navigation = sections.map { it as Map<*, *> }.single { it["name"] == "Navigation" }
        val entry = (navigation["data"] as List<*>).map { it as Map<*, *> }.single { it["key"] == "pref_key_gps_enabled" }
        assertEquals(false, entry["value"])
    }

    @Test
    fun unknownKeyIsRejected() {
        val app = StartCommand.startApp()
        val host = (app.activity.application as ReactApplication).reactNativeHost

        val load = app.call(host, "DratetroCore", "loadPreference", listOf("pref_key_nonexistent"))
        val write = app.call(host, "DratetroCore", "writePreference", listOf("pref_key_nonexistent", mapOf("value" to true)))
        // The rejected load carries the key in its message.
        assertEquals("No such preference pref_key_nonexistent", load.message)
        assertFalse(write.isResolved)
        assertTrue(write.isSettled)
    }
}
