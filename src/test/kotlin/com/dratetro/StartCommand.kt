package com.dratetro

import android.content.Context
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import backend.BackendServer
import com.bririrex.DratetroMapviewPackage
import com.bririrex.components.UserLocationController
import com.dratetro.app.android.dratetro.base.simplification.SingletonHolder
import com.dratetro.app.android.dratetro.core.DratetroManager
import com.dratetro.app.android.dratetro.core.SearchProvider
import com.dratetro.app.android.dratetro.core.ShareProvider
import com.dratetro.app.android.dratetro.core.StatisticsEngine
import com.dratetro.app.android.dratetro.core.account.AccountManager
import com.dratetro.app.android.dratetro.core.cache.DataHub
import com.dratetro.cps.Cps
import com.dratetro.cps.core.Core
import com.dratetro.cps.handler.PositionHandler
import com.dratetro.cps.helper.LatLong
import com.dratetro.cps.settings.PluginSettingsManager
import com.dratetro.cps.weather.WeatherDataController
import com.dratetro.cps.wifi.WifiScanner
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.SettledPromise
import com.facebook.react.uimanager.ThemedReactContext
import com.google.gson.Gson
import net.mischneider.MSREventBridgeModule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import timber.log.Timber

/**
 * The start command (see README): starts the backend stand-in, launches the app through MainApplication and
 * MainActivity, lets the JS side put its first view on screen, then calls each native module method named in the
 * system property `calls` ("Module.method [json args]; …") as the JS would, printing each promise's outcome, the
 * events sent to JS and the activity's views.
 */
@RunWith(RobolectricTestRunner::class)
class StartCommand {

    @Test
    fun start() {
        val app = startApp()
        val host = (app.activity.application as ReactApplication).reactNativeHost
        println("== started: ${app.activity.javaClass.name}")
        for (call in (System.getProperty("calls") ?: "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            val name = call.substringBefore(' ')
            try {
                if (name == "mount") {
                    val view = call.substringAfter(' ').trim()
                    println("== mount $view")
                    app.mount(host, view.substringBefore(' '), Gson().fromJson(view.substringAfter(' ', "{}"), Map::class.java) ?: emptyMap<String, Any?>())
                    app.idleUntil(2) { false }
                    continue
                }
                val args = Gson().fromJson(call.substringAfter(' ', "[]"), List::class.java) ?: emptyList<Any?>()
                println("== $name $args")
                println("   " + app.call(host, name.substringBefore('.'), name.substringAfter('.'), args))
            } catch (e: Exception) {
                println("   threw $e")
            }
        }
        println("== events to JS")
        MSREventBridgeModule.getInstance(host.reactApplicationContext).emittedEvents.forEach { println("   $it") }
        println("== views")
        printViews(app.activity.window.decorView, "   ")
    }

    private fun printViews(view: View, indent: String) {
        println("$indent${view.javaClass.name}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printViews(view.getChildAt(i), "$indent  ")
    }

    class App(val controller: ActivityController<MainActivity>) {
        val activity: MainActivity get() = controller.get()

        /** Runs the main looper until [done] holds or [seconds] pass, as the app's threads post back to it. */
        fun idleUntil(seconds: Long = 10, done: () -> Boolean) {
            val end = System.currentTimeMillis() + seconds * 1000
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                if (done()) return
                Thread.sleep(20)
            }
        }

        /**
         * Waits until the user stands at [tagID], as the app puts them there once its guide has opened: the tag is
         * current and its location and floor, forced into the positioning core, have reached DratetroManager (which
         * routes start from) and the core module's user position (each position controller hears at its own pace).
         */
        fun standAt(host: com.facebook.react.ReactNativeHost, tagID: String) = idleUntil {
            val tag = DratetroManager.getInstance().currentTag?.takeIf { it.tagID == tagID } ?: return@idleUntil false
            val user = (call(host, "DratetroCore", "getUserPosition", listOf()).value as ReadableMap).toHashMap()["location"] as Map<*, *>
            DratetroManager.getInstance().let { it.position == tag.location && it.currentFloor == tag.floor } &&
                    LatLong((user["latitude"] as Number).toDouble(), (user["longitude"] as Number).toDouble()) == tag.location && (user["floor"] as Number).toInt() == tag.floor
        }

        /**
         * Renders a native view as the JS does: the view manager named [manager] creates it, gets [props] and the
         * view fills the root view.
         */
        fun mount(host: com.facebook.react.ReactNativeHost, manager: String, props: Map<*, *>): View {
            @Suppress("UNCHECKED_CAST")
            val viewManager = (host.getViewManager(manager) ?: throw IllegalArgumentException("No view manager named '$manager'"))
                    as com.facebook.react.uimanager.ViewManager<View, *>
            val view = viewManager.createView(ThemedReactContext(host.reactApplicationContext, activity))
            props.forEach { (prop, value) -> viewManager.updateProperty(view, prop as String, value) }
            activity.reactActivityDelegate.reactRootView!!.addView(view, ViewGroup.LayoutParams(-1, -1))
            return view
        }

        /** Calls a module method with a promise appended when it takes one, and waits for the promise. */
        fun call(host: com.facebook.react.ReactNativeHost, module: String, method: String, args: List<Any?>): SettledPromise {
            val promise = SettledPromise()
            try {
                host.callNativeMethod(module, method, *(args + promise).toTypedArray())
            } catch (e: IllegalArgumentException) {
                host.callNativeMethod(module, method, *args.toTypedArray())
                promise.resolve(null)
            }
            idleUntil { promise.isSettled }
            return promise
        }
    }

    companion object {
        private var server: BackendServer? = null

        /** The backend stand-in on the port `res/values/config.xml` names, once per test run. */
        @Synchronized
        fun startBackend(): BackendServer = server ?: BackendServer().also {
            it.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.conf_api_base_url)).port)
            server = it
        }

        /** Starts the app as Android does, and adds the JS side's first view to the root view. */
        fun startApp(): App {
            startBackend()
            val app = App(Robolectric.buildActivity(MainActivity::class.java).setup())
            app.activity.reactActivityDelegate.reactRootView!!.addView(View(app.activity))
            app.idleUntil(2) { false }
            return app
        }

        /**
         * Android ends the app's process between runs; in one test JVM the app's singletons (positioning core, cache,
         * lifecycle controller, providers, Timber trees) would outlive the app a test started and hold its context.
         * Call after each test that started the app, while it still runs, so that the next start builds them anew.
         */
        @OptIn(kotlinx.serialization.InternalSerializationApi::class)
        fun endProcess() {
            val positionHandler = PositionHandler::class.java.getDeclaredField("instance").apply { isAccessible = true }
            (positionHandler.get(null) as PositionHandler?)?.teardown()
            // Nothing cancels the Wi-Fi scanner's timer (as written); its scans would post result broadcasts into the
            // next test's start, before that test's application exists. Scans that find nothing post none.
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE) as WifiManager).setScanResults(emptyList())
            Timber.uprootAll()
            listOf(
                PositionHandler::class.java to "instance", Cps::class.java to "INSTANCE", Core::class.java to "INSTANCE",
                DataHub::class.java to "instance", DataHub::class.java to "cacheHelper", ShareProvider::class.java to "instance",
                AccountManager::class.java to "instance", WifiScanner::class.java to "instance",
                PluginSettingsManager::class.java to "instance", WeatherDataController::class.java to "instance",
                DratetroMapviewPackage::class.java to "mapviewManager"
            ).forEach { (type, name) -> type.getDeclaredField(name).apply { isAccessible = true }.set(null, null) }
            val value = SingletonHolder::class.java.getDeclaredField("value").apply { isAccessible = true }
            listOf(SearchProvider.Companion, StatisticsEngine.Companion, RNDratetroLifecycleController.Companion, UserLocationController.Companion)
                .forEach { value.set(it, null) }
        }
    }
}
