/*
 * Runs crash reporting, logging, React Native and the core library for the whole process. Android
 * calls attachBaseContext before onCreate, so ACRA is ready before any other setup runs. onCreate
 * then plants the Timber trees, registers the elapsed-time reducer and builds the RN manager
 * object. Finally it hands that object and the four config strings to DratetroManager.initialize.
 * JS reaches the app through the three packages of the React Native host. GuideNotifier is an
 * RxJava observer that turns each guide it receives into a notification.
 */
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
import com.ivanksk.pulkovo.PulkovoDispatcher
import com.reactlibrary.AcraReporter
import com.reactlibrary.DratetroCorePackage
import fr.bipi.tressence.base.FormatterPriorityTree
import fr.bipi.tressence.file.FileLoggerTree
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import net.mischneider.MSREventBridgePackage
import org.acra.ACRA
import org.acra.config.CoreConfigurationBuilder
import org.acra.config.MailSenderConfigurationBuilder
import org.acra.data.StringFormat
import timber.log.Timber

/**
 * Starts the core library with the settings of `res/values/config.xml`, holds the React Native packages and plants
 * the loggers.
 */
class MainApplication : Application(), ReactApplication, AcraReporter, androidx.work.Configuration.Provider {

    /**
     * Assigned in onCreate and passed to DratetroManager.initialize; reading it before onCreate
     * throws UninitializedPropertyAccessException.
     */
    lateinit var rnDratetroManagerUIO: RNDratetroManagerUIO
        private set

    private val reactNativeHost = object : ReactNativeHost(this) {
        override fun getUseDeveloperSupport() = false

        override fun getPackages(): List<ReactPackage> =
            listOf(MSREventBridgePackage(), DratetroCorePackage(), DratetroMapviewPackage())
    }

    override fun getReactNativeHost(): ReactNativeHost = reactNativeHost

    /** The app log; the crash sender attaches its file. */
    val fileLoggerTree by lazy { FileLoggerTree(filesDir.path + "/log", "app.log", Log.DEBUG) }

    /**
     * The best position known: the positioning core's, else the network's, else the core module's default.
     */
    val userPosition: Frontend.Location
        get() = DratetroManager.getInstance().let { manager ->
            (manager.position.takeIf { it != LatLong(0.0, 0.0) }
                ?: Utils.getNetworkLocation(this)
                ?: LatLong(49.488889, 8.469167)).let { Frontend.Location(it.latitude, it.longitude, manager.currentFloor) }
        }

    /**
     * Crash reports go to GitLab through [GitLabSenderFactory], with e-mail as its fallback.
     */
    override fun attachBaseContext(base: Context) {
        // super must run first, so the base context exists for getString and the ACRA builder.
        super.attachBaseContext(base)
        val acra = CoreConfigurationBuilder(this)
            .setReportFormat(StringFormat.JSON)
            .setReportSenderFactoryClasses(GitLabSenderFactory::class.java)
        acra.getPluginConfigurationBuilder(MailSenderConfigurationBuilder::class.java)
            .setEnabled(true)
            .setMailTo(getString(R.string.conf_crash_mail))
            .setReportAsFile(false)
        // ACRA is initialized here rather than in onCreate, so a crash during onCreate is reported
        // too.
        ACRA.init(this, acra)
    }

    /** WorkManager starts on first use with this configuration (the core's workers). */
    override fun getWorkManagerConfiguration() = androidx.work.Configuration.Builder().build()

    override fun reportToGitLab() {
        // Sends a report with no throwable attached, without ending the app; GitLabSenderFactory
        // delivers it.
        ACRA.getErrorReporter().handleSilentException(null)
    }

    override fun onCreate() {
        super.onCreate()
        // Planted before the other setup, so the logs of initialization reach both trees,
        // including the app.log file.
        Timber.plant(FormatterPriorityTree(Log.DEBUG), fileLoggerTree)
        PulkovoDispatcher.addReducer(PulkovoTimberLogger("ElapsedTime"))
        // Created before initialize because the manager receives this instance.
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
            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a context that may not be
            // an activity; a guide without a root tag gives an intent with no data.
            val intent = Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .setData(guide.rootTag?.let { Uri.parse(it) })
            NotificationProvider.show(context, guide, intent)
        }

        override fun onError(e: Throwable) {
            // An error is only logged as a warning; no notification is shown for it.
            Timber.w(e, "No guide notification")
        }

        override fun onComplete() {}
    }
}
