package com.dratetro

import android.util.Log

import com.ivanksk.pulkovo.operations.IMeasureRecord

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

import timber.log.Timber

import java.util.Locale

/** A timing record is logged under the logger's tag, at the level its duration calls for. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PulkovoTimberLoggerTest {

    private data class Line(val priority: Int, val tag: String?, val message: String)

    private val lines = mutableListOf<Line>()
    private val tree = object : Timber.Tree() {
        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
            lines.add(Line(priority, tag, message))
        }
    }
    private val locale = Locale.getDefault()

    private fun record(label: String, duration: Long, payload: String?) = object : IMeasureRecord {
        override fun label() = label
        override fun duration() = duration
        override fun optionalPayload() = payload
    }

    @Before
    fun plant() {
        Locale.setDefault(Locale.US)
        Timber.plant(tree)
    }

    @After
    fun uproot() {
        Timber.uproot(tree)
        Locale.setDefault(locale)
    }

    private fun levelOf(duration: Long): Int {
        lines.clear()
        PulkovoTimberLogger("Timing").reduce(record("loadGuide", duration, "guide 101"))
        assertEquals(1, lines.size)
        assertEquals("Timing", lines[0].tag)
        return lines[0].priority
    }

    @Test
    fun levelFollowsDuration() {
        assertEquals(Log.VERBOSE, levelOf(0))
        assertEquals(Log.VERBOSE, levelOf(1500))
        assertEquals(Log.VERBOSE, levelOf(2000))
        assertEquals(Log.DEBUG, levelOf(2001))
        assertEquals(Log.DEBUG, levelOf(5000))
        assertEquals(Log.INFO, levelOf(7000))
        assertEquals(Log.WARN, levelOf(12000))
        assertEquals(Log.ERROR, levelOf(15001))
        assertEquals(Log.ERROR, levelOf(-1))
    }

    @Test
    fun lineNamesLabelSecondsAndPayload() {
        levelOf(3500)
        assertEquals("loadGuide took 3.5 seconds, data guide 101", lines[0].message)
        PulkovoTimberLogger("Timing").reduce(record("search", 12250, null))
        assertEquals(Line(Log.WARN, "Timing", "search took 12.25 seconds, data null"), lines[1])
    }
}
