/*
 * Exposes indoor guide, routing, search, campaign, preference and sharing functions to React
 * Native JavaScript as a bridge module. Each @ReactMethod builds a provider or engine and passes
 * it an observer that adapts RxJava callbacks to the JavaScript promise. The observer converts
 * results with toMap or toArray, and some observers also emit events on the MSREventBridge. Most
 * guide-bound calls go through isGuideLoaded, which runs them at once when DratetroManager has a
 * current building id, or after the next GUIDE_CHANGED event, which openGuide emits on success.
 * Shared state is the region id, the registered position controller, and the manager's current tag
 * and user token.
 */
package com.reactlibrary

import android.Manifest
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import androidx.core.content.ContextCompat
import com.dratetro.app.ConTag
import com.dratetro.app.android.dratetro.base.Errors
import com.dratetro.app.android.dratetro.base.data.Backend
import com.dratetro.app.android.dratetro.base.data.Event
import com.dratetro.app.android.dratetro.base.data.Frontend
import com.dratetro.app.android.dratetro.base.data.TagType
import com.dratetro.app.android.dratetro.base.persistence.Preferences
import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.app.android.dratetro.base.simplification.Instants
import com.dratetro.app.android.dratetro.base.simplification.SimpleActivityLifecycleCallback
import com.dratetro.app.android.dratetro.core.CampaignProvider
import com.dratetro.app.android.dratetro.core.DratetroManager
import com.dratetro.app.android.dratetro.core.DestinationsListProvider
import com.dratetro.app.android.dratetro.core.FloorListProvider
import com.dratetro.app.android.dratetro.core.GuideContentProvider
import com.dratetro.app.android.dratetro.core.GuidesListProvider
import com.dratetro.app.android.dratetro.core.ImageProvider
import com.dratetro.app.android.dratetro.core.MultiRouteProvider
import com.dratetro.app.android.dratetro.core.PoiListProvider
import com.dratetro.app.android.dratetro.core.PreferenceProvider
import com.dratetro.app.android.dratetro.core.RepeatingCampaignEngine
import com.dratetro.app.android.dratetro.core.RoomProvider
import com.dratetro.app.android.dratetro.core.RouteEngine
import com.dratetro.app.android.dratetro.core.SearchProvider
import com.dratetro.app.android.dratetro.core.ShareProvider
import com.dratetro.app.android.dratetro.core.TagProvider
import com.dratetro.app.android.dratetro.core.cache.CacheUtils
import com.dratetro.app.android.dratetro.core.networking.UnifiedBackendRequest
import com.dratetro.app.android.dratetro.core.utils.SimpleObserver
import com.dratetro.base.data.Campaign
import com.dratetro.base.data.FrontEndCampaign
import com.dratetro.cps.abstracts.SavingPositionController
import com.dratetro.cps.helper.LatLong
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.module.annotations.ReactModule
import com.google.gson.Gson
import com.reactlibrary.Utils.Companion.toArray
import com.reactlibrary.Utils.Companion.toMap
import io.reactivex.CompletableObserver
import io.reactivex.Observer
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposable
import java.io.InterruptedIOException
import java.net.SocketException
import java.net.UnknownHostException
import java.util.UUID
import kotlin.time.ExperimentalTime
import kotlinx.serialization.InternalSerializationApi
import net.mischneider.MSREventBridgeEventReceiver
import net.mischneider.MSREventBridgeModule
import net.mischneider.MSREventBridgeReceiverCallback
import kotlin.NotImplementedError
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

/**
 * Constructing the module has side effects: it registers the position controller with the
 * manager's cps, registers the low battery receiver, and starts a backend login. Every method that
 * reads userPosition or guideID reads them fresh on each call.
 */
@ReactModule(name = "DratetroCoreModule")
@ExperimentalTime
class DratetroCoreModule(val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * Adapts Observable, Single and Completable results to one React promise, so one observer type
     * fits any provider. Values pass through mapper before resolving. defaultValue is what
     * onComplete resolves, so a Completable or an empty Observable still settles the promise. For
     * an Observable that emits and then completes, both onNext and onComplete call resolve.
     */
    internal open class PromiseObserver<T> constructor(
        private val label: String,
        private val promise: Promise,
        val mapper: ((T) -> Any?) = { it },
        private val defaultValue: T? = null
        ) : Observer<T>, SingleObserver<T>, CompletableObserver {

        // A null value skips the mapper and resolves null. For example, onComplete with the
        // default defaultValue of null resolves null, not a mapped empty value.
        private fun resolveValue(value: T?) {
            promise.resolve(value?.let { mapper.invoke(it) })
        }

        override fun onComplete() {
            Timber.d("Core finished answering for %s", label)
            resolveValue(defaultValue)
        }

        override fun onError(e: Throwable) {
            Timber.w(e, "Core rejected %s with exception", label)
            // Rejection codes: "101" for an unknown host, or for an interrupted read whose cause
            // is a SocketException. A networking ApiError rejects with its own numeric code as a
            // string and its message. Any other throwable rejects with no explicit code.
            if (e is UnknownHostException || ((e is InterruptedIOException) && (e.cause is SocketException)))
                promise.reject("101", e)
            else
                if (e is com.dratetro.app.android.dratetro.core.networking.Errors.ApiError)
                    promise.reject(e.code.toString(), e.message)
                else
                    promise.reject(e)
        }

        override fun onNext(t: T) {
            Timber.d("Core answered %s with '%s'", label, t)
            resolveValue(t)
        }

        override fun onSubscribe(d: Disposable) {
            Timber.d("Core called for %s", label)
        }

        override fun onSuccess(t: T) {
            Timber.d("Core answered %s with single result '%s'", label, t)
            resolveValue(t)
        }

    }

    /**
     * Resolves single objects as maps through toMap. The optional default is resolved on
     * completion when nothing was emitted.
     */
    private class MappedPromiseObserver<T>(label: String, promise: Promise, defaultValue: T? = null) :
        PromiseObserver<T>(label, promise, { it.toMap() }, defaultValue)

    /**
     * Resolves lists as arrays through toArray. The iterable argument is resolved on completion
     * without items. searchOnline passes emptyList(), so completion then resolves an empty array
     * instead of null.
     */
    private class IterablePromiseObserver<T : Iterable<Any?>>(label: String, promise: Promise, iterable: T? = null) :
           PromiseObserver<T>(label, promise, { it.toArray() }, iterable)

    // The mapper resolves the promise itself with the encoded campaigns
    private class CampaignListObserver(label: String, promise: Promise) :
        PromiseObserver<List<FrontEndCampaign>>(label, promise, { promise.resolve(FrontEndCampaign.encodeList(it)) }, null)

    /**
     * Settles the promise and also emits a bridge event for the same outcome. successMapper and
     * errorMapper turn the value or the throwable into an Event. On success the event payload is
     * both emitted and resolved. On error the mapped event is emitted first and the promise is
     * then rejected.
     */
    private class EventPromiseObserver<T> constructor(
        reactContext: ReactApplicationContext,
        private val label: String,
        private val promise: Promise,
        private val successMapper: ((T) -> Event),
        private val errorMapper: ((Throwable) -> Event)) :
            Observer<T>, SingleObserver<T>, CompletableObserver {

        // Looked up once per observer from the context given at construction.
        private val emitter: MSREventBridgeModule = MSREventBridgeModule.getInstance(reactContext)

        // Rejection codes: Backend.ApiError and networking ApiError both use their own code as a
        // string with their message. Every other throwable is rejected as "199", after the
        // errorMapper event has been emitted.
        private fun rejectWith(e: Throwable) {
            errorMapper.invoke(e).let {
                emitter.emitEvent(it.key.key, it.payload.toMap())
                if (e is Backend.ApiError)
                    promise.reject(e.code.toString(), e.message)
                else
                    if (e is com.dratetro.app.android.dratetro.core.networking.Errors.ApiError)
                        promise.reject(e.code.toString(), e.message)
                    else
                        promise.reject("199", e)
            }
        }

        // onComplete passes null through this unchecked cast, so successMapper receives null
        // then, as openGuide's does.
        @Suppress("UNCHECKED_CAST")
        private fun resolveWith(value: T?) =
            successMapper.invoke(value as T).let {
                // The payload is converted once, and that same object is passed to emitEvent and
                // to resolve.
                @Suppress("REDUNDANT_CALL_OF_CONVERSION_METHOD")
                val payload = it.payload.toMap()
                emitter.emitEvent(it.key.key, payload)
                promise.resolve(payload)
            }

        override fun onComplete() {
            "Core finished answering for $label"
            resolveWith(null)
        }

        // The only outcome that rejects. Completion and values both go through resolveWith.
        override fun onError(e: Throwable) {
            "Core rejected $label with exception"
            rejectWith(e)
        }

        override fun onNext(t: T) {
            "Core answered $label with $t"
            resolveWith(t)
        }

        override fun onSubscribe(d: Disposable) {
            "Core called for $label"
        }

        override fun onSuccess(t: T) {
            "Core answered $label with single result $t"
            resolveWith(t)
        }

    }

    /**
     * Forwards Events from a provider to the JavaScript bridge without any promise. Completion and
     * subscription are ignored. Each emitted or single Event is sent under its key's name.
     */
    private open class EventEmitterObserver(reactContext: ReactApplicationContext, private val errorEvent: Event? = null) :
        Observer<Event>, SingleObserver<Event>, CompletableObserver {

        private val emitter: MSREventBridgeModule = MSREventBridgeModule.getInstance(reactContext)

        override fun onComplete() {
        }

        override fun onSubscribe(d: Disposable) {
        }

        /**
         * A null payload is sent as null info, because of the safe call before toMap.
         */
        protected fun emitEvent(it: Event) = emitter.emitEvent(
                    it.key.key,
                    it.payload?.toMap()
                )

        override fun onNext(t: Event) {
            emitEvent(t)
        }

        override fun onSuccess(t: Event) {
            emitEvent(t)
        }

        /**
         * With no errorEvent, the throwable itself becomes the payload of a generic ERROR event.
         * Callers that pass an errorEvent, such as the route methods with ROUTE_ERROR, replace it
         * entirely.
         */
        override fun onError(e: Throwable) {
            emitEvent(errorEvent ?: Event(Event.Key.ERROR, e))
        }

    }

    /**
     * Emits every route event like its parent and also settles a promise. For a Single, the
     * promise resolves with the event payload. For an Observable, it resolves on completion with
     * the payload of the last event seen.
     */
    private class RouteEventPromiseObserver(reactContext: ReactApplicationContext, private val promise: Promise, errorEvent: Event) :
        EventEmitterObserver(reactContext, errorEvent) {

        /**
         * Holds the most recent event, so that onComplete can resolve with it. If onNext never
         * ran, onComplete passes a null payload to toMap.
         */
        private var lastEvent: Event? = null

        override fun onNext(t: Event) {
            lastEvent = t
            super.onNext(t)
        }

        override fun onSuccess(t: Event) {
            super.onSuccess(t)
            promise.resolve(t.payload.toMap())
        }

        override fun onComplete() {
            promise.resolve(lastEvent?.payload.toMap())
        }

        /**
         * Emits the configured error event through the parent first, then rejects the promise with
         * the original throwable.
         */
        override fun onError(e: Throwable) {
            super.onError(e)
            promise.reject(e)
        }

    }

    /**
     * Only ACTION_BATTERY_LOW is handled. The LOW_BATTERY event carries fixed values, level 10 and
     * saving true, not values read from the intent. It emits through the read-only context helper
     * because a receiver has no module instance.
     */
    class BatteryLevelReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, batteryStatus: Intent) {

            if (batteryStatus.action == Intent.ACTION_BATTERY_LOW) {
                WritableNativeMap().apply {
                    putInt("level", 10)
                    putBoolean("saving", true)
                }.let {
                    MSREventBridgeModule.emitEventContextReadonly(context, Event.Key.LOW_BATTERY.key, it)
                }

            }

        }
    }

    /**
     * Passed to GuideContentProvider so that events the provider emits outside a promise reach
     * JavaScript. A stream error becomes a generic ERROR event.
     */
    private val generalBroadcaster = EventEmitterObserver(reactContext)

    /**
     * Set by setVirtualBuilding and reset to 0 by every openGuide call. Passed to loadCategories
     * and loadQuickDestinations to narrow them to one virtual region.
     */
    private var regionID: Int = 0

    /**
     * Registered with the manager's cps in init. Its latestPosition, floor and latestBearing are
     * the first choice for userPosition and getUserPosition.
     */
    private val userPositionController = SavingPositionController()

    override fun getName() = "DratetroCore"

    /**
     * Read from the manager's current tag on each access, so it changes when another guide is
     * opened. It is null when no tag is current.
     */
    private val guideID: Long?
        get() = DratetroManager.getInstance().currentTag?.buildingID


    /**
     * Runs in order: position controller registration, battery receiver, then an asynchronous
     * login whose result may arrive after JavaScript has started calling methods.
     */
    init {

        DratetroManager.getInstance().cps.registerPositionController(userPositionController)

        IntentFilter(Intent.ACTION_BATTERY_LOW).apply {
            reactContext.registerReceiver(BatteryLevelReceiver(), this)
        }

        // Logs in once, when the module is created, with the configured API user and password. The
        // token from the LOGIN result is stored in DratetroManager. If the login fails, no token is
        // set, and loadGuideModules then rejects with APP_NOT_AUTHENTICATED.
        UnifiedBackendRequest.Builder()
            .add(UnifiedBackendRequest.LoginFunction(
                DratetroManager.getInstance().settingsProvider.configApiUser,
                DratetroManager.getInstance().settingsProvider.configApiPassword
            ))
            .call(reactContext, object : Callback<UnifiedBackendRequest.StrictResponse> {
                override fun onResponse(
                    call: Call<UnifiedBackendRequest.StrictResponse>,
                    response: Response<UnifiedBackendRequest.StrictResponse>
                ) {
                    // Login counts as failed if the HTTP call fails, if the body reports failure,
                    // or if the body has no LOGIN result or an empty one. Any of these returns
                    // without setting a token.
                    if (!response.isSuccessful || !(response.body()?.isSuccessful ?: false) || !(response.body()?.get(
                            UnifiedBackendRequest.Builder.Function.LOGIN)?.isNotEmpty() ?: false)) {
                        "Failed to login with backend! (${
                            if (response.message().isNotBlank())
                                response.message()
                            else
                                if (response.errorBody() != null)
                                    response.errorBody()!!.string()
                                else ""
                        })"
                        return
                    }

                    // The check above has ensured that the LOGIN list exists and is non-empty, so
                    // first() has an element to return.
                    val loginFunctionResult = response.body()
                        ?.get(UnifiedBackendRequest.Builder.Function.LOGIN)!!.first()

                    // The result is cast to LoginFunction.Result to read userToken. Later,
                    // loadGuideModules requires this token to be non-blank.
                    DratetroManager.getInstance()?.setUserToken(
                        (loginFunctionResult as UnifiedBackendRequest.LoginFunction.Result).userToken) ?: return
                }

                override fun onFailure(
                    call: Call<UnifiedBackendRequest.StrictResponse>,
                    t: Throwable
                ) {

                }
            })


    }

    /**
     * Uses the Errors entry's own code, message and exception, so JavaScript receives a stable
     * code for app-level failures.
     */
    private fun reject(promise: Promise, error: Errors) =
            promise.reject(error.code, error.message, error.exception)

    /**
     * Reports "active" as true whenever the current tag has any building id. isGuideLoaded also
     * requires the id to be positive, so an id of 0 counts as active here yet makes isGuideLoaded
     * wait.
     */
    private fun isGuideActiveResolver(promise: Promise) {
        WritableNativeMap().let {
            it.putBoolean("active", DratetroManager.getInstance().currentTag?.buildingID != null)
            promise.resolve(it)
        }
    }

    /**
     * Runs function with the current guide id when it is set and positive. Otherwise it registers
     * a bridge receiver that runs function once, on the next GUIDE_CHANGED event. A guide id of 0
     * or below counts as no guide loaded.
     */
    private fun isGuideLoaded(promise: Promise, function: (Long) -> Unit) {
        // The receiver unregisters itself before running function, so it fires once. Inside it,
        // guideID is the module property, read when the event arrives, not the local snapshot
        // below. The promise is not touched here, so if GUIDE_CHANGED never arrives the promise
        // stays pending.
        val receiver = object : MSREventBridgeEventReceiver {
            override fun onEvent(name: String?, info: ReadableMap?) {
                if (name != null && Event.Key[name] == Event.Key.GUIDE_CHANGED) {
                    MSREventBridgeModule.getInstance(reactContext).unregister(this)
                    function(guideID!!)
                }
            }

            // Events that expect a callback are ignored; only plain onEvent deliveries can release
            // the waiting call.
            override fun onEventCallback(
                name: String?,
                info: ReadableMap?,
                callback: MSREventBridgeReceiverCallback?
            ) {
            }
        }


        // Snapshot of the property, so the check and the call below see the same value even if the
        // current tag changes in between.
        val guideID = guideID

        // For example, an id of 42 runs function immediately with 42. An id of 0, a negative id,
        // or null registers the receiver and waits for GUIDE_CHANGED.
        if (guideID != null && guideID > 0)
            function(guideID)
        else
            MSREventBridgeModule.getInstance(reactContext).register(receiver)
    }

    //Database management

    /**
     * Method to delete a location / destination from the database
     * @param id destination id
     */
    @ReactMethod
    fun deleteLocation(
            id: Int,
            promise: Promise) {
        // Does not wait for a guide. The promise resolves with the provider's Boolean result.
        DestinationsListProvider(reactContext).deleteSavedDestinations(
                PromiseObserver<Boolean>("Delete destination", promise),
                id)
    }

    /**
     * Method to edit a location / destination from the database
     * @param nativeId destination integer id
     * @param name New name
     */
    @ReactMethod
    fun editLocation(
            nativeId: Int,
            name: String,
            promise: Promise) {
        // Waits for a guide to be loaded, but the guide id is not passed on; only the id and the
        // new name are.
        isGuideLoaded(promise) {
            DestinationsListProvider(reactContext).editSavedDestination(
                    PromiseObserver<Boolean>("Edit location", promise),
                    nativeId,
                    name)
        }
    }

    /**
     * Uses the guideID argument, not the loaded guide, and does not wait for one. The result is
     * the encoded campaign list produced by CampaignListObserver.
     */
    @ReactMethod
    fun getAllTimebasedCampaigns(
            guideID: Int,
            subscribed: Boolean,
            promise: Promise
            ) {
        Timber.d("Getting all time based campaigns for Guide %d", guideID)

        // subscribed true asks for subscribed campaigns only, while false passes null and leaves
        // the provider's default. Only TIME campaigns that have not expired are returned.
        CampaignProvider(reactContext).get(
            CampaignListObserver("All repeating campaigns", promise),
            guideID = guideID,
            subscribed = if (subscribed) true else null,
            active = true,
            types = arrayOf(Tables.Campaign.Realm.Type.TIME)
        )
    }

    /**
     * Method to receive a destination object by its external identifier
     */
    @ReactMethod
    fun getDestinationByExternalIdentifier(
            externalID: String,
            promise: Promise) {
        // Runs without waiting for a guide. userPosition is computed at call time and used for the
        // lookup.
        DestinationsListProvider(reactContext).loadDestinationByExtID(
                MappedPromiseObserver("Destination", promise),
                externalID,
                userPosition)
    }

    /**
     * Method to receive the current guide id, rejects if no guide is active
     */
    @ReactMethod
    fun getGuideId(promise: Promise?) {
        // The Long building id is narrowed with toInt for the map. When there is no current tag
        // the promise is rejected. Both calls are skipped if promise is null.
        val buildingID = DratetroManager.getInstance()?.currentTag?.buildingID
        if (buildingID != null) {
            promise?.resolve(WritableNativeMap().apply {
                putInt("guideId", buildingID.toInt())
            })
        } else {
            promise?.reject(NotImplementedError("TODO"))
        }
    }

    //Routing

    /**
     * Method to get deeplink url
     */
    @ReactMethod
    fun getInitialURL(promise: Promise) = reactContext.currentActivity?.intent?.dataString.let {
        // Reads the data string of the current activity's intent. Because let is used rather than
        // ?.let, the promise resolves null when there is no activity or no intent data.
        Timber.v("Retrieving deep link URL '%s'!", it)
        promise.resolve(it)
    }

    /**
     * Method to receive multiroute data
     */
    @ReactMethod
    fun getMultiRoute(
            triggerName: Int,
            promise: Promise) {
        // Runs once a guide is loaded. Route events are streamed to JavaScript, and a failure
        // emits ROUTE_ERROR with no payload before the promise is rejected.
        isGuideLoaded(promise) {
            RouteEngine(reactContext).multiRoute(
                    RouteEventPromiseObserver(reactContext, promise, Event(Event.Key.ROUTE_ERROR, null)),
                    triggerName,
                    guideID = it)
        }
    }

    /**
     * Method to get all news campaigns of a guide between two dates
     */
    @ReactMethod
    fun getNews(
            guideID: Int,
            startDate: String,
            endDate: String,
            promise: Promise
            ) {
        Timber.d("Getting all news for Guide %d between '%s' and '%s'", guideID, startDate, endDate)

        // Both dates are parsed with Instants.parse before the provider runs. Only NEWS campaigns
        // of the given guideID are requested, whatever guide is loaded.
        CampaignProvider(reactContext).get(
                CampaignListObserver("All news campaigns", promise),
                guideID = guideID,
                kinds = arrayOf(Campaign.Type.NEWS),
                startDate = Instants.parse(startDate),
                endDate = Instants.parse(endDate)
        )
    }

    /**
     * Method to return the route from the user position to a location
     */
    @ReactMethod
    fun getRoute2Location(
            latitude: Double,
            longitude: Double,
            floor: Int,
            promise: Promise) {
        isGuideLoaded(promise) {
            // userPosition is read inside the lambda. If the call had to wait for GUIDE_CHANGED,
            // the start is therefore the position at the time the event arrives, not at the time
            // of the call.
            RouteEngine(reactContext).route(
                    RouteEventPromiseObserver(reactContext, promise, Event(Event.Key.ROUTE_ERROR, null)),
                    userPosition,
                    Frontend.Location(latitude, longitude, floor),
                    it)
        }
    }

    /**
     * Method to return the route to a destination . This function requires location information to calculate the route.
     */
    @ReactMethod
    fun getRoute2Tag(
            destination: String,
            promise: Promise) {
        isGuideLoaded(promise) {
            // Waits for a loaded guide, but no guide id is passed to this overload; the
            // destination string alone identifies the target.
            RouteEngine(reactContext).route(
                    RouteEventPromiseObserver(reactContext, promise, Event(Event.Key.ROUTE_ERROR, null)),
                    userPosition,
                    destination)
        }
    }

    /**
     * Method to return the route between two tags
     */
    @ReactMethod
    fun getRouteBetweenTags(
            origin: String,
            destination: String,
            promise: Promise) {
        isGuideLoaded(promise) {
            // Both ends are tag strings, so the user's position is not used.
            RouteEngine(reactContext).route(
                    RouteEventPromiseObserver(reactContext, promise, Event(Event.Key.ROUTE_ERROR, null)),
                    origin,
                    destination)
        }
    }

    /**
     * Method returns the usable routing flavours for the given standard
     */
    @ReactMethod
    fun getRoutingFlavour(
            standardName: String,
            promise: Promise) {
        isGuideLoaded(promise) {
            // Computed synchronously. The flavour list is resolved as an array as soon as the
            // guide is known.
            promise.resolve(RouteEngine(reactContext).getRouteFlavours(it, standardName).toArray())
        }
    }

    /**
     * Method to return the current user position (latitude, longitude and floor)
     */
    @ReactMethod
    fun getUserPosition(promise: Promise) {
        // userPosition is evaluated again for the map below, and each evaluation goes through the
        // full fallback chain.
        Timber.v("Getting user position, which is %s", userPosition)

        promise.resolve(
            WritableNativeMap().apply {
                putMap("location", userPosition.toMap())
                // "rotation" is null when the controller has no bearing yet. Otherwise the bearing
                // is widened to Double.
                userPositionController.latestBearing?.let { putDouble("rotation", it.toDouble()) } ?: putNull("rotation")
            }
        )
    }

    @ReactMethod
    fun hasTimeCampaign(
            tagID: String,
            promise: Promise
    ) {

        Timber.d("Checking whether '%s' has any time based campaigns", tagID)

        // Resolves with the encoded list of active TIME campaigns for the tag, not with a boolean.
        // The caller has to check whether the list is empty.
        CampaignProvider(reactContext).get(
            CampaignListObserver("Repeating campaign ($tagID)", promise),
            tagID = tagID,
            active = true,
            types = arrayOf(Tables.Campaign.Realm.Type.TIME)
        )
    }


    /**
     * Will return gnss state
     */
    @ReactMethod
    fun isGnssEnabled(promise: Promise) {
        // Three conditions must all hold: the GPS provider is on, fine location permission is
        // granted, and the app's POSITIONING_GNSS preference is true.
        val lm = reactContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        val isGPSEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)

        val hasPermission = ContextCompat.checkSelfPermission(reactContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

        // The comparison with true turns an unset preference, null, into false.
        val positioningGNSS = Preferences.POSITIONING_GNSS.getBoolean(reactContext) == true

        WritableNativeMap().apply {
            putBoolean("gnss", isGPSEnabled && hasPermission && positioningGNSS)
        }.let {
            "GNSS settings: $it"

            promise.resolve(it)
        }
    }


    /**
     * Returns boolean whether a guide is active or not
     */
    @ReactMethod
    fun isGuideActive(promise: Promise) {
        // Delegates to isGuideActiveResolver, which answers at once and never waits for a guide.
        isGuideActiveResolver(promise)
    }

    //Guide Data

    /**
     * Load room categories for current tag position
     */
    @ReactMethod
    fun loadCategories(promise: Promise) {
        // regionID is passed as stored by setVirtualBuilding. It is 0 after any openGuide.
        isGuideLoaded(promise) {
            DestinationsListProvider(reactContext).loadCategories(
                    IterablePromiseObserver("Categories", promise),
                    guideID = it,
                    location = userPosition,
                    regionID = regionID)
        }
    }

    /**
     * Loads a single destination by tag
     */
    @ReactMethod
    fun loadDestination(
            tag: String,
            promise: Promise) {
        // Unlike most loaders, this does not wait for a loaded guide.
        DestinationsListProvider(reactContext).loadDestination(
                MappedPromiseObserver("Destination", promise),
                tag,
                userPosition)
    }

    /**
     * Return a list of floor indexes
     */
    @ReactMethod
    fun loadFloors(promise: Promise) {
        isGuideLoaded(promise) {
            // Resolves the floor list of the loaded guide as an array.
            FloorListProvider(reactContext).loadFloorList(IterablePromiseObserver("Floors", promise), it)
        }
    }

    /**
     * @returns All guide modules for the current loaded guide
     */
    @ReactMethod
    fun loadGuideModules(promise: Promise) {
        // The token is checked first. A missing or blank token rejects at once with
        // APP_NOT_AUTHENTICATED, without waiting for a guide. The token is read again when the
        // deferred call runs, so a token set later by the init login is picked up.
        DratetroManager.getInstance().userToken
                ?.takeIf { it.isNotBlank() }
            ?.apply {
                isGuideLoaded(promise) {
                    GuideContentProvider(reactContext, generalBroadcaster).loadGuideModules(
                            IterablePromiseObserver("Guide Modules", promise),
                        guideID = it.toInt(),
                        apiKey = DratetroManager.getInstance().settingsProvider.configApiKey,
                            token = DratetroManager.getInstance().userToken
                    )
                }
            } ?: reject(promise, Errors.APP_NOT_AUTHENTICATED)
    }

    /**
     * Get the list of guides / buildings
     */
    @ReactMethod
    fun loadGuidesList(
        offset: Int = 0,
        count: Int = 25,
        refreshCache: Boolean = false,
            promise: Promise) {
        // offset and count page through the guide list. refreshCache is forwarded as forceRefresh.
        // The list is ranked or filtered with the current userPosition.
        GuidesListProvider(reactContext).loadGuidesList(
                IterablePromiseObserver("Guides List", promise),
                offset,
                count,
                userPosition,
                forceRefresh = refreshCache)
    }

    /**
     * Returns a requested image object
     */
    @ReactMethod
    fun loadImage(type: String, params: ReadableMap, promise: Promise) {
        "Loading $type image for $params"
        // type is parsed with Gson into the image type enum, and the required params keys depend
        // on that type. An exception from parsing, from a missing key or from the non-null
        // assertions below becomes a NO_IMAGE rejection.
        try {
            Gson().fromJson<Tables.Images.Type>(type, Tables.Images.Type::class.java).apply {
                val param: Any? = when (this) {
                    Tables.Images.Type.GUIDE_SQUARE,
                    Tables.Images.Type.GUIDE_LANDSCAPE,
                    Tables.Images.Type.GUIDE_PORTRAIT -> params.getInt("guideID")
                    Tables.Images.Type.ROOM -> Frontend.RoomImageTypeWrapper(params.getString("dratetroId")!!, params.getBoolean("fallbackToDefaultImage"))
                    Tables.Images.Type.PANORAMA,
                    Tables.Images.Type.PANORAMA_THUMB -> params.getString("dratetroId")
                    Tables.Images.Type.CATEGORY -> params.getString("categoryHandle")
                    Tables.Images.Type.TAG -> Frontend.TagImageTypeWrapper(params.getString("dratetroId")!!, params.getBoolean("fallbackToCategory"))
                    Tables.Images.Type.MULTI_ROUTE -> params.getInt("routeId")
                    // Without an "extension" key, the name and extension are split from "image".
                    // For example, "logo.png" gives "logo" and "png", while "logo" gives "logo"
                    // and an empty extension, which takeUnless turns into null. With the key,
                    // "image" is used unchanged and the extension comes from the key.
                    Tables.Images.Type.QUICK_SEARCH -> Frontend.QuickSearchWrapper(
                            if (params.hasKey("extension")) params.getString("image")!! else params.getString("image")!!.substringBeforeLast('.'),
                            (if (params.hasKey("extension")) params.getString("extension") else params.getString("image")?.substringAfterLast('.', "")).takeUnless { it.isNullOrBlank() })
                    Tables.Images.Type.CAMPAIGN,
                    Tables.Images.Type.CAMPAIGN_PANORAMA -> Frontend.CampaignImageTypeWrapper(params.getInt("id"), params.getBoolean("panorama"))
                    else -> TODO("Loading $this (for $params) not implemented yet")
                }

                // Does not wait for a guide. With no current tag, the guide id passed is -1.
                ImageProvider(reactContext).loadImage(
                        MappedPromiseObserver("Image ($type)", promise),
                        this,
                        guideID?.toInt() ?: -1,
                        param!!)
            }
        }
        catch (e: Exception) {
            "Failed to load $type image for $params"
            reject(promise, Errors.NO_IMAGE)
        }
    }

    /**
     * Returns an absolute filepath to a local map file
     */
    @ReactMethod
    fun loadMapFilePath(floor: Int, promise: Promise) {
        isGuideLoaded(promise) {
            // Resolves the absolute path of the cached map file for the floor synchronously. The
            // file's existence is not checked here.
            CacheUtils.getMapFile(reactContext, it, floor).absolutePath.let { promise.resolve(it) }
        }
    }

    /**
     * Returns info about all available multiroutes for the current guide
     */
    @ReactMethod
    fun loadMultiRoutes(promise: Promise) {
        isGuideLoaded(promise) {
            // Resolves the multiroute list of the loaded guide as an array.
            MultiRouteProvider(reactContext).loadMultiRoutes(
                    IterablePromiseObserver("Multiroute", promise),
                    it)
        }
    }

    /**
     * Return points of interest
     */
    @ReactMethod
    fun loadPois(
            guideId: Int,
            promise: Promise) {
        isGuideLoaded(promise) {
            // Both the loaded guide id from isGuideLoaded and the guideId argument are passed to
            // the provider.
            PoiListProvider(reactContext).loadPoiList(IterablePromiseObserver("POIs", promise), it, guideId)
        }
    }

    /**
     * Method returns a single user preference
     */
    @ReactMethod
    fun loadPreference(
            key: String,
            promise: Promise) {
        // Resolves one preference, converted with toMap. The same path is used by writePreference
        // to report the value it stored.
        PreferenceProvider(reactContext).loadPreference(MappedPromiseObserver("Preference", promise), key)
    }

    /**
     * Loads the list of user preferences
     */
    @ReactMethod
    fun loadPreferences(promise: Promise) {
        // Runs without a loaded guide, because preferences are not guide data.
        PreferenceProvider(reactContext).loadPreferences(IterablePromiseObserver("Preferences", promise))
    }

    /**
     * Method returns a list of applicable quick search destinations for current user position
     */
    @ReactMethod
    fun loadQuickDestinations(
            tagID: String,
            promise: Promise) {
        isGuideLoaded(promise) {
            // A tag id is taken from TagType.getTagID when it can extract one. Otherwise the raw
            // string is passed as given. regionID narrows the result like loadCategories.
            DestinationsListProvider(reactContext).loadQuickDestinations(IterablePromiseObserver("Quickdestinations", promise),
                    TagType.getTagID(tagID) ?: tagID,
                    location = userPosition,
                    regionID = regionID)
        }
    }

    /**
     * Method return an array with quick search suggestions
     */
    @ReactMethod
    fun loadQuickSearch(promise: Promise) {
        isGuideLoaded(promise) {
            // SearchProvider is obtained through getInstance, unlike most providers here, which
            // are created anew on each call.
            SearchProvider.getInstance(reactContext).loadQuickSearch(IterablePromiseObserver("Quicksearch", promise), it)
        }
    }

    /**
     * Returns data for a single room
     */
    @ReactMethod
    fun loadRoomContent(
            tagID: String,
            promise: Promise) {
        isGuideLoaded(promise) {
            // Resolves a single room as a map, looked up by tag in the loaded guide.
            RoomProvider(reactContext).loadRoom(
                    MappedPromiseObserver("Room content", promise),
                    it,
                    tagID)
        }
    }

    /**
     * Return list of rooms on a floor
     */
    @ReactMethod
    fun loadRooms(
            floor: Int,
            promise: Promise) {
        isGuideLoaded(promise) {
            // Resolves the rooms of the given floor in the loaded guide as an array.
            RoomProvider(reactContext).loadRoomsList(IterablePromiseObserver("Roomr", promise), it, floor)
        }
    }

    /**
     * Method returns a list of saved destinations from database
     */
    @ReactMethod
    fun loadSavedDestinations(promise: Promise) {
        isGuideLoaded(promise) {
            // Saved destinations are listed for the loaded guide, with userPosition passed along.
            DestinationsListProvider(reactContext).loadSavedDestinations(IterablePromiseObserver("Saved destinations", promise), it, userPosition)
        }
    }

    /**
     * Return all virtual regions from the current active guide
     */
    @ReactMethod
    fun loadVirtualBuildings(promise: Promise) {
        isGuideLoaded(promise) {
            // The Long guide id is narrowed with toInt, as the provider requires.
            GuideContentProvider(reactContext, generalBroadcaster).loadVirtualRegions(IterablePromiseObserver("Virtual Buildings", promise), guideID = it.toInt())
        }
    }

    //Base

    /**
     * Will send a logMessage to native console
     */
    @ReactMethod
    fun logD(message: String, tag: String) = Timber.tag(tag).d(message)

    /**
     * Will send a logMessage to native console
     */
    @ReactMethod
    fun logE(message: String, tag: String) = Timber.tag(tag).e(message)

    /**
     * Will send a logMessage to native console
     */
    @ReactMethod
    fun logI(message: String, tag: String) = Timber.tag(tag).i(message)

    /**
     * Will send a logMessage to native console
     */
    @ReactMethod
    fun logV(message: String, tag: String) = Timber.tag(tag).v(message)

    /**
     * Will send a logMessage to native console
     */
    @ReactMethod
    fun logW(message: String, tag: String) = Timber.tag(tag).w(message)

    /**
     * Opens the guide for the given tag; delayed until an activity exists
     */
    @ReactMethod
    @InternalSerializationApi
    fun openGuide(tag: String?, promise: Promise) {

        // Startup timing markers follow; measureStart and measureStop have empty bodies, so these
        // calls have no effect.
        Timber.i("Opening Guide for Tag '%s'", tag)

        measureStop("App startup \u2192 CCM.openGuide")

        measureStart("CCM.openGuide")

        // Opening any guide clears the virtual region chosen before.
        regionID = 0

        // Without an activity, a lifecycle callback retries openGuide with the same tag and
        // promise once, when the next activity is created. The promise stays pending until then.
        if (reactContext.currentActivity == null) {
            Timber.e("Opening Guide too early, no activity, delaying call!")
            (reactContext.applicationContext as Application).apply {
                // Declared lateinit so that the callback's own lambda can refer to it and
                // unregister itself after the first activity creation.
                lateinit var retry: SimpleActivityLifecycleCallback
                retry = SimpleActivityLifecycleCallback({ _, _: Bundle? ->
                    unregisterActivityLifecycleCallbacks(retry)
                    openGuide(tag, promise)
                } )
                registerActivityLifecycleCallbacks(retry)
            }

            // Closes the timing marker here, so the retried call can open it again.
            measureStop("CCM.openGuide")

            return
        }

        // A null tag ends the call here. No provider is called and no event is emitted.
        if (tag == null) {
            Timber.e("Opening Guide with `null` Tag!")
            measureStop("CCM.openGuide")
            return
        }

        // On success, GUIDE_CHANGED is emitted with the guide and resolved. That event also
        // releases calls that isGuideLoaded registered while waiting. On failure, TAG_PROCESSED is
        // emitted with an Invalid tag and the promise is rejected.
        GuideContentProvider(reactContext, generalBroadcaster)
                .processTagID(reactContext.currentActivity!!,
                        EventPromiseObserver<Frontend.Guide>(reactContext, "Guide open", promise,
                                {
                                   measureStop("CCM.openGuide")
                                   Event(Event.Key.GUIDE_CHANGED, it)
                                },
                                {
                                    measureStop("CCM.openGuide")
                                    Event(Event.Key.TAG_PROCESSED, ConTag.Invalid(tag))
                                }),
                        tag)
    }

    /**
     * Process a Tag and returns its information
     */
    @ReactMethod
    @InternalSerializationApi
    fun processTag(url: String, promise: Promise?) {
        // processTagUri answers synchronously. TagProvider's callback can also emit TAG_PROCESSED
        // later for any non-null tag it delivers.
        Timber.d("Processing Tag '%s'", url)

        // Share parameters exist only while there is a current activity. Otherwise null is passed.
        TagProvider({ tagToSend ->
            if (tagToSend != null)
                MSREventBridgeModule.getInstance(reactContext).emitEvent(Event.Key.TAG_PROCESSED.key, tagToSend.toMap())
        }, currentActivity?.let { ShareProvider.CreationParameter(it) }).processTagUri(url).also {
            // Invalid tags are only emitted if the url contains 'uid'; share tags are never emitted
            if ((!it.types.contains(ConTag.Type.INVALID) || url.contains("uid")) && it !is ConTag.Share)
                MSREventBridgeModule.getInstance(reactContext).emitEvent(Event.Key.TAG_PROCESSED.key, it.toMap())

            // The promise always resolves with the tag map, whether or not an event was emitted
            // above.
            promise?.resolve(it.toMap())
        }
    }

    /**
     * Method to save a location / destination in the database
     */
    @ReactMethod
    fun saveDestination(
            tagID: String,
            promise: Promise) {
        isGuideLoaded(promise) {
            // Saves by tag, with the loaded guide id set on the destination. The promise resolves
            // with the provider's Boolean result.
            DestinationsListProvider(reactContext).saveDestination(
                    PromiseObserver<Boolean>("Save destination", promise),
                    Frontend.Destination(tagID, null, null, null, null, it))
        }
    }

    /**
     * Method to save a location / destination in the database
     */
    @ReactMethod
    fun saveLocation(
            location: ReadableMap,
            promise: Promise) {
        isGuideLoaded(promise) {
            // Saves a bare coordinate rather than a tag. latitude, longitude and floor must all be
            // present in the map, or its getters fail.
            DestinationsListProvider(reactContext).saveDestination(
                    PromiseObserver<Boolean>("Save location", promise),
                    Frontend.Destination(
                            "",
                            null,
                            null,
                            Frontend.Location(
                                    location.getDouble("latitude"),
                                    location.getDouble("longitude"),
                                    location.getInt("floor")),
                            null,
                            it))
        }
    }

    //Search

    /**
     * Query destination objects.
     */
    @ReactMethod
    fun search(
            term: String,
            promise: Promise) {
        isGuideLoaded(promise) {
            // With no limit, the provider's default applies. Compare searchWithLimit.
            SearchProvider.getInstance(reactContext).searchDestination(
                    IterablePromiseObserver("Search", promise),
                    guideID = it,
                    term = term,
                    location = userPosition)
        }
    }

    /**
     * Method return list of guides
     */
    @ReactMethod
    fun searchListOfBuildings(
            term: String,
            promise: Promise) {
        // Searches guides rather than destinations, so it does not wait for a loaded guide.
        SearchProvider.getInstance(reactContext)
                .searchGuides(
                        IterablePromiseObserver("Search Guides", promise),
                        term,
                        userPosition = userPosition)
    }

    /**
     * Query destination objects online in the specified guide by query string.
     */
    @ReactMethod
    fun searchOnline(term: String, promise: Promise) {
        isGuideLoaded(promise) {
            // If the online search completes without emitting, emptyList() ensures that JavaScript
            // still receives an empty array.
            SearchProvider.getInstance(reactContext).searchDestinationOnline(
                    IterablePromiseObserver("Search online", promise, emptyList()),
                    guideID = it.toInt(),
                    term = term,
                    location = userPosition)
        }
    }

    /**
     * Query destination objects with limit.
     */
    @ReactMethod
    fun searchWithLimit(
            term: String,
            maxDestination: Int,
            promise: Promise) {
        isGuideLoaded(promise) {
            // maxDestination is forwarded as the limit on the number of results.
            SearchProvider.getInstance(reactContext).searchDestination(
                    IterablePromiseObserver("Limited search", promise),
                    guideID = it,
                    term = term,
                    limit = maxDestination,
                    location = userPosition)
        }
    }

    @ReactMethod
    fun sendLog() {
        // Does nothing unless the application context implements AcraReporter.
        reactContext.applicationContext.apply {
            if (this is AcraReporter)
                reportToGitLab()
        }
    }

    @ReactMethod
    fun setRoutingFlavour(flavour: Int): DratetroCoreModule {
        // Stored in the manager, so the choice affects every later route computation, not only
        // routes requested through this module.
        DratetroManager.getInstance().setRoutingFlavour(flavour)

        return this
    }

    @ReactMethod
    @InternalSerializationApi
    fun setVirtualBuilding(regionID: Int = 0): DratetroCoreModule {
        // Kept until openGuide resets it to 0. Meanwhile it narrows loadCategories and
        // loadQuickDestinations.
        this.regionID = regionID

        return this
    }

    //Share

    /**
     * Method will open native share option
     */
    @ReactMethod
    @InternalSerializationApi
    fun shareDestination(
            destination: ReadableMap,
            promise: Promise) {
        // The share subject is the destination name. The link is formed by appending the
        // destination tag to a fixed base URL.
        val title = destination.getString("name")
        val uri = Uri.parse("http://cn.gt/" + destination.getString("tag"))

        Intent(Intent.ACTION_SEND, uri).apply {
            setTypeAndNormalize("text/plain")
            putExtra(Intent.EXTRA_SUBJECT, title)
            putExtra(Intent.EXTRA_TEXT, uri.toString())
            // FLAG_ACTIVITY_NEW_TASK is needed because the chooser is started from the React
            // application context, not from an Activity.
            Intent.createChooser(this, title).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                reactContext.startActivity(this)
            }
        }
        // Resolves once the chooser is started; what the user picks is not reported.
        promise.resolve(true)
    }

    /**
     * Resolves with the id of the created pin tag. On error it logs the location map and rejects
     * with the throwable.
     */
    private class ShareObserver(private val location: ReadableMap, private val promise: Promise) : SimpleObserver<Backend.Pintag>() {

        override fun onNext(t: Backend.Pintag) {
            promise.resolve(t.id)
        }

        override fun onError(e: Throwable) {
            Timber.e(e, "Failed to share location ${location}")

            promise.reject(e)
        }

    }

    @ReactMethod
    @InternalSerializationApi
    fun shareLocation(
            location: ReadableMap,
            promise: Promise) {
        // currentActivity is read inside the lambda, when the guide is known. Its assertion
        // therefore applies at that moment, not at call time.
        isGuideLoaded(promise) {
            ShareProvider.getInstance(ShareProvider.CreationParameter(
                    currentActivity!!))
                    .shareLocation(
                            guideId = it.toInt(),
                            location = Frontend.Location(location.getDouble("latitude"), location.getDouble("longitude"), location.getInt("floor")),
                            observer = ShareObserver(location, promise))
        }
    }

    //Lifecycle

    @ReactMethod
    fun start(isResumed: Boolean) {
        // The "Core started" event is emitted before the lifecycle controller starts. If the
        // manager has no controller, only the event is sent.
        MSREventBridgeModule.getInstance(reactContext).emitEvent("Core started", null)
        DratetroManager.getInstance().lifecycleController?.start(isResumed)
    }

    //Timebase Campaign Subscription

    @ExperimentalTime
    @ReactMethod
    fun subscribeToTimebasedCampaign(
            triggerID: Int,
            promise: Promise
            ) {
        // The promise resolves true right after subscribe is called, without waiting for its
        // effect.
        RepeatingCampaignEngine(reactContext).subscribe(triggerID)

        promise.resolve(true)
    }

    @ReactMethod
    fun unsubscribeFromTimebasedCampaign(
            triggerID: Int,
            promise: Promise
    ) {
        // Resolves true right after unsubscribe is called, like subscribeToTimebasedCampaign.
        RepeatingCampaignEngine(reactContext).unsubscribe(triggerID)

        promise.resolve(true)
    }

    /**
     * Method to write a user preference
     */
    @ReactMethod
    fun writePreference(key: String, value: ReadableMap, promise: Promise) {

        // Every type reads a boolean or string named "value" from the map. BOOLEAN stores it
        // directly. STRING stores the string, except STATISTICS_UUID, where true stores a new
        // random UUID and false stores null. INTEGER stores 1 for true and null for false.
        Preferences.get(reactContext, key)?.apply {

            when (type) {
                Preferences.Type.BOOLEAN -> setValue(reactContext, value.getBoolean("value"))
                Preferences.Type.STRING ->
                    setValue(reactContext, when (this) {
                                Preferences.STATISTICS_UUID -> if (value.getBoolean("value")) UUID.randomUUID().toString() else null
                                else -> value.getString("value")
                            })
                Preferences.Type.INTEGER -> setValue(reactContext, if (value.getBoolean("value")) 1 else null)
                else -> promise.reject(NotImplementedError("TODO"))
            }

        } ?: promise.reject(NotImplementedError("TODO"))

        // Reads the key back through loadPreference, so the promise resolves with the value now
        // stored.
        loadPreference(key, promise)
    }

    /**
     * Fallback chain, evaluated on every access: the controller's latest position, then the
     * manager's position unless it is exactly (0, 0), then the network location, then a fixed
     * coordinate. The floor comes from the controller, else from the manager's current floor.
     */
    private val userPosition get() =
        (userPositionController.latestPosition
                ?: DratetroManager.getInstance().position
                    .takeIf { it != LatLong(0.0, 0.0) }
                ?: com.dratetro.app.android.dratetro.core.Utils.getNetworkLocation(reactContext)
                ?: LatLong(49.488889, 8.469167)).let {
            Frontend.Location(it.latitude, it.longitude, userPositionController.floor
                ?: DratetroManager.getInstance().currentFloor)
        }

    /**
     * Empty body, like measureStop, so the calls in openGuide and from JavaScript record nothing.
     */
    @ReactMethod
    fun measureStart(marker: String, payload: String? = null) {
        // No-op
    }

    @ReactMethod
    fun measureStop(marker: String) {
        // No-op
    }
}
