/*
 * Sends one asset search to the server and hands the outcome to a subclass. execute, required by
 * Job, calls create, which takes a model from createBaseModel, attaches a search request carrying
 * searchKey, latLon and radius, and asks API to parse the reply as FindAssetUnpacker. The
 * anonymous RequestCompleted then sends failures to onError and successes to onAssetFound.
 */
package com.dratetro.contagtlivelocationsharing.asset

import com.dratetro.contagtlivelocationsharing.model.BaseModel
import com.dratetro.contagtlivelocationsharing.model.LatLon
import com.dratetro.contagtlivelocationsharing.model.asset.responses.Asset
import com.dratetro.contagtlivelocationsharing.model.asset.responses.FindAssetUnpacker
import com.dratetro.contagtlivelocationsharing.model.responses.ResponseModel
import com.dratetro.contagtlivelocationsharing.model.worker.Job
import com.dratetro.contagtlivelocationsharing.networking.API
import com.dratetro.contagtlivelocationsharing.networking.RequestCompleted

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.Serializable

@InternalSerializationApi
@Serializable
abstract class FindAsset(val searchKey: String, val latLon: LatLon, val radius: Int) : Job {

    fun create() {
        val model = createBaseModel()
        model.addApiMethod(com.dratetro.contagtlivelocationsharing.model.asset.requests.FindAsset(searchKey, latLon, radius))
        API<FindAssetUnpacker>().request(model, FindAssetUnpacker::class, object : RequestCompleted<FindAssetUnpacker>() {
            override fun onRequestFailed(parsedResponse: ResponseModel?, responseCode: Int, responseMessage: String) {
                // A zero code skips the printout, but onError below still runs, so every failure
                // reaches the subclass.
                if (responseCode != 0) {
                    println("Failed with Code: $responseCode and Message: $responseMessage")
                }
                onError(responseMessage)
            }

            override fun onRequestCompleted(response: FindAssetUnpacker) {
                // Only the first entry of the FindAsset list is passed on; if the response or that
                // list is null, onAssetFound receives null instead.
                onAssetFound(response.response?.FindAsset?.get(0))
            }
        })
    }

    /**
     * Open and internal so code in this module can supply a different model without changing
     * create.
     */
    internal open fun createBaseModel(): BaseModel {
        return BaseModel(true)
    }

    override fun execute() {
        create()
    }

    abstract fun onAssetFound(assets: Array<Asset>?)

    abstract fun onError(msg: String)

}
