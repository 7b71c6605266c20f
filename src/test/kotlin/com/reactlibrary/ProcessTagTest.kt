/*
 * A new app is started before each test. Each test calls processTag with a cn.gt link and compares
 * the resolved map and the TAG_PROCESSED events as strings.
 */
package com.reactlibrary

import android.content.Intent
import com.dratetro.StartCommand
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.SettledPromise
import net.mischneider.MSREventBridgeModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** processTag as the JS calls it: each kind of tag, a malformed one, and the link the app writes read back. */
@RunWith(RobolectricTestRunner::class)
class ProcessTagTest {

    private lateinit var app: StartCommand.App
    private val host get() = (app.activity.application as ReactApplication).reactNativeHost
    /**
     * A getter, so each read sees every event the app's bridge module has emitted so far.
     */
    private val events get() = MSREventBridgeModule.getInstance(host.reactApplicationContext).emittedEvents

    @Before
    fun start() {
        app = StartCommand.startApp()
    }

    /** The tag map the promise gets, and the TAG_PROCESSED events that went to JS. */
    private fun process(url: String): Pair<String, List<String>> {
        val promise = app.call(host, "DratetroCore", "processTag", listOf(url))
        // Both sides are compared through toString, so the order of the map's keys is part of each
        // expected string.
        return promise.value.toString() to events.filter { it.name == "TAG_PROCESSED" }.map { it.info.toString() }
    }

    @Test
    fun standardTag() {
        // A plain tag both resolves the promise and reaches JS as one TAG_PROCESSED event with the
        // same map.
        assertEquals("{origin=HALL0001, types=[STANDARD]}" to listOf("{origin=HALL0001, types=[STANDARD]}"),
            process("https://cn.gt/HALL0001"))
    }

    @Test
    fun parkingTag() {
        // A trailing "p" after the tag code marks it as a parking tag.
        assertEquals("{origin=HALL0001, types=[PARKING]}", process("https://cn.gt/HALL0001p").first)
    }

    @Test
    fun authenticationTag() {
        assertEquals("{origin=LIBR0001, key=4711, types=[AUTHENTICATION]}" to listOf("{origin=LIBR0001, key=4711, types=[AUTHENTICATION]}"),
            process("https://cn.gt/LIBR0001a4711"))
    }

    @Test
    fun routingTagRunsFromTheLastSegmentBackToThePrimaryTag() {
        // The last segment becomes the origin. The earlier ones are listed as destinations in
        // reverse order, and each keeps its own type.
        assertEquals(
            "{origin={origin=HALL0006, types=[STANDARD]}, destinations=[{origin=HALL0009, types=[PARKING]}, {origin=HALL0001, types=[STANDARD]}], types=[ROUTING]}",
            process("https://cn.gt/HALL0001/HALL0009p/HALL0006").first)
    }

    @Test
    fun malformedTagIsInvalidAndNotSentToJs() {
        // The malformed link resolves as INVALID with its url rather than rejecting, and no
        // TAG_PROCESSED event is emitted.
        assertEquals("{url=https://cn.gt/HALL0001a12, types=[INVALID]}" to emptyList<String>(),
            process("https://cn.gt/HALL0001a12"))
    }

    @Test
    fun sharedDestinationLinkReadsBackAsItsTag() {
        val shared = SettledPromise()
        host.callNativeMethod("DratetroCore", "shareDestination", mapOf("name" to "Registration office", "tag" to "HALL0006"), shared)
        assertTrue(shared.isResolved)
        // Robolectric records the chooser that shareDestination started. The shared text is read
        // from the chooser's EXTRA_INTENT.
        val chooser = shadowOf(app.activity.application).nextStartedActivity
        // The one-argument getParcelableExtra is deprecated on newer Android versions, hence the
        // suppression.
        @Suppress("DEPRECATION")
        val link = (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertEquals("{origin=HALL0006, types=[STANDARD]}", process(link).first)
    }
}
