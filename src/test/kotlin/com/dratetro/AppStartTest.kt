/*
 * Starts the app the way Android does and checks its start path from end to end. MainApplication
 * wires the native modules, Timber trees, ACRA and the configured API address. MainActivity
 * registers the lifecycle controller, asks for fine location and holds a splash screen. The
 * controller logs in to the backend. Positioning events stay queued until JS calls start(), and
 * then follow the "Core started" event.
 */
package com.dratetro

import android.Manifest
import android.os.Looper
import com.dratetro.app.android.dratetro.core.DratetroManager
import com.facebook.react.ReactApplication
import fr.bipi.tressence.base.FormatterPriorityTree
import fr.bipi.tressence.file.FileLoggerTree
import net.mischneider.MSREventBridgeModule
import org.acra.ACRA
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import timber.log.Timber
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun appStartsLogsInAndQueuesEventsUntilJsStarts() {
        // The backend from StartCommand is shared by every test in the run, so earlier tests may
        // already have logged in. This count is the baseline that the later wait compares against.
        val logins = StartCommand.startBackend().received("Login").size
        // startApp runs the activity through setup, adds a first root view and pumps the main
        // looper for 2 s before returning.
        val app = StartCommand.startApp()
        val activity = app.activity
        val host = (activity.application as ReactApplication).reactNativeHost
        val manager = DratetroManager.getInstance()
        val controller = manager.lifecycleController

        // MainApplication: packages, loggers, crash reporting, the core with the settings' configuration.
        assertEquals(listOf("MSREventBridge", "DratetroCore", "DratetroMapview"), host.nativeModules.map { it.name })
        assertTrue(Timber.forest().any { it is FormatterPriorityTree } && Timber.forest().any { it is FileLoggerTree })
        assertTrue(ACRA.isInitialised())
        assertEquals(activity.getString(R.string.conf_api_base_url), manager.settingsProvider.configApiUri)

        // MainActivity: lifecycle controller registered, location permission asked, splash up until 1 s after the first view.
        assertTrue(controller is RNDratetroLifecycleController)
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        val splash = ShadowDialog.getShownDialogs().first()
        assertTrue(splash.isShowing)
        // idleFor moves the main looper's clock forward 1 s, which lets the splash's delayed
        // dismissal run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertFalse(splash.isShowing)
        assertEquals(R.style.AppRunningTheme, shadowOf(activity).callGetThemeResId())

        // The controller logged in to the backend with the settings' user.
        app.idleUntil { StartCommand.startBackend().received("Login").size > logins }
        assertEquals(activity.getString(R.string.conf_api_user),
            StartCommand.startBackend().received("Login").last().get("username").asString)

        // The floor and bearing the positioning core reported wait for JS to call start(), then follow "Core started".
        val events = MSREventBridgeModule.getInstance(host.reactApplicationContext)
        assertFalse(controller.isStarted())
        // At least two callbacks are held back, one for the floor and one for the bearing.
        assertTrue(controller.delayedCallbacks.size >= 2)
        assertEquals(emptyList<String>(), events.emittedEvents.map { it.name })
        // call adds a promise after the false argument and pumps the looper until that promise
        // settles.
        app.call(host, "DratetroCore", "start", listOf(false))
        assertTrue(controller.isStarted() && controller.delayedCallbacks.isEmpty())
        val names = events.emittedEvents.map { it.name }
        // Only the first three events are checked, because more may follow once the core runs.
        assertEquals(listOf("Core started", "USER_FLOOR_CHANGED", "USER_ROTATION_UPDATED"), names.take(3))
    }
}
