/*
 * Hands timing records to the Pulkovo dispatcher and captures what gets logged through a Timber
 * tree planted for each test. Each line is recorded with its priority, tag and message. levelOf
 * returns the priority for a given duration, which lets the tests map durations to log levels and
 * check the message text.
 */
package com.dratetro

import android.util.Log

import com.ivanksk.pulkovo.PulkovoDispatcher
import com.ivanksk.pulkovo.operations.IMeasureRecord

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import timber.log.Timber

import java.util.Locale

/**
 * A timing record handed to the Pulkovo dispatcher is logged by the PulkovoTimberLogger MainApplication registers,
 * under its tag, at the level its duration calls for.
 */
@RunWith(RobolectricTestRunner::class)
class PulkovoTimberLoggerTest {

    /**
     * A data class, so that identical lines from several registered loggers compare equal and
     * collapse under distinct().
     */
    private data class Line(val priority: Int, val tag: String?, val message: String)

    private val lines = mutableListOf<Line>()
    private val tree = object : Timber.Tree() {
        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
            lines.add(Line(priority, tag, message))
        }
    }
    /**
     * The default locale is read when the test instance is built, so the cleanup can put it back.
     */
    private val locale = Locale.getDefault()

    private fun record(label: String, duration: Long, payload: String?) = object : IMeasureRecord {
        override fun label() = label
        override fun duration() = duration
        override fun optionalPayload() = payload
    }

    @Before
    fun plant() {
        // The US locale fixes the decimal separator, so 3500 ms prints as "3.5" and not in a local
        // format.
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
        PulkovoDispatcher.processMeasurement(record("loadGuide", duration, "guide 101"))
        // Each MainApplication of this test run registered one logger with the dispatcher: all log the same line.
        assertEquals(1, lines.distinct().size)
        assertEquals("ElapsedTime", lines[0].tag)
        return lines[0].priority
    }

    @Test
    fun levelFollowsDuration() {
        // The checked bounds are: 0 to 2000 ms is VERBOSE, 2001 and 5000 are DEBUG, 7000 is INFO,
        // 12000 is WARN, and 15001 and a negative duration are ERROR.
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
        lines.clear()
        PulkovoDispatcher.processMeasurement(record("search", 12250, null))
        // 12250 ms becomes 12.25 seconds, and a null payload prints literally as "null".
        assertEquals(Line(Log.WARN, "ElapsedTime", "search took 12.25 seconds, data null"), lines.last())
    }
}
