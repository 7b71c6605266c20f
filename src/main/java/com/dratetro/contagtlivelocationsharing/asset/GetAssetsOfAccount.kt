/*
 * Sends a single GetAssetsOfAccount request and reports the returned asset array to a subclass.
 * execute, required by Job, calls create, which takes a model from createBaseModel, adds a request
 * built with one null argument, and asks API to parse the reply as GetAssetsOfAccountUnpacker.
 * Failures go to onError and successes to onAccountRetrieved, so a subclass only has to implement
 * those two methods.
 */
package com.dratetro.contagtlivelocationsharing.asset

import com.dratetro.contagtlivelocationsharing.model.BaseModel
import com.dratetro.contagtlivelocationsharing.model.asset.responses.Asset
import com.dratetro.contagtlivelocationsharing.model.asset.responses.GetAssetsOfAccountUnpacker
import com.dratetro.contagtlivelocationsharing.model.responses.ResponseModel
import com.dratetro.contagtlivelocationsharing.model.worker.Job
import com.dratetro.contagtlivelocationsharing.networking.API
import com.dratetro.contagtlivelocationsharing.networking.RequestCompleted

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.Serializable

@InternalSerializationApi
@Serializable
abstract class GetAssetsOfAccount : Job {

    fun create() {
        val model = createBaseModel()
        model.addApiMethod(com.dratetro.contagtlivelocationsharing.model.asset.requests.GetAssetsOfAccount(null))
        API<GetAssetsOfAccountUnpacker>().request(model, GetAssetsOfAccountUnpacker::class, object : RequestCompleted<GetAssetsOfAccountUnpacker>() {
            override fun onRequestFailed(parsedResponse: ResponseModel?, responseCode: Int, responseMessage: String) {
                // The message is printed only for a nonzero code, while onError runs in both
                // cases.
                if (responseCode != 0) {
                    println("Failed with Code: $responseCode and Message: $responseMessage")
                }
                onError(responseMessage)
            }

            override fun onRequestCompleted(response: GetAssetsOfAccountUnpacker) {
                // The first entry of the list is used; a null response or null list turns into a
                // null argument rather than an error.
                onAccountRetrieved(response.response?.GetAssetsOfAccount?.get(0))
            }
        })
    }

    internal open fun createBaseModel(): BaseModel {
        return BaseModel(true)
    }

    override fun execute() {
        create()
    }

    /**
     * Must handle null, since a reply without the expected list still arrives here and not at
     * onError.
     */
    abstract fun onAccountRetrieved(assets: Array<Asset>?)

    abstract fun onError(msg: String)

}
