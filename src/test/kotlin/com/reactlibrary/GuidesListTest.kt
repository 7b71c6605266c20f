package com.reactlibrary

import android.Manifest
import android.location.Location
import android.location.LocationManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.dratetro.StartCommand
import com.dratetro.app.android.dratetro.core.cache.DataHub
import com.dratetro.app.android.dratetro.core.networking.DownloadScheduleWorker
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.SettledPromise
import com.facebook.react.bridge.WritableArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The guides list from JS: pages from the backend into the cache, the cache when offline, and the scheduled download
 * that retries a list the backend could not give. The app starts at the network's location, 49.4889 N 8.4692 E; the
 * sample guides ordered by distance from there: 206, 205, 201, 102, 203, 101, 204, 202.
 */
@RunWith(RobolectricTestRunner::class)
class GuidesListTest {

    /** Starts the app where the network locates the phone: the position the app starts with. */
    private fun startApp(): StartCommand.App {
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(context.getSystemService(LocationManager::class.java)).apply {
            setLocationEnabled(true)
            setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
                Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 49.488889; longitude = 8.469167 })
        }
        return StartCommand.startApp()
    }

    private fun ids(promise: SettledPromise) =
        (promise.value as WritableArray).toArrayList().map { ((it as Map<*, *>)["guideID"] as Number).toInt() }

    /** Runs [block] with the backend stand-in stopped. */
    private fun <T> offline(block: () -> T): T {
        val server = StartCommand.startBackend()
        val port = server.port()
        server.stop()
        try {
            return block()
        } finally {
            server.start(port)
        }
    }

    @Test
    fun pagesComeFromTheBackendAndTheCacheServesThemOffline() {
        val app = startApp()
        val host = (app.activity.application as ReactApplication).reactNativeHost
        DataHub.getDataHub(app.activity).resetCacheDatabase()
        fun load(offset: Int, count: Int, refresh: Boolean) = app.call(host, "DratetroCore", "loadGuidesList", listOf(offset, count, refresh))

        assertEquals(listOf(206, 205, 201), ids(load(0, 3, false)))
        assertEquals(listOf(102, 203, 101), ids(load(3, 3, false)))

        // Refreshing with the backend gone falls back to the six guides cached by the two pages.
        assertEquals(listOf(206, 205, 201, 102, 203, 101), ids(offline { load(0, 25, true) }))
    }

    @Test
    fun aListTheBackendCouldNotGiveIsDownloadedLaterByTheWorker() {
        val app = startApp()
        val host = (app.activity.application as ReactApplication).reactNativeHost
        DataHub.getDataHub(app.activity).resetCacheDatabase()
        fun load() = app.call(host, "DratetroCore", "loadGuidesList", listOf(0, 25, false))

        // Nothing cached and no backend: rejected, and a download is scheduled.
        val work = WorkManager.getInstance(app.activity)
        fun works() = work.getWorkInfosByTag(DownloadScheduleWorker::class.java.name).get()
        val earlier = works().map { it.id }
        val failed = offline { load() }
        assertFalse(failed.isResolved)
        assertEquals("java.net.ConnectException", failed.throwable!!.javaClass.name)
        val scheduled = works().single { it.id !in earlier }.id

        // Back online, the worker runs and fills the cache, which then serves the whole list offline.
        fun state() = work.getWorkInfoById(scheduled).get()!!.state
        app.idleUntil(20) { state().isFinished }
        assertEquals(WorkInfo.State.SUCCEEDED, state())
        assertEquals(listOf(206, 205, 201, 102, 203, 101, 204, 202), ids(offline { load() }))
    }
}
