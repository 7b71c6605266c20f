/*
 * Sends a location share for a job and later withdraws it through the networking API. share builds
 * a BaseModel holding a ShareLocation request from the current position and the stored settings;
 * on success the server's alias replaces the local one, and unshare needs that alias to send
 * UnshareLocation. Equality goes by alias alone, which lets ShareManager find a share again after
 * its alias has been filled in.
 */
package com.dratetro.contagtlivelocationsharing.sharing

import com.dratetro.contagtlivelocationsharing.factories.ShareProperties
import com.dratetro.contagtlivelocationsharing.model.BaseModel
import com.dratetro.contagtlivelocationsharing.model.LatLon
import com.dratetro.contagtlivelocationsharing.model.ShareLocation
import com.dratetro.contagtlivelocationsharing.model.UnshareLocation
import com.dratetro.contagtlivelocationsharing.model.responses.ResponseModel
import com.dratetro.contagtlivelocationsharing.model.responses.ShareLocationUnpacker
import com.dratetro.contagtlivelocationsharing.model.responses.UnshareLocationUnpacker
import com.dratetro.contagtlivelocationsharing.model.worker.Job
import com.dratetro.contagtlivelocationsharing.networking.API
import com.dratetro.contagtlivelocationsharing.networking.RequestCompleted
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.Serializable

/**
 * alias is volatile so the value written by the request callback is visible to later readers on
 * other threads; the other settings are fixed at construction and may each be null.
 */
@InternalSerializationApi
@Serializable
abstract class Share internal constructor(@Volatile var alias: String?, val validForMinutes: Int?, val buildingId: Int?, val floor: Int?, val forceRecreate: Boolean?) :
    Job {

    /**
     * Each run of the job sends a fresh share request with the position read at that moment.
     */
    override fun execute() {
        share();
    }

    /**
     * Subclasses can supply a different request envelope for share; unshare ignores this hook and
     * always builds BaseModel(true) itself.
     */
    open internal fun createBaseModel(): BaseModel {
        return BaseModel(true)
    }

    /**
     * Copies the five settings from ShareProperties in the primary constructor's order.
     */
    constructor(shareProperties: ShareProperties) : this(
        shareProperties.alias,
        shareProperties.validForMinutes,
        shareProperties.buildingId,
        shareProperties.floor,
        shareProperties.forceRecreate
    )

    /**
     * Read on every share call, so a subclass can report a position that changes between runs.
     */
    abstract val position: LatLon

    /**
     * Only alias is compared: shares with different settings but the same alias are equal, and two
     * shares both still without an alias (null) are equal too, so a set keeps just one of them;
     * ShareManager.endSharing removes by this equality.
     */
    override fun equals(other: Any?): Boolean {

        if (other is Share) {
            return other.alias == this.alias
        }

        return false
    }

    /**
     * The alias can change once the share request completes, so the hash does not depend on it.
     * A constant hash always matches equals.
     */
    override fun hashCode(): Int {
        return 0
    }



    /**
     * Sends the current alias, which is null unless one was given or a previous request succeeded;
     * alias changes only when the callback runs, not when this method returns.
     */
    internal fun share() {

        val baseModel = createBaseModel()
        baseModel.addApiMethod(
            ShareLocation(
                position.lat,
                position.lon,
                alias,
                validForMinutes,
                buildingId,
                floor,
                forceRecreate
            )
        )
        val api = API<ShareLocationUnpacker>()

        api.request(baseModel, ShareLocationUnpacker::class, object :
            RequestCompleted<ShareLocationUnpacker>() {
            override fun onRequestFailed(
                parsedResponse: ResponseModel?,
                responseCode: Int,
                responseMessage: String
            ) {
                // Failures that come with code 0 are not logged.
                if (responseCode != 0) {
                    println("Failed with Code: $responseCode and Message: $responseMessage")
                }
            }

            override fun onRequestCompleted(response: ShareLocationUnpacker) {
                // Receive the Alias from the Response Model, so that it can be used in #unshare later on
                alias = response.response.shareLocation[0].alias
            }
        })
    }


    @InternalSerializationApi
    internal fun unshare() {
        // Without an alias no request is sent; only a message is printed.
        if (alias != null) {
            val baseModel = BaseModel(true)
            // The unshare request carries nothing but the alias.
            baseModel.addApiMethod(UnshareLocation(alias!!))
            val api = API<UnshareLocationUnpacker>()
            api.request(baseModel, UnshareLocationUnpacker::class, object :
                RequestCompleted<UnshareLocationUnpacker>() {
                override fun onRequestFailed(
                    parsedResponse: ResponseModel?,
                    responseCode: Int,
                    responseMessage: String
                ) {
                    // As in share, failures with code 0 stay silent.
                    if (responseCode != 0) {
                        println("Failed with Code: $responseCode and Message: $responseMessage")
                    }
                }

                override fun onRequestCompleted(response: UnshareLocationUnpacker) {

                    response.success

                }
            })
        } else {
            println("Cannot unshare, No Alias defined")
        }
    }


}
