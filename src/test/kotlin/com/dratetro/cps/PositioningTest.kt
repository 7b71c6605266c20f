package com.dratetro.cps

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import com.dratetro.StartCommand
import com.dratetro.cps.handler.PositionHandler
import com.dratetro.cps.helper.LatLong
import com.dratetro.cps.helper.LatLongUtils
import com.facebook.react.ReactApplication
import net.mischneider.MSREventBridgeModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** The positioning core as the app starts it (lifecycle controller: initCps, DratetroCore.start). */
@RunWith(RobolectricTestRunner::class)
class PositioningTest {

    @After
    fun endProcess() = StartCommand.endProcess()

    @Test
    fun compassAndStepsMoveThePositionAndReachJs() {
        val sensorManager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        val sensors = listOf(Sensor.TYPE_ORIENTATION, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_LINEAR_ACCELERATION)
            .associateWith { ShadowSensor.newInstance(it).also { s -> sensorManager.addSensor(s) } }
        fun send(type: Int, vararg values: Float) = sensorManager.sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(sensors.getValue(type)).setValues(values).build())

        val app = StartCommand.startApp()
        val host = (app.activity.application as ReactApplication).reactNativeHost
        app.call(host, "DratetroCore", "start", listOf(false))
        val core = PositionHandler.getPositionHandler(app.activity).core
        val start = core.currentPosition
        // initCps forces the app's default position when there is no network location
        assertEquals(51.94316535, start.latitude, 1e-9)

        repeat(15) { send(Sensor.TYPE_ORIENTATION, 90f, 0f, 0f) }   // facing east
        repeat(3) {                                                   // three steps: z acceleration peak, then drop
            send(Sensor.TYPE_GYROSCOPE, 0f, 0f, 0f)
            repeat(10) { send(Sensor.TYPE_LINEAR_ACCELERATION, 0f, 0f, 4f) }
            Thread.sleep(300)
            repeat(12) { send(Sensor.TYPE_LINEAR_ACCELERATION, 0f, 0f, 0f) }
            Thread.sleep(700)
        }
        app.idleUntil(3) { core.currentPosition != start }

        val moved = core.currentPosition
        val distance = LatLongUtils.distance(LatLong(start.latitude, start.longitude), moved)
        assertTrue("moved $distance m", distance in 0.5..2.5)          // 0.75 m per step
        assertTrue("east: $moved", moved.longitude > start.longitude)
        val events = MSREventBridgeModule.getInstance(host.reactApplicationContext).emittedEvents.map { it.toString() }
        assertTrue(events.toString(), events.any { it.startsWith("USER_ROTATION_UPDATED") && it.contains("bearing=89") })
        val user = app.call(host, "DratetroCore", "getUserPosition", listOf()).value.toString()
        assertTrue(user, user.contains("longitude=${moved.longitude}") && user.contains("floor=0"))
    }
}
