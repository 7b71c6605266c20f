package com.dratetro.cps

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.hardware.Sensor
import android.hardware.SensorManager
import com.dratetro.StartCommand
import com.dratetro.cps.bluetooth.BluetoothUtils
import com.dratetro.cps.handler.PositionHandler
import com.dratetro.cps.helper.LatLong
import com.dratetro.cps.helper.LatLongUtils
import com.dratetro.app.android.dratetro.core.DratetroManager
import com.dratetro.cps.abstracts.AProximityEvent
import com.dratetro.cps.core.Smelter
import com.dratetro.cps.interfaces.IBeaconProximityCallback
import com.dratetro.cps.interfaces.IProximityEvent
import com.dratetro.cps.interfaces.ICps
import com.dratetro.cps.interfaces.IOnPositionCallback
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
        // getUserPosition gives the position and the compass bearing that reached its position controller.
        fun userPosition() = app.call(host, "DratetroCore", "getUserPosition", listOf()).value.toString()
        app.idleUntil(3) { userPosition().contains("longitude=${moved.longitude}") }
        val user = userPosition()
        assertTrue(user, user.contains("longitude=${moved.longitude}") && user.contains("floor=0") && user.contains("rotation=89"))
    }

    /** Starts the app with location permission granted, Bluetooth on, and opens HALL0001 (features ble, wifi, gnss), where the user then stands. */
    private fun openHall(): Pair<StartCommand.App, com.facebook.react.ReactNativeHost> {
        val app = StartCommand.startApp()
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        BluetoothAdapter.getDefaultAdapter().enable()
        val host = (app.activity.application as ReactApplication).reactNativeHost
        app.call(host, "DratetroCore", "start", listOf(false))
        assertTrue(app.call(host, "DratetroCore", "openGuide", listOf("HALL0001")).isResolved)
        app.standAt(host, "HALL0001")
        return app to host
    }

    private val core get() = PositionHandler.getPositionHandler(RuntimeEnvironment.getApplication()).core

    /** Feeds iBeacon advertisements (uuid, major, minor → rssi) through the scan callback the BLE plugin registered, once a second. */
    private fun advertise(app: StartCommand.App, seconds: Int, uuid: String, major: Int, rssiByMinor: Map<Int, Int>, until: () -> Boolean = { false }) {
        val scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)
        app.idleUntil(5) { scanner.scanCallbacks.isNotEmpty() }
        val parse = ScanRecord::class.java.getMethod("parseFromBytes", ByteArray::class.java)
        val uuidBytes = uuid.replace("-", "").chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        for (second in 1..seconds) {
            rssiByMinor.forEach { (minor, rssi) ->
                val record = byteArrayOf(2, 1, 6, 26, 0xff.toByte(), 0x4c, 0, 2, 0x15) + uuidBytes +
                        byteArrayOf((major shr 8).toByte(), major.toByte(), (minor shr 8).toByte(), minor.toByte(), (-59).toByte())
                val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:%02X:%02X".format(major and 0xff, minor))
                val result = ScanResult(device, parse.invoke(null, record) as ScanRecord, rssi, System.nanoTime())
                scanner.scanCallbacks.toList().forEach { it.onScanResult(1, result) }
            }
            app.idleUntil(1) { until() }
            if (until()) return
        }
    }

    @Test
    fun beaconsOfTheGuideGiveAPositionNearThemOnTheirFloor() {
        val (app, host) = openHall()
        assertEquals(0, core.floor)
        // HALL0001's beacons: minor 1 (floor 0) far, minors 2 and 3 (floor 1, 51.9623 N, 7.6251/7.6253 E) about a metre away
        advertise(app, 15, "00000000-0000-4000-8000-000000000001", 101, mapOf(1 to -90, 2 to -60, 3 to -62)) {
            core.floor == 1 && core.currentPosition.longitude > 7.6251
        }
        val pos = core.currentPosition
        assertEquals(1, core.floor)
        assertEquals(51.9623, pos.latitude, 1e-5)
        assertTrue("$pos", pos.longitude > 7.6251 && pos.longitude < 7.6253)
        val bridge = MSREventBridgeModule.getInstance(host.reactApplicationContext)
        fun floorEvent() = bridge.emittedEvents.any { it.toString() == "USER_FLOOR_CHANGED {floor=1}" }
        app.idleUntil(3) { floorEvent() }
        assertTrue(bridge.emittedEvents.toString(), floorEvent())
        app.idleUntil(3) { app.call(host, "DratetroCore", "getUserPosition", listOf()).value.toString().contains("latitude=51.9623") }
        val user = app.call(host, "DratetroCore", "getUserPosition", listOf()).value.toString()
        assertTrue(user, user.contains("latitude=51.9623") && user.contains("floor=1"))
    }

    /**
     * The floor is ambiguous when a beacon of another floor is about as near as the nearest one (within half the span of the
     * candidates' distances): minor 2 (floor 1) ≈1.1 m, minor 1 (floor 0) ≈1.3 m, minor 3 (floor 1) ≈2.8 m. Without a barometer
     * the user is asked; confirming moves to floor 1.
     */
    @Test
    fun ambiguousFloorIsConfirmedByTheUser() {
        val (app, host) = openHall()
        fun dialog() = org.robolectric.shadows.ShadowDialog.getShownDialogs().filterIsInstance<androidx.appcompat.app.AlertDialog>().singleOrNull()
        advertise(app, 15, "00000000-0000-4000-8000-000000000001", 101, mapOf(2 to -60, 1 to -61, 3 to -68)) { dialog() != null }
        val dialog = dialog()!!
        assertEquals("Are you on floor 1?", dialog.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
        assertEquals(0, core.floor)
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        app.idleUntil(3) { core.floor == 1 }
        assertEquals(1, core.floor)
        val bridge = MSREventBridgeModule.getInstance(host.reactApplicationContext)
        app.idleUntil(3) { bridge.emittedEvents.any { it.toString() == "USER_FLOOR_CHANGED {floor=1}" } }
        assertTrue(bridge.emittedEvents.toString(), bridge.emittedEvents.any { it.toString() == "USER_FLOOR_CHANGED {floor=1}" })
    }

    /**
     * Beacons all farther than a metre: minor 2 (floor 1) ≈2.0 m, minor 1 (floor 0) ≈2.8 m, minor 3 (floor 1) ≈3.1 m. Half the
     * span of the candidates' distances is ≈0.55 m, less than the 0.8 m between the floors' nearest beacons, so floor 1 is taken
     * without asking.
     */
    @Test
    fun fartherBeaconsOfTwoFloorsAreNotAmbiguous() {
        val (app, _) = openHall()
        fun dialog() = org.robolectric.shadows.ShadowDialog.getShownDialogs().filterIsInstance<androidx.appcompat.app.AlertDialog>().singleOrNull()
        advertise(app, 15, "00000000-0000-4000-8000-000000000001", 101, mapOf(2 to -65, 1 to -68, 3 to -69)) { dialog() != null || core.floor == 1 }
        assertEquals(null, dialog())
        assertEquals(1, core.floor)
    }

    /** An advertisement without a flags block has the iBeacon prefix at byte 2 instead of 5; its fields are read from there. */
    @Test
    fun iBeaconFieldsAreReadWithOrWithoutAFlagsBlock() {
        // The started app's Cps gives BluetoothUtils the context its beacon UUID is read from.
        StartCommand.startApp()
        val beacon = byteArrayOf(26, 0xff.toByte(), 0x4c, 0, 2, 0x15) + ByteArray(16) { 0x11 } + byteArrayOf(0, 101, 0, 2, (-59).toByte())
        for (record in listOf(byteArrayOf(2, 1, 6) + beacon, beacon)) {
            assertEquals("11111111-1111-1111-1111-111111111111", BluetoothUtils.getUUIDString(record))
            assertEquals(listOf(101, 2, -59), listOf(BluetoothUtils.getMajor(record), BluetoothUtils.getMinor(record), BluetoothUtils.getTxPower(record)))
        }
    }

    /**
     * Campaigns 1013, 1014 and 1015 of HALL0001 have a beacon trigger (minor 2, floor 1, 5 m) and ask for cloudy weather from 10 °C,
     * any weather from 15 °C, and sunny weather. The DataHub, registered as weather provider when a guide is loaded, gets the weather
     * of the nearest station (Münster centre, cloudy, 13.2 °C): being next to the beacon enters 1013 only.
     */
    @Test
    fun beaconTriggerOfACampaignFiresAProximityEventByTheWeather() {
        val (app, _) = openHall()
        app.idleUntil(5) { core.weather != null }
        assertEquals(13.2, core.weather.currentTemperature, 1e-9)
        val entered = java.util.concurrent.CopyOnWriteArrayList<Pair<Int?, Boolean>>()
        DratetroManager.getInstance().setProximityCallback(object : IBeaconProximityCallback {
            override fun onNewPosition(event: AProximityEvent<*>?) {}
            override fun onProximityCallback(event: IProximityEvent<*>?, userEntered: Boolean) {
                entered += ((event as AProximityEvent<*>).campaign?.id to userEntered)
            }
        })
        advertise(app, 30, "00000000-0000-4000-8000-000000000001", 101, mapOf(1 to -90, 2 to -60, 3 to -62)) { entered.isNotEmpty() }
        app.idleUntil(1) { entered.size > 1 }
        assertEquals(listOf(1013 to true), entered.toList())
    }

    @Test
    fun unknownBeaconsChangeNothing() {
        val (app, _) = openHall()
        val start = core.currentPosition
        // another UUID, and the guide's UUID with a major/minor it does not list
        advertise(app, 3, "11111111-0000-4000-8000-000000000009", 101, mapOf(2 to -55))
        advertise(app, 5, "00000000-0000-4000-8000-000000000001", 999, mapOf(7 to -55))
        assertEquals(start, core.currentPosition)
        assertEquals(0, core.floor)
        assertEquals(IOnPositionCallback.PositionType.IS_FORCED_POSITION, core.positionType)
    }

    /** The Wi-Fi positioner knows the hotspots in its cache table: the fixed stations CreateWiFiDBObjects writes (the guide's access points are not copied there). */
    @Test
    fun wifiScanResultsOfKnownHotspotsGiveAPosition() {
        val (app, _) = openHall()
        val wifi = app.activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        shadowOf(wifi).setScanResults(listOf("64:70:02:8e:ef:7a" to -45, "28:18:78:48:56:55" to -50, "02:1a:11:fa:da:9c" to -55).map { (bssid, level) ->
            android.net.wifi.ScanResult().apply { BSSID = bssid; SSID = "hall"; this.level = level; frequency = 2412 }
        })
        for (i in 1..10) {
            app.activity.applicationContext.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
            app.idleUntil(1) { core.positionType == IOnPositionCallback.PositionType.IS_INDOOR_LOCATION }
        }
        val pos = core.currentPosition
        assertEquals(IOnPositionCallback.PositionType.IS_INDOOR_LOCATION, core.positionType)
        assertTrue("$pos", LatLongUtils.distance(LatLong(51.9431691, 7.6255779), pos) < 10)
    }

    /** HALL0001 lists the feature rtt: the Wi-Fi RTT plugin ranges the scanned 802.11mc responders it knows (its four fixed access points). */
    @Test
    fun wifiRttRangingGivesAPosition() {
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(android.content.pm.PackageManager.FEATURE_WIFI_RTT, true)
        val context = RuntimeEnvironment.getApplication()
        val macs = listOf("70:3A:CB:7C:F1:4E", "70:3A:CB:7C:F1:17", "70:3A:CB:75:A4:2A", "70:3A:CB:75:A0:DB")
        shadowOf(context.getSystemService(Context.WIFI_SERVICE) as WifiManager).setScanResults(macs.map { mac ->
            android.net.wifi.ScanResult().apply {
                BSSID = mac.lowercase(); SSID = "hall"; level = -50; frequency = 5180
                android.net.wifi.ScanResult::class.java.getField("flags").setLong(this, 2L)   // FLAG_80211mc_RESPONDER
            }
        })
        shadowOf(context.getSystemService(Context.WIFI_RTT_RANGING_SERVICE) as android.net.wifi.rtt.WifiRttManager).setRangeResults(macs.map { mac ->
            org.robolectric.shadows.RangingResultBuilder(android.net.wifi.rtt.RangingResult.STATUS_SUCCESS, android.net.MacAddress.fromString(mac), System.currentTimeMillis(), 3000)
                .setDistanceStandardDeviation(200).setRssi(-50).setNumAttemptedMeasurements(8).setNumSuccessfulMeasurements(8).build()
        })
        val (app, _) = openHall()
        val smelter = core.javaClass.getDeclaredField("smelter").apply { isAccessible = true }.get(core) as Smelter
        fun rtt() = smelter.getPositionOfPositionProvider(ICps.Plugins.WIFI_RTT)
        app.idleUntil(5) { rtt() != null && rtt().latitude < 50 }
        assertTrue("${rtt()}", LatLongUtils.distance(LatLong(49.49885, 8.46857), rtt()) < 10)
    }

    /** GPS fixes reach the core's GNSS positioner; the fused position stays indoor, as initCps disables outside positions. */
    @Test
    fun gpsFixesReachTheCore() {
        val (app, _) = openHall()
        val locations = shadowOf(app.activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        val start = core.currentPosition
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 51.9625; longitude = 7.6260; accuracy = 5f; altitude = 60.0; speed = 1f; time = System.currentTimeMillis()
        }
        app.idleUntil(5) { locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isNotEmpty() }
        locations.simulateLocation(fix)
        val smelter = core.javaClass.getDeclaredField("smelter").apply { isAccessible = true }.get(core) as Smelter
        app.idleUntil(3) { smelter.getPositionOfPositionProvider(ICps.Plugins.NETWORK_POSITION) != start }
        val gnss = smelter.getPositionOfPositionProvider(ICps.Plugins.NETWORK_POSITION)
        assertEquals(51.9625, gnss.latitude, 1e-6)
        assertEquals(7.6260, gnss.longitude, 1e-6)
        assertEquals(start, core.currentPosition)
    }
}
