package com.dratetro

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.bririrex.DratetroMapviewPackage
import com.dratetro.app.android.dratetro.base.data.Backend
import com.dratetro.app.android.dratetro.base.data.Frontend
import com.dratetro.app.android.dratetro.core.Configuration
import com.dratetro.app.android.dratetro.core.DratetroManager
import com.dratetro.app.android.dratetro.core.NotificationProvider
import com.dratetro.app.android.dratetro.core.Utils
import com.dratetro.cps.helper.LatLong
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.reactlibrary.DratetroCorePackage
import fr.draretor.tressence.base.FormatterPriorityTree
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import net.mischneider.MSREventBridgePackage
import timber.log.Timber

/**
 * Starts the core library with the settings of `res/values/config.xml`, holds the React Native packages and plants
 * the loggers.
 */
class MainApplication : Application(), ReactApplication {

    lateinit var rnDratetroManagerUIO: RNDratetroManagerUIO
        private set

    private val reactNativeHost = object : ReactNativeHost(this) {
        override fun getUseDeveloperSupport() = false

        override fun getPackages(): List<ReactPackage> =
            listOf(MSREventBridgePackage(), DratetroCorePackage(), DratetroMapviewPackage())
    }

    override fun getReactNativeHost(): ReactNativeHost = reactNativeHost

    /**
     * The best position known: the positioning core's, else the network's, else the core module's default.
     */
    val userPosition: Frontend.Location
        get() = DratetroManager.getInstance().let { manager ->
            (manager.position.takeIf { it != LatLong(0.0, 0.0) }
                ?: Utils.getNetworkLocation(this)
                ?: LatLong(49.488889, 8.469167)).let { Frontend.Location(it.latitude, it.longitude, manager.currentFloor) }
        }

    override fun onCreate() {
        super.onCreate()
        Timber.plant(FormatterPriorityTree(Log.DEBUG))
        rnDratetroManagerUIO = RNDratetroManagerUIO()
        DratetroManager.initialize(
            this, rnDratetroManagerUIO, Configuration(
                getString(R.string.conf_api_base_url),
                getString(R.string.conf_api_key),
                getString(R.string.conf_api_user),
                getString(R.string.conf_api_password)
            )
        )
    }

    /**
     * Shows a "guide available" notification for each guide a beacon leads to; tapping it opens the guide's root tag.
     */
    class GuideNotifier(private val context: Context) : Observer<Backend.GuideAbstract> {
        override fun onSubscribe(d: Disposable) {}

        override fun onNext(guide: Backend.GuideAbstract) {
            val intent = Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .setData(guide.rootTag?.let { Uri.parse(it) })
            NotificationProvider.show(context, guide, intent)
        }

        override fun onError(e: Throwable) {
            Timber.w(e, "No guide notification")
        }

        override fun onComplete() {}
    }
}
