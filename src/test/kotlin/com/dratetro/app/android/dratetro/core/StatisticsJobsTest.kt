/*
 * Checks that statistics stored in the cache database are uploaded by StatisticsEngine's
 * UploadWorker and then marked as sent. storeStatistics opens HALL0001, turns on both statistics
 * preferences through the bridge, stores one location datum and one POI-load log through DataHub,
 * and backdates them. upload runs the worker directly, and pending counts the backdated rows whose
 * upload_time is still null. The test runs the worker once with the backend stopped and once after
 * restarting it on the same port.
 */
package com.dratetro.app.android.dratetro.core

import android.content.Context
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.foreground.ForegroundProcessor
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import com.dratetro.StartCommand
import com.dratetro.app.android.dratetro.core.cache.DataHub
import com.dratetro.cps.helper.LatLong
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.SettledPromise
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class StatisticsJobsTest {

    /** Opens HALL0001, lets JS allow statistics, stores a position and a POI log, and dates them back 10+ minutes. */
    private fun storeStatistics(): Context {
        val app = StartCommand.startApp()
        val host = (app.activity.application as ReactApplication).reactNativeHost
        val opened = SettledPromise()
        Thread { host.callNativeMethod("DratetroCore", "openGuide", "HALL0001", opened) }.start()
        app.idleUntil(30) { opened.isSettled }
        // Sets the two statistics preferences through writePreference, as the JS would, before
        // anything is stored.
        for (key in listOf("pref_key_statistics_data_enabled", "pref_key_statistics_usage_enabled"))
            assertTrue(app.call(host, "DratetroCore", "writePreference", listOf(key, mapOf("value" to true))).isResolved)
        val context = app.activity.applicationContext
        val hub = DataHub.getDataHub(context)
        // The upload assertions later look for guide 101, latitude 51.962 and bearing 90, which
        // all come from this call.
        hub.storeStatisticDatum(101, 0, LatLong(51.962, 7.625), 90.0, 3.0, true)
        hub.logPOILoadDetails("HALL0009")
        hub.cacheDatabase.writableDatabase.apply {
            // Backdates every location row. rowid % 10 becomes the last digit of the seconds, so
            // rowids 3 and 12 get seconds 03 and 02.
            execSQL("UPDATE statistics_location SET time = '2024-05-01T10:00:0' || (rowid % 10) || 'Z'")
            execSQL("UPDATE statistics_usage SET interaction_time = '2024-05-01T10:00:00Z'")
        }
        return context
    }

    /** Runs StatisticsEngine's worker as WorkManager would, with parameters from the app's WorkManager. */
    private fun upload(context: Context): ListenableWorker.Result {
        val wm = WorkManagerImpl.getInstance(context)
        val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0,
            wm.configuration.executor, wm.workTaskExecutor, wm.configuration.workerFactory,
            WorkProgressUpdater(wm.workDatabase, wm.workTaskExecutor),
            WorkForegroundUpdater(wm.workDatabase, wm.processor as ForegroundProcessor, wm.workTaskExecutor))
        return StatisticsEngine.UploadWorker(context, params).doWork()
    }

    /** Rows stored by this test (dated 2024) not yet uploaded; the running app may add rows of its own. */
    private fun pending(context: Context, table: String, time: String = "interaction_time") =
        DataHub.getDataHub(context).cacheDatabase.readableDatabase
            .rawQuery("SELECT COUNT(*) FROM $table WHERE upload_time IS NULL AND $time LIKE '2024-%'", arrayOf())
            .use { it.moveToFirst(); it.getInt(0) }

    /** The backend stopped, an upload is refused and its rows are kept; once it is back they are sent. */
    @Test
    fun storedStatisticsAreUploadedAndKeptWhileRefused() {
        val context = storeStatistics()
        val server = StartCommand.startBackend()
        val port = server.port()
        // Stopping the server makes the next upload fail to reach the backend.
        server.stop()
        try {
            // A refused upload still returns Success. The finally block restarts the server on its
            // old port even if this assertion fails.
            assertTrue(upload(context) is ListenableWorker.Result.Success)
        } finally {
            server.start(port)
        }
        // Nothing was marked as uploaded by the refused run, so the stored rows are still pending.
        assertEquals(1, pending(context, "statistics_usage"))
        assertTrue(pending(context, "statistics_location", "time") >= 2)

        // The second run reaches the restarted server and sends the rows that were kept.
        val result = upload(context)
        assertTrue(result is ListenableWorker.Result.Success)
        // The "usages" output counts the usage rows sent in this run.
        assertEquals(1, result.outputData.getInt("usages", 0))
        // received lists the JSON bodies the server got for a backend method. The POI log must
        // arrive as an AddAppStatistic naming HALL0009.
        assertTrue(server.received("AddAppStatistic").any {
            it["api_method"].asString == "LoadPOIDetails" && it.toString().contains("HALL0009") })
        assertTrue(server.received("AddStatsFragment").any {
            it["bid"].asInt == 101 && it["lat"].asDouble == 51.962 && it["bearing"].asInt == 90 })
        // Once sent, the rows carry an upload_time and drop out of both counts.
        assertEquals(0, pending(context, "statistics_usage"))
        assertEquals(0, pending(context, "statistics_location", "time"))
    }
}
