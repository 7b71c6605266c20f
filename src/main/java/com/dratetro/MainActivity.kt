/*
 * Hosts the React Native component "dratetro" behind a non-cancelable splash dialog. The dialog is
 * dismissed one second after the React root view gets a child, or when the activity stops.
 * onCreate hands this activity to the application's rnDratetroManagerUIO and registers one
 * lifecycle controller with both the application and DratetroManager. That controller is
 * unregistered in onDestroy. Each resume checks the fine-location permission, showing a rationale
 * dialog when Android asks for one and otherwise requesting the permission directly.
 */
package com.dratetro

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.dratetro.app.android.dratetro.core.DratetroManager
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactRootView
import com.swmansion.gesturehandler.react.RNGestureHandlerEnabledRootView

class MainActivity : ReactActivity() {
    /**
     * Assigned in onCreate before super.onCreate, so the later dismiss calls always find it
     * initialised.
     */
    private lateinit var splashDialog: Dialog
    private var lifecycleCallbacks: Application.ActivityLifecycleCallbacks? = null

    /**
     * Returns the name of the main component registered from JavaScript.
     */
    override fun getMainComponentName(): String = "dratetro"

    /**
     * Returns a [ReactActivityDelegate] whose root view dismisses the splash dialog once content is added.
     */
    override fun createReactActivityDelegate(): ReactActivityDelegate {
        val mainComponentName: String = mainComponentName
        return object : ReactActivityDelegate(this, mainComponentName) {
            override fun createRootView(): ReactRootView {
                return object : RNGestureHandlerEnabledRootView(this@MainActivity) {
                    /**
                     * Runs for every child added, so each child switches the theme again and
                     * schedules another dismissal.
                     */
                    override fun onViewAdded(child: View?) {
                        super.onViewAdded(child)
                        this@MainActivity.setTheme(R.style.AppRunningTheme)
                        // Handler() binds to the calling thread's looper, and the dismissal runs
                        // 1000 ms after the child appears.
                        Handler().postDelayed({ dismissSplashDialog() }, 1000)
                    }

                    private fun dismissSplashDialog() {
                        splashDialog.dismiss()
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // splash
        splashDialog = Dialog(this, R.style.AppTheme)
        // With cancelling disabled, Back cannot close the splash; only the dismiss calls in this
        // class do.
        splashDialog.setCancelable(false)

        val win = splashDialog.window
        // The splash drawable fills the dialog window's background.
        win?.decorView?.setBackgroundResource(R.drawable.splash)
        splashDialog.show()

        // Begin native module config
        val mainApplication = application as MainApplication
        val rnDratetroManagerUIO = mainApplication.rnDratetroManagerUIO
        // Gives the native module a reference to this activity before React starts.
        rnDratetroManagerUIO.activity = this
        val dratetroManager = DratetroManager.getInstance()
        val dratetroLifecycleController = RNDratetroLifecycleController.getInstance(this)
        // The controller sees every activity's lifecycle and is handed to DratetroManager as well.
        mainApplication.registerActivityLifecycleCallbacks(dratetroLifecycleController)
        // Kept so onDestroy can unregister exactly this instance.
        lifecycleCallbacks = dratetroLifecycleController
        dratetroManager.lifecycleController = dratetroLifecycleController
        // Passing null discards savedInstanceState, so the superclass never restores earlier
        // state.
        super.onCreate(null)
    }

    override fun onNewIntent(intent: Intent) {
        // Replaces the stored intent, so later getIntent calls return the newest one.
        setIntent(intent)
        super.onNewIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so a denied permission is checked and possibly requested again
        // each time the activity returns.
        requestLocationPermission()
    }

    override fun onStop() {
        // Covers an activity that stops before the delayed dismissal has run.
        splashDialog.dismiss()
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering and clearing the field means a repeated destroy does nothing.
        lifecycleCallbacks?.let { application.unregisterActivityLifecycleCallbacks(it) }
        lifecycleCallbacks = null
    }

    private fun requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // Permission is not granted
            // Should we show an explanation to the user?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Show an explanation
                val permCheckDialog = AlertDialog.Builder(this)
                    .setMessage(getString(R.string.location_permission_content)).setCancelable(false)
                    .setPositiveButton(getString(R.string.confirmation_yes)) { di: DialogInterface?, i: Int -> grantLocationPermission(this, di, i) }
                    .setNegativeButton(getString(R.string.confirmation_no)) { di: DialogInterface?, i: Int -> dismissDialog(di, i) }
                    .create()
                // The title is set on the built dialog, and the dialog cannot be cancelled, so
                // only a button closes it.
                permCheckDialog.setTitle(getString(R.string.location_permission_title))
                permCheckDialog.show()
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                    arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION),
                    0)
            }
        }
    }

    /**
     * Handles the Yes button: it requests the permission for the given activity, then closes the
     * rationale dialog.
     */
    private fun grantLocationPermission(activity: Activity, di: DialogInterface?, i: Int) {
        ActivityCompat.requestPermissions(activity,
            arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION),
            0)
        di?.dismiss()
    }

    /**
     * Handles the No button: it only closes the dialog, so the permission stays ungranted until
     * the next resume checks it again.
     */
    private fun dismissDialog(di: DialogInterface?, i: Int) {
        di?.dismiss()
    }
}
