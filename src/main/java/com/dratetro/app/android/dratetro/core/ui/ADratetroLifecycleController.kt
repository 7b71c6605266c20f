package com.dratetro.app.android.dratetro.core.ui

import android.app.Activity
import android.app.Application
import android.net.Uri
import android.os.Bundle
import android.os.Handler

import androidx.appcompat.app.AlertDialog

import com.dratetro.app.ConTag
import com.dratetro.app.android.dratetro.base.data.Frontend
import com.dratetro.app.android.dratetro.base.persistence.Preferences
import com.dratetro.app.android.dratetro.core.DratetroManager
import com.dratetro.app.android.dratetro.core.IDratetroManager
import com.dratetro.app.android.dratetro.core.OnTagResolved
import com.dratetro.app.android.dratetro.core.R
import com.dratetro.app.android.dratetro.core.RepeatingCampaignEngine
import com.dratetro.app.android.dratetro.core.ShareProvider
import com.dratetro.app.android.dratetro.core.TagProvider
import com.dratetro.app.android.dratetro.core.Utils
import com.dratetro.app.android.dratetro.core.cache.DataHub
import com.dratetro.app.android.dratetro.core.helper.NFC
import com.dratetro.app.android.dratetro.core.networking.UnifiedBackendRequest
import com.dratetro.app.android.dratetro.core.networking.UploadInAppStatistics
import com.dratetro.app.android.dratetro.core.networking.UploadStatisticsService
import com.dratetro.cps.Cps
import com.dratetro.cps.helper.LatLong
import com.dratetro.cps.interfaces.ICps
import com.dratetro.cps.interfaces.IOnPositionCallback
import com.dratetro.cps.listener.PositionController
import com.google.common.base.Preconditions

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers

import kotlinx.serialization.InternalSerializationApi

import org.slf4j.Logger
import org.slf4j.LoggerFactory

import retrofit2.Call
import retrofit2.Response

import timber.log.Timber

abstract class ADratetroLifecycleController(val activity: Activity?) :
    QRDecodedCallback, IOnPositionCallback, IDratetroActivity, Application.ActivityLifecycleCallbacks {

    // declaration of class fields
    private var started = false
    override fun getStartedWithPinTag() = false
    private var positionController: PositionController? = null

    val delayedCallbacks = mutableListOf<() -> Unit>()

    protected var dratetroManager = DratetroManager.getInstance()

    /**
     * Each new controller replaces the registered one and leaves CPS paused until a resume.
     */
    init {
        DratetroManager.getInstance().apply {
            // registering controller
            lifecycleController = this@ADratetroLifecycleController

            // pausing position for inactive controller
            cps.pause()
        }
    }

    private fun loginToBackend(activity: Activity) {
        // creating request
        val requestBuilder = UnifiedBackendRequest.Builder()
        val apiUser = dratetroManager.settingsProvider.configApiUser
        val apiPassword = dratetroManager.settingsProvider.configApiPassword
        requestBuilder.add(UnifiedBackendRequest.LoginFunction(apiUser, apiPassword))

        // performing request
        requestBuilder.call(activity, object : retrofit2.Callback<UnifiedBackendRequest.StrictResponse> {
            override fun onResponse(call: Call<UnifiedBackendRequest.StrictResponse?>, response: Response<UnifiedBackendRequest.StrictResponse?>) {
                // checking response
                if (!response.isSuccessful) return
                val result = response.body() ?: return

                // setting user token
                if (result.isSuccessful) {
                    val loginResultSet = result.get(UnifiedBackendRequest.Builder.Function.LOGIN) as List<UnifiedBackendRequest.LoginFunction.Result>
                    // If several login results arrive, the last token wins; an empty list leaves
                    // the token unchanged.
                    loginResultSet.forEach { dratetroManager.userToken = it.userToken }
                }
            }

            // A failed login is ignored and the previous token is kept.
            override fun onFailure(call: Call<UnifiedBackendRequest.StrictResponse?>, t: Throwable) {}
        })
    }

    private fun checkLocaleChange() {
        // getting activity
        val activity = this.activity!!

        // checking previous locale
        val previousLocaleValue = Preferences.APP_STATE_LOCALE.getString(activity)
        val actualLocaleValue = DratetroManager.getLocale(activity).toString()
        // On first run the locale is only recorded, with no prompt. On a change the stored value
        // stays old until the dialog's neutral or positive button updates it, so "No" or
        // cancelling prompts again on the next create.
        if (previousLocaleValue != null) {
            // checking for locale change
            if (previousLocaleValue != actualLocaleValue) {
                // delaying callback to give activity chance to start
                Handler().postDelayed({ confirmedCacheDeletion() }, 500)
            }
        } else {
            Preferences.APP_STATE_LOCALE.setValue(activity, actualLocaleValue)
        }
    }

    /**
     * Requires a non-null activity. The locale is read when the dialog is built, and that value is
     * what the buttons store.
     */
    fun confirmedCacheDeletion() {
        // getting activity
        val activity = this.activity!!

        // assembling fields
        val preferenceValue = DratetroManager.getLocale(activity).toString()

        // assembling confirmation dialog
        val builder = AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert)
            .setTitle(R.string.confirmation_title_locale_change)
            .setMessage(R.string.confirmation_message_locale_change)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setCancelable(true)
            .setOnCancelListener {  }
            .setNeutralButton(R.string.confirmation_ignore) { _, _ -> Preferences.APP_STATE_LOCALE.setValue(activity, preferenceValue) }
            .setNegativeButton(R.string.confirmation_no) { _, _ -> }
            .setPositiveButton(R.string.confirmation_yes) { _, _ ->
                // deleting cache
                DataHub.getDataHub(activity).resetCacheDatabase()

                // preventing double prompt
                Preferences.APP_STATE_LOCALE.setValue(activity, preferenceValue)

                // triggering download to leave new cache filled
                val currentTag = dratetroManager.currentTag
                // Without a current tag ID, the download runs for no specific tag.
                if (currentTag != null && currentTag.tagID != null) {
                    // downloading dataset for current tag ID
                    dratetroManager.managerUIO.showDownloadNotification(ConTag.Standard(currentTag.tagID))
                } else {
                    // downloading dataset without a specific tag
                    dratetroManager.managerUIO.showDownloadNotification(null)
                }
            }

        // running on main thread
        Single.create<Any> { builder.show() }
            .subscribeOn(AndroidSchedulers.mainThread())
            .subscribe()
    }

    fun getActivePlugins(): List<ICps.Plugins> {
        return dratetroManager.cps.activePlugins
    }

    val cps: ICps
        get() = dratetroManager.cps

    fun isStarted(): Boolean {
        return started
    }

    fun setStarted(started: Boolean) {
        this.started = started
    }

    fun loadCpsPlugins(vararg plugins: ICps.Plugins) {
        // loading plugins
        dratetroManager.cps.loadPlugins(*plugins)

        // reinitializing CPS
        dratetroManager.cps.forceReinitialization(15)
    }

    @InternalSerializationApi
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // log the user into backend
        loginToBackend(activity)

        // check locale
        checkLocaleChange()

        // initialise CPS
        initCps()

        // processing initial intent
        processStartingIntent(activity, Preferences.APP_STATE_LAST_TAG.getString(activity))
    }

    override fun onActivityDestroyed(activity: Activity) {
        positionController?.let {
            // The controller is unregistered before CPS is shut down.
            dratetroManager.cps.unregisterPositionController(it)
        }
        cps.shutdownCPS()
    }

    override fun onActivityPaused(activity: Activity) {
        // Cleared here and set again only by start().
        started = false
        dratetroManager.cps.pause()
        NFC.disableGreedyNFC()
        dratetroManager.currentAndroidState = IDratetroManager.AndroidState.BACKGROUND
        dratetroManager.onSaveState(null)
    }

    @InternalSerializationApi
    override fun onActivityResumed(activity: Activity) {
        // resuming CPS with new Activity as context
        cps.resume()

        // activating NFC for `activity`
        NFC.setPackMan(activity.packageManager)
        NFC.enableGreedyNFC(activity)

        // registering this controller to current DratetroManager for preventing gaps
        dratetroManager.lifecycleController = this

        // processing eventual intent
        processStartingIntent(activity)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        dratetroManager.onSaveState(outState)
    }

    override fun onActivityStopped(activity: Activity) {
        // storing last position and floor to be used on next start
        dratetroManager?.position?.let {
            Preferences.APP_STATE_LAST_POSITION.setValue(
                activity,
                Frontend.Location(
                    it.latitude,
                    it.longitude,
                    dratetroManager.currentFloor
                )
            )
        }

        // sending statistics if available
        if (Preferences.STATISTICS_POSITION.getBoolean(activity)!!)
            UploadStatisticsService.startOnceMore(activity.baseContext)
        if (Preferences.STATISTICS_USAGE.getBoolean(activity)!!) {
            UploadInAppStatistics.startOnceMore(activity.baseContext)
        }
    }

    override fun onQrDecoded(url: String) {
        Preconditions.checkNotNull(url)

        // setting URL as current tag
        logger.info("Decoded QR, setting scanned tag")
        dratetroManager.openGuide(Uri.parse(url), null, null)
    }

    override fun positionChanged(pos: LatLong?, bearing: Double, inaccuracy: Double, positionType: IOnPositionCallback.PositionType?) {
        // checking if position really changed and changing static position
        if (pos == null) return
        // Stores a fresh LatLong rather than keeping the instance passed in by CPS.
        val ll = LatLong(pos.latitude, pos.longitude)
        val cm = DratetroManager.getInstance()
        cm.position = ll
        // positionController is assigned in initCps before it is registered with CPS, so callbacks
        // only arrive after onActivityCreated has run.
        onPositionChanged(ll, bearing, positionController!!.updateSpeed, inaccuracy, positionType)
    }

    /**
     * this method retrieves the origin data of the passed tag
     *
     * @param tag the tag object
     * @return the URL of the origin
     */
    private fun resolveTagOrigins(tag: ConTag?): Pair<String, String?>
    {
        // The second value, when present, is what gets opened. For example, ResolvedShare(key = k,
        // rootTag = Standard(origin = o)) gives Pair(k, o), and o is opened. Routing tags unwrap
        // to their origin's pair.
        return when (tag) {
            is ConTag.ResolvedShare -> Pair(tag.key, resolveTagOrigins(tag.rootTag).first)
            is ConTag.Standard -> Pair(tag.origin, null)
            is ConTag.Parking -> Pair(tag.origin, null)
            is ConTag.Invalid -> Pair(tag.url, null)
            is ConTag.Routing -> resolveTagOrigins(tag.origin)
            else -> Pair(tag.toString(), null)
        }
    }

    /**
     * this method initialises the CPS
     */
    private fun initCps() {
        logger.info("Cps Instance is getting created.")

        // disabling outside positioning in CPS
        dratetroManager.cps.disableOutsidePosition(true)

        // setting position callback for CPS
        positionController = PositionController()
        positionController!!.updateSpeed = Cps.UpdateSpeed.FAST
        positionController!!.setOnPositionCallback(this)
        dratetroManager.cps.registerPositionController(positionController)

        // loading plugins
        loadCpsPlugins(ICps.Plugins.STEP_DETECTION, ICps.Plugins.COMPASS)

        // setting first position from network location
        val position = Utils.getNetworkLocation(activity)
        // updatePositionAndFloorInCPS below forces the position again from
        // dratetroManager.position; if the network location is null, it falls back to the stored or
        // default position and also sets the floor.
        dratetroManager.cps.forcePosition(position, false)
        dratetroManager.position = position

        updatePositionAndFloorInCPS()
    }

    @InternalSerializationApi
    fun processAsStartingUri(tag: Uri) {
        // checking for activity and invoking starting intent
        if (this.activity != null) tag.lastPathSegment?.let { processStartingTagID(it, this.activity) }
    }

    /**
     * this method verifies and processes the starting Intent of the passed activity
     */
    @InternalSerializationApi
    private fun processStartingIntent(activity: Activity, fallbackTagID: String? = null) {
        // getting intent and running once only
        val intent = activity.intent
        // Both onActivityCreated and onActivityResumed pass the same Intent through here, so the
        // "consumed" extra makes sure it is handled once; later resumes of that activity skip it.
        if (intent.getBooleanExtra("consumed", false)) {
            Timber.v("Ignoring starting Intent with data '%s'", intent.dataString)
            return
        } else intent.putExtra("consumed", true)
        Timber.d("Processing starting Intent with '%s' data", intent.data)

        // extracting NFC tags
        val originTagID = dratetroManager.currentTag?.tagID ?: fallbackTagID
        val nfcTagID = NFC.readUrl(intent)?.lastPathSegment
        var tagID = nfcTagID ?: intent.data?.lastPathSegment
        // A tag equal to the one already open is dropped, so it falls through to fallbackTagID,
        // which is null when called from onActivityResumed, and nothing is reopened.
        if (tagID == originTagID) tagID = null

        // persisting referral state and choosing the tag to open
        if (tagID != null) {
            // True only when the Intent carried a data URI; an NFC-only Intent stores false.
            Preferences.APP_STATE_REFERRAL_PROCESSED.setValue(activity, intent.dataString != null)
            // links carrying a 't' query parameter fall back to the previous tag
            if (intent.data?.getQueryParameter("t") != null)
                // The new tag ID is still what decides the referral flag above, but the tag
                // actually opened is the previous one (or nothing if there is no fallback).
                tagID = fallbackTagID
        } else
            tagID = fallbackTagID

        // processing final tag ID
        if (tagID != null) processStartingTagID(tagID, activity, originTagID)
    }

    /**
     * this method will process the passed `tagID` for starting the corresponding scene
     * as the starting Activity option to the Guide
     *
     * @param tagID Tag ID to be processed for opening the Guide, cannot be `null`.
     * @param activity Starting activity to control the Guide, cannot be `null`.
     */
    @InternalSerializationApi
    private fun processStartingTagID(tagID: String, activity: Activity, currentTagID: String? = dratetroManager.currentTag?.tagID) {
        // The state switches to GETTING_DATA before resolution, even when the Guide is opened
        // later or not at all.
        Timber.i("Automatically opening Guide for '%s'", tagID)

        // setting new state right away
        dratetroManager.currentState = IDratetroManager.State.GETTING_DATA

        // creating tag processing callback
        val shareResolvedCallback = { resolvedTag: ConTag? ->
            // obtaining relevant and processing origins
            val tagIDs = resolveTagOrigins(resolvedTag)
            val target = tagIDs.second ?: tagIDs.first

            // creating Callback for Guide's return
            val callback = RestorePreviousGuide(activity, currentTagID, target, this, resolvedTag as? ConTag.ResolvedShare)

            // opening Guide under entry scene
            dratetroManager.openGuide(Uri.parse(tagIDs.second ?: tagIDs.first), callback, Callback { onTagResolved(resolvedTag) })
        }

        // creating ConTag instance for processing
        var resolvedTag: ConTag? = TagProvider(
            OnTagResolved { tag -> shareResolvedCallback(tag) },
            ShareProvider.CreationParameter(activity)
        ).processTagUri(tagID)

        // enforcing null value if needed
        if (resolvedTag is ConTag.Share) resolvedTag = null

        // processing tag in corresponding way
        // If resolvedTag is not null then run the the shareResolvedCallback-function with the resolvedTag as paramater
        resolvedTag?.let { shareResolvedCallback(it) }
    }

    fun resetPositionType() {
        dratetroManager.cps.resetPositionType()
    }

    fun start(isResumed: Boolean) {
        // setting 'started' status
        started = true

        // implementing new status
        delayedCallbacks.forEach { it() }
        delayedCallbacks.clear()

        // resuming CPS and injecting new Activity and trigger updates
        dratetroManager.cps.resume()

        // starting repeating campaigns
        RepeatingCampaignEngine(activity!!).start()
    }

    fun unloadCpsPlugins(vararg plugins: ICps.Plugins) {
        // unloading plugins
        dratetroManager.cps.unloadPlugins(*plugins)
    }

    fun updatePositionAndFloorInCPS() {
        // getting activity
        val activity = activity ?: return
        val lastLocation = Preferences.APP_STATE_LAST_POSITION.getValue(activity) as Frontend.Location?

        // generating default location
        var position = dratetroManager.position
        // Fallback order is current position, then the last stored position, then a fixed default
        // coordinate, so CPS always gets a non-null position.
        if (position == null && lastLocation != null) position = LatLong(lastLocation!!)
        if (position == null) position = LatLong(51.94316535, 7.6255914)

        // submitting to CPS
        dratetroManager.cps.forcePosition(position, false)
        // A stored floor takes precedence over the manager's current floor.
        dratetroManager.cps.forceFloor(lastLocation?.floor ?: dratetroManager.currentFloor)
    }

    /* ----------------------> ACTIVITY CALLBACKS    ------------------------ */
    override fun onActivityStarted(activity: Activity) {
    }

    // callback passed to the Guide when opening it
    fun interface Callback {
        fun invoke()
    }

    /* ----------------------> METHODS ON UI LAYER   ------------------------ */
    /**
     * this method is called by every class implementing this protocol.
     */
    abstract override fun selectItem(position: Int)

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(ADratetroLifecycleController::class.java)
    }
}
