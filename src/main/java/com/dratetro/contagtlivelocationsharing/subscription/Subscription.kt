package com.dratetro.contagtlivelocationsharing.subscription

import com.dratetro.contagtlivelocationsharing.factories.SubscriptionProperties
import com.dratetro.contagtlivelocationsharing.model.BaseModel
import com.dratetro.contagtlivelocationsharing.model.RequestSharedLocation
import com.dratetro.contagtlivelocationsharing.model.responses.RequestSharedLocationResponse
import com.dratetro.contagtlivelocationsharing.model.responses.RequestSharedLocationUnpacker
import com.dratetro.contagtlivelocationsharing.model.responses.ResponseModel
import com.dratetro.contagtlivelocationsharing.model.worker.Job
import com.dratetro.contagtlivelocationsharing.networking.API
import com.dratetro.contagtlivelocationsharing.networking.RequestCompleted
import com.dratetro.contagtlivelocationsharing.sharing.Share

import kotlinx.serialization.Contextual
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.Serializable

/**
 * Base class for subscriptions to a shared location.
 * @property alias The identifier used to request the shared location from the API.
 */
@InternalSerializationApi
@Serializable
abstract class Subscription constructor(val alias: String): Job {

    /**
     * Only the alias is taken from the properties.
     */
    constructor(subscriptionProperties: SubscriptionProperties) : this(subscriptionProperties.alias)

    /**
     * The `SubscriptionManager` that this subscription is subscribed to. A reference to the manager
     * is required to let the manager know to remove a subscription.
     */
    @Contextual
    var subscriptionManager: SubscriptionManager? = null

    /**
     * The epoch timestamp of the last known location update.
     */
    private var lastUpdate: Long? = null

    /**
     * Every request built by this class is marked as strict.
     */
    internal fun createBaseModel(): BaseModel {
        return BaseModel(strict = true)
    }

    override fun equals(other: Any?): Boolean {
        return when (other) {
            is Subscription -> alias == other.alias
            else -> false
        }
    }

    /**
     * The method called by the workers to perform a periodic check for location updates.
     */
    override fun execute() {
        update()
    }

    /**
     * Equal aliases give equal hashes, e.g. "abc" and "abc" both hash to 3. Different aliases of
     * the same length collide.
     */
    override fun hashCode(): Int {
        return alias.length
    }

    /**
     * Unsubscribes from the Share with the subscription manager.
     */
    fun unsubscribe() {
        subscriptionManager?.remove(this)
    }

    /**
     * Request a location update for a single share.
     */
    internal fun update() {
        val baseModel = createBaseModel()
        // Inside the object expression below, `this` is the callback object, so the subscription
        // is captured here for unsubscribe().
        val self = this
        baseModel.addApiMethod(RequestSharedLocation(alias = alias))
        API<RequestSharedLocationUnpacker>().request(baseModel, RequestSharedLocationUnpacker::class, object : RequestCompleted<RequestSharedLocationUnpacker>() {
            override fun onRequestCompleted(response: RequestSharedLocationUnpacker) {
                when {
                    // A null response or a null or empty list is read as the share having ended.
                    // Only the first entry is reported.
                    response.response?.RequestSharedLocation.isNullOrEmpty() == false -> onNewLocationAcquired(response.response!!.RequestSharedLocation[0])
                    else -> {
                        // Subclasses are told before the subscription leaves the manager and the
                        // job set.
                        onLocationSharingDidEnd(alias)
                        self.unsubscribe()
                    }
                }
            }

            override fun onRequestFailed(parsedResponse: ResponseModel?, responseCode: Int, responseMessage: String) {
                // A response code of 0 ends the subscription; other failures are only logged.
                if (responseCode == 0) {
                    self.unsubscribe()
                } else {
                    println("Failed with Code: $responseCode and Message: $responseMessage")
                }
                // Runs for every failure code, after any unsubscribe, so subclasses see the code
                // that ended the subscription.
                onLocationResolutionDidFail(responseCode, responseMessage)
            }
        })
    }

    // callbacks implemented by subclasses
    abstract fun onLocationResolutionDidFail(errorCode: Int, msg: String)
    abstract fun onLocationSharingDidEnd(alias: String)
    abstract fun onNewLocationAcquired(sharedLocation: RequestSharedLocationResponse)
}
