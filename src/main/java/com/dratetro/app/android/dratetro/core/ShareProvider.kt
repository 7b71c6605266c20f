package com.dratetro.app.android.dratetro.core

import android.app.Activity
import android.content.Context

import com.dratetro.app.android.dratetro.base.data.Backend
import com.dratetro.app.android.dratetro.base.data.Frontend
import com.dratetro.app.android.dratetro.base.persistence.database.Constants
import com.dratetro.app.android.dratetro.core.account.AccountManager
import com.dratetro.contagtlivelocationsharing.LocationSharing
import com.dratetro.contagtlivelocationsharing.config.ClientConfiguration
import com.dratetro.contagtlivelocationsharing.factories.ShareProperties
import com.dratetro.contagtlivelocationsharing.model.BaseModel
import com.dratetro.contagtlivelocationsharing.model.LatLon
import com.dratetro.contagtlivelocationsharing.model.ShareLocation
import com.dratetro.contagtlivelocationsharing.model.responses.RequestSharedLocationResponse
import com.dratetro.contagtlivelocationsharing.model.responses.ResponseModel
import com.dratetro.contagtlivelocationsharing.model.responses.ShareLocationUnpacker
import com.dratetro.contagtlivelocationsharing.networking.API
import com.dratetro.contagtlivelocationsharing.networking.RequestCompleted
import com.dratetro.contagtlivelocationsharing.persistence.Persistence
import com.dratetro.contagtlivelocationsharing.sharing.Share
import com.dratetro.contagtlivelocationsharing.subscription.Subscription
import com.dratetro.contagtlivelocationsharing.worker.WorkerLauncher

import io.reactivex.Observer
import io.reactivex.SingleObserver
import io.reactivex.disposables.Disposables

import kotlinx.serialization.InternalSerializationApi

import org.threeten.bp.Instant

import java.io.IOException
import java.net.URI

/**
 * The app's way into live location sharing (`com.dratetro.contagtlivelocationsharing`): shares a
 * location and resolves shared locations by their share key. One per process; it builds the
 * library's [LocationSharing] and starts its workers. Requests go to the backend's unified.php
 * with the API key, the API user token (given in a [CreationParameter], else the manager's last
 * one) and the account's shared secret and user token ([AccountManager]). All observers are
 * called on the library's background thread.
 */
@InternalSerializationApi
class ShareProvider private constructor(activity: Activity) {

    /**
     * @property context The activity whose preferences keep the library's jobs.
     * @property token The API user token from a Login; null to use the manager's current one.
     */
    data class CreationParameter(val context: Activity, val token: String? = null)

    companion object {
        private var instance: ShareProvider? = null

        /**
         * The provider built by the first call. A parameter's token is used by every later
         * request, and its activity keeps the library's jobs from then on, so a finished one is
         * not held.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(parameter: CreationParameter): ShareProvider {
            val provider = instance ?: ShareProvider(parameter.context).also { instance = it }
            parameter.token?.let { provider.token = it }
            provider.persistence.setContext(parameter.context)
            return provider
        }
    }

    private val context: Context = activity.applicationContext

    private val persistence: Persistence = Persistence().setContext(activity)

    private var token: String? = null

    private val locationSharing: LocationSharing =
        LocationSharing(configuration(), WorkerLauncher(context), persistence)

    init {
        locationSharing.onCreate()
    }

    /**
     * The library's client configuration from the current settings and credentials.
     */
    private fun configuration(): ClientConfiguration {
        val manager = DratetroManager.getInstance()!!
        val account = AccountManager.getInstance(context)
        return ClientConfiguration(
            apiUri = URI(manager.settingsProvider.configApiUri).resolve("unified.php").toString(),
            apiKey = manager.settingsProvider.configApiKey,
            apiVersion = Constants.API.VERSION,
            apiUserToken = token ?: manager.userToken ?: "",
            sharedSecret = account.sharedSecret ?: "",
            userToken = account.usertoken ?: ""
        )
    }

    /**
     * Requests take the client configuration when they are built, so it is renewed before each.
     */
    private fun configure() {
        LocationSharing.client = configuration()
    }

    /**
     * A share of a fixed position, resent by the library's workers while it runs.
     */
    private class PositionShare(alias: String, guideId: Int, floor: Int, override val position: LatLon) :
        Share(ShareProperties(alias, null, guideId, floor, null))

    /**
     * Shares [location] in guide [guideId]: the server's answer gives the share key, handed on as
     * a [Backend.Pintag]; from then on the share is kept up by the library under the alias the
     * server gave.
     */
    fun shareLocation(guideId: Int, location: Frontend.Location, observer: Observer<Backend.Pintag>) {
        configure()
        observer.onSubscribe(Disposables.empty())
        val model = BaseModel(true)
        model.addApiMethod(ShareLocation(location.latitude, location.longitude, null, null, guideId, location.floor, null))
        API<ShareLocationUnpacker>().request(model, ShareLocationUnpacker::class, object : RequestCompleted<ShareLocationUnpacker>() {
            override fun onRequestCompleted(response: ShareLocationUnpacker) {
                val shared = response.response.shareLocation[0]
                locationSharing.beginSharing(PositionShare(shared.alias, guideId, location.floor, LatLon(location.latitude, location.longitude)))
                observer.onNext(Backend.Pintag(shared.pintag, guideId, location, Instant.now()))
                observer.onComplete()
            }

            override fun onRequestFailed(parsedResponse: ResponseModel?, responseCode: Int, responseMessage: String) {
                observer.onError(IOException("Sharing the location failed ($responseCode): $responseMessage"))
            }
        })
    }

    /**
     * Asks once for the location shared under [key]; an ended share or a failure is an error.
     */
    fun resolveSharedLocationOnce(observer: SingleObserver<RequestSharedLocationResponse>, key: String) {
        configure()
        observer.onSubscribe(Disposables.empty())
        object : Subscription(key) {
            override fun onNewLocationAcquired(sharedLocation: RequestSharedLocationResponse) {
                observer.onSuccess(sharedLocation)
            }

            override fun onLocationSharingDidEnd(alias: String) {
                observer.onError(IllegalStateException("The location shared as $alias is no longer shared"))
            }

            override fun onLocationResolutionDidFail(errorCode: Int, msg: String) {
                observer.onError(IOException("Resolving the shared location $key failed ($errorCode): $msg"))
            }
        }.update()
    }
}
