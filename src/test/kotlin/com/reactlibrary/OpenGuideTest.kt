package com.reactlibrary

import com.dratetro.StartCommand
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeArray
import net.mischneider.MSREventBridgeModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.foreground.ForegroundProcessor
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import com.dratetro.app.android.dratetro.base.persistence.Preferences
import com.dratetro.app.android.dratetro.core.cache.DataHub
import com.dratetro.app.android.dratetro.core.networking.DownloadScheduleWorker
import java.util.UUID
import android.content.DialogInterface
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.dratetro.R
import com.facebook.react.bridge.SettledPromise
import org.junit.Assert.assertNotSame
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class OpenGuideTest {

    @After fun endProcess() = StartCommand.endProcess()

    private lateinit var app: StartCommand.App
    private val host get() = (app.activity.application as ReactApplication).reactNativeHost

    private fun open(tag: String) = app.call(host, "DratetroCore", "openGuide", listOf(tag))

    private fun list(method: String, vararg args: Any?) = (app.call(host, "DratetroCore", method, args.toList()).value
            as WritableNativeArray).toArrayList().map { it as Map<*, *> }

    /** Starts opening [tag] and returns its pending promise with the password dialog it brings up. */
    private fun openProtected(tag: String): Pair<SettledPromise, AlertDialog> {
        val promise = SettledPromise()
        host.callNativeMethod("DratetroCore", "openGuide", tag, promise)
        return promise to passwordDialog()
    }

    /** Waits for the next password dialog on screen (after [shown], if given). */
    private fun passwordDialog(shown: AlertDialog? = null): AlertDialog {
        val latest = { ShadowDialog.getLatestDialog() as? AlertDialog }
        app.idleUntil { latest()?.isShowing == true && latest() !== shown }
        return latest()!!
    }

    private fun AlertDialog.enter(password: String) {
        findViewById<EditText>(R.id.input)!!.setText(password)
        getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /** Job: a password-protected guide asks for its password; a wrong one asks again with the error, the right one opens it. */
    @Test
    fun protectedGuideOpensAfterAWrongThenTheRightPassword() {
        app = StartCommand.startApp()
        val (promise, first) = openProtected("LIBR0001")
        assertEquals(null, first.findViewById<EditText>(R.id.input)!!.error)
        first.enter("1234")
        val second = passwordDialog(first)
        assertNotSame(first, second)
        assertEquals(app.activity.getString(R.string.authentication_error_message), "${second.findViewById<EditText>(R.id.input)!!.error}")
        second.enter("4711")
        app.idleUntil { promise.isSettled }
        assertTrue("$promise", promise.isResolved)
        assertEquals("City Library", (promise.value as ReadableMap).getString("guideName"))
    }

    /** Cancelling the password dialog rejects the opening and sends JS an ERROR event. */
    @Test
    fun cancelledPasswordDialogEndsInAnError() {
        app = StartCommand.startApp()
        app.call(host, "DratetroCore", "start", listOf(false))
        val (promise, dialog) = openProtected("LIBR0001")
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        app.idleUntil { promise.isSettled }
        assertTrue("$promise", promise.isSettled && !promise.isResolved)
        assertTrue(MSREventBridgeModule.getInstance(host.reactApplicationContext).emittedEvents.any { it.name == "ERROR" })
    }

    /** Job: the opened guide's modules (web pages) and virtual regions. */
    @Test
    fun modulesAndVirtualRegionsOfTheGuide() {
        app = StartCommand.startApp()
        assertTrue(open("HALL0001").isResolved)
        val modules = list("loadGuideModules")
        assertEquals(listOf("Opening hours", "Events"), modules.map { it["moduleName"] })
        assertTrue("$modules", (modules[0]["moduleUri"] as String).contains("?module=hours&id=101&apiKey=dev-key&bid=101&userToken="))
        assertEquals(listOf(mapOf("building" to 101, "id" to 1011, "name" to "West wing")), list("loadVirtualBuildings"))
    }

    private fun count(sql: String) = DataHub.getDataHub(app.activity).cacheDatabase.readableDatabase
        .rawQuery(sql, arrayOf()).use { it.moveToFirst(); it.getInt(0) }

    /** Job: opening a guide prepares its computed caches: search index, tags per virtual region, the prepared-guide mark. */
    @Test
    fun openingAGuidePreparesItsComputedCaches() {
        app = StartCommand.startApp()
        assertTrue(open("HALL0001").isResolved)
        assertEquals(101, Preferences.APP_STATE_CACHE_PREPARED.getInteger(app.activity))
        assertTrue(count("SELECT COUNT(*) FROM tag_searching WHERE tag_id = 'HALL0006' AND displayname = 'Registration office'") > 0)
        assertTrue(count("SELECT COUNT(*) FROM region_has_tag WHERE region_id = 1011") > 0)
    }

    /** Job: the guides list, refused while the backend is down, is scheduled for later; the worker then fetches it. */
    @Test
    fun refusedGuidesListIsFetchedLaterByTheRetryWorker() {
        app = StartCommand.startApp()
        val server = StartCommand.startBackend()
        val port = server.port()
        server.stop()
        try {
            app.call(host, "DratetroCore", "loadGuidesList", listOf(0, 25, true))
        } finally {
            server.start(port)
        }
        val wm = WorkManagerImpl.getInstance(app.activity)
        val dao = wm.workDatabase.workSpecDao()
        // Room refuses queries on the main thread.
        val work = java.util.concurrent.Executors.newSingleThreadExecutor()
            .submit(java.util.concurrent.Callable { dao.getAllUnfinishedWork().map { dao.getWorkSpec(it)!! } }).get()
            .single { it.workerClassName == DownloadScheduleWorker::class.java.name }
        val params = WorkerParameters(UUID.fromString(work.id), work.input, emptyList(), WorkerParameters.RuntimeExtras(), 0,
            wm.configuration.executor, wm.workTaskExecutor, wm.configuration.workerFactory,
            WorkProgressUpdater(wm.workDatabase, wm.workTaskExecutor),
            WorkForegroundUpdater(wm.workDatabase, wm.processor as ForegroundProcessor, wm.workTaskExecutor))
        val worker = wm.configuration.workerFactory.createWorkerWithDefaultFallback(app.activity, work.workerClassName, params)
        assertEquals(0, count("SELECT COUNT(*) FROM guide_list"))
        assertTrue((worker as DownloadScheduleWorker).doWork() is ListenableWorker.Result.Success)
        assertEquals(8, count("SELECT COUNT(*) FROM guide_list"))
    }

    /** Job: the POIs of a floor, each with its category's image downloaded as a local file. */
    @Test
    fun poisOfAFloorCarryTheirCategoryImage() {
        app = StartCommand.startApp()
        assertTrue(open("HALL0001").isResolved)
        val pois = list("loadPois", 0)
        assertEquals(listOf("HALL0001" to "#info", "HALL0009" to "#toilets"), pois.map { it["tag"] to it["category"] })
        assertTrue(pois.all { File((it["imagery"] as Map<*, *>)["square"] as String).isFile })
    }

    /** Job: open a guide by tag; the download fills the cache, JS hears GUIDE_CHANGED, and its content can be read. */
    @Test
    fun openGuideDownloadsItAndItsContentIsRead() {
        app = StartCommand.startApp()

        val opened = open("HALL0001")
        assertTrue("$opened", opened.isResolved)
        val guide = opened.value as ReadableMap
        assertEquals(101, guide.getInt("guideId"))
        assertEquals("Town Hall", guide.getString("guideName"))
        val events = MSREventBridgeModule.getInstance(host.reactApplicationContext).emittedEvents
        assertTrue(events.any { it.name == "GUIDE_CHANGED" && it.info?.getInt("guideId") == 101 })

        assertEquals(listOf("Ground floor", "First floor"), list("loadFloors").map { it["name"] })
        assertEquals(listOf("Registration office"), list("loadRooms", 1).map { it["name"] })
        assertEquals(listOf("Info desk", "Toilets"), list("loadCategories").map { it["name"] })
        val image = app.call(host, "DratetroCore", "loadImage", listOf("\"GUIDE_SQUARE\"", mapOf("guideID" to 101))).value as ReadableMap
        assertTrue(File(image.getString("uri")!!).isFile)
        assertTrue(File(app.call(host, "DratetroCore", "loadMapFilePath", listOf(0)).value as String).isFile)
    }

    /** A guide method called while no guide is open waits for the next guide, and only for that one. */
    @Test
    fun guideMethodCalledBeforeAGuideIsOpenAnswersOnce() {
        app = StartCommand.startApp()
        val floors = SettledPromise()
        host.callNativeMethod("DratetroCore", "loadFloors", floors)
        assertTrue(open("HALL0001").isResolved)
        // The floor list settles it, and its completion is counted too.
        app.idleUntil { floors.settleCalls >= 2 }
        assertTrue("$floors", floors.isResolved)
        val once = floors.settleCalls
        assertTrue(open("HALL0001").isResolved)
        app.idleUntil(2) { floors.settleCalls > once }
        assertEquals(once, floors.settleCalls)
    }
}
