package com.dratetro.app.android.dratetro.core

import android.content.Context
import android.app.job.JobScheduler
import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.foreground.ForegroundProcessor
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import com.dratetro.R
import com.dratetro.StartCommand
import com.dratetro.app.android.dratetro.core.cache.CacheMaintenance
import com.dratetro.app.android.dratetro.core.cache.CacheMaintenanceEngine
import com.dratetro.app.android.dratetro.core.cache.DataHub
import com.dratetro.app.android.dratetro.core.cache.SQLiteObliviousLruCache
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.SettledPromise
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import java.io.Serializable
import java.time.Duration
import java.util.UUID
import kotlin.time.ExperimentalTime

@OptIn(ExperimentalTime::class)
@RunWith(RobolectricTestRunner::class)
class CacheMaintenanceTest {

    @After fun endProcess() = StartCommand.endProcess()

    /** Runs the daily worker as WorkManager would (off the main thread), with parameters from the app's WorkManager. */
    private fun maintain(app: StartCommand.App, context: Context): ListenableWorker.Result? {
        val wm = WorkManagerImpl.getInstance(context)
        val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0,
            wm.configuration.executor, wm.workTaskExecutor, wm.configuration.workerFactory,
            WorkProgressUpdater(wm.workDatabase, wm.workTaskExecutor),
            WorkForegroundUpdater(wm.workDatabase, wm.processor as ForegroundProcessor, wm.workTaskExecutor))
        var result: ListenableWorker.Result? = null
        Thread { result = CacheMaintenanceEngine.MaintenanceWorker(context, params).doWork() }.start()
        app.idleUntil(40) { result != null }
        return result
    }

    /** Opens [tag] as the JS does (off the main thread), entering [password] in the dialog a protected guide shows. */
    private fun open(app: StartCommand.App, tag: String, password: String? = null): SettledPromise {
        val host = (app.activity.application as ReactApplication).reactNativeHost
        val opened = SettledPromise()
        val earlier = ShadowDialog.getLatestDialog()
        fun dialog() = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it !== earlier && it.isShowing }
        Thread { host.callNativeMethod("DratetroCore", "openGuide", tag, opened) }.start()
        app.idleUntil(30) { opened.isSettled || (password != null && dialog() != null) }
        dialog()?.run {
            findViewById<EditText>(R.id.input)!!.setText(password)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            app.idleUntil(30) { opened.isSettled }
        }
        return opened
    }

    /**
     * HALL0001 and LIBR0001 opened (the first download resets the cache database the maintainers were made with).
     * Expired by update time, HALL0001 is downloaded again by the worker, and both guides still open from the cache
     * (their map files stay). Pushed out of the 25 most recently accessed guides, the cleanser removes HALL0001's
     * content and keeps its metadata row with no times. The old maintenance service is queued and runs.
     */
    @Test
    fun dailyWorkerRefreshesAnExpiredGuideAndCleansesOneAccessedLongAgo() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)  // as on a phone: downloads go to the external cache
        val app = StartCommand.startApp()
        // Maintainers are process-wide: those of apps started by earlier tests in this JVM go, this app's are made anew.
        CacheMaintenanceEngine::class.java.getDeclaredField("maintainers").apply { isAccessible = true }
            .let { (it.get(null) as MutableSet<*>).clear() }
        CacheMaintenanceEngine(app.activity.applicationContext)
        for ((tag, password) in listOf("HALL0001" to null, "LIBR0001" to "4711", "HALL0001" to null))
            open(app, tag, password).let { assertTrue(it.toString(), it.isResolved) }
        val context = app.activity.applicationContext
        val db = DataHub.getDataHub(context).cacheDatabase.writableDatabase
        fun value(sql: String) = db.rawQuery(sql, arrayOf()).use { if (it.moveToFirst()) it.getString(0) else null }

        db.execSQL("UPDATE cache_guide_metadata SET update_time = '2024-05-01T10:00:00Z', access_time = '2024-05-01T10:00:00Z' WHERE building_id = 101")
        db.execSQL("DELETE FROM tag WHERE id = 'HALL0009'")
        assertTrue(maintain(app, context) is ListenableWorker.Result.Success)
        app.idleUntil(30) { value("SELECT update_time FROM cache_guide_metadata WHERE building_id = 101")!! > "2025" }
        assertTrue(value("SELECT update_time FROM cache_guide_metadata WHERE building_id = 101")!! > "2025")
        assertEquals("1", value("SELECT COUNT(*) FROM tag WHERE id = 'HALL0009'"))
        for ((tag, password) in listOf("HALL0001" to null, "LIBR0001" to "4711"))
            open(app, tag, password).let { assertTrue("$tag: $it", it.isResolved) }

        db.execSQL("UPDATE cache_guide_metadata SET access_time = '2024-05-01T10:00:00Z' WHERE building_id = 101")
        for (id in 1..25) db.execSQL("INSERT INTO cache_guide_metadata (building_id, access_time) VALUES (?, ?)", arrayOf(id, "2026-01-01T00:00:00Z"))
        assertTrue(maintain(app, context) is ListenableWorker.Result.Success)
        assertEquals("0", value("SELECT COUNT(*) FROM tag WHERE building_id = 101"))
        assertEquals("0", value("SELECT COUNT(*) FROM categories WHERE category_id IN (1011, 1012)"))
        assertNull(value("SELECT access_time FROM cache_guide_metadata WHERE building_id = 101"))

        // DataHub queues the old service 10 minutes after it starts; its SQL names tables the cache no longer has
        // (cache_metadata), so it ends in its own SQLiteException catch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10))
        assertTrue(context.getSystemService(JobScheduler::class.java)!!.allPendingJobs.any { it.service.className == CacheMaintenance::class.java.name })
        val service = Robolectric.buildService(CacheMaintenance::class.java).create().get()
        CacheMaintenance::class.java.getDeclaredMethod("onHandleWork", Intent::class.java).apply { isAccessible = true }
            .invoke(service, Intent(CacheMaintenance.CLEANUP_DBCACHE))
    }

    /** The database-backed LRU cache: a fresh instance reads back the latest value, and trimming one cache leaves another's rows. */
    @Test
    fun obliviousCacheReadsBackItsLatestValueAndTrimsOnlyItsOwnRows() {
        val context = StartCommand.startApp().activity.applicationContext
        val notes = SQLiteObliviousLruCache<String, Note>(context, "notes", 2)
        val other = SQLiteObliviousLruCache<String, Note>(context, "other", 2)
        notes.put("a", Note("first"))
        notes.put("a", Note("second"))
        notes.put("b", Note("b"))
        other.put("x", Note("x"))
        // A new instance holds nothing in memory, so both answers come from the database.
        val fresh = SQLiteObliviousLruCache<String, Note>(context, "notes", 2)
        assertEquals("second", fresh.get("a")!!.text)
        assertNull(fresh.get("c"))
        notes.trimToSize(1)
        assertEquals(1, notes.size())
        assertEquals(1, other.size())
    }

    private class Note(val text: String) : Parcelable, Serializable {
        override fun describeContents() = 0
        override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(text)
    }
}
