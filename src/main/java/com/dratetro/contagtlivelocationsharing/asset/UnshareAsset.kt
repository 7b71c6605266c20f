package com.dratetro.contagtlivelocationsharing.asset

import com.dratetro.contagtlivelocationsharing.model.BaseModel
import com.dratetro.contagtlivelocationsharing.model.asset.requests.UnshareAsset as UnshareAssetRequest
import com.dratetro.contagtlivelocationsharing.model.asset.responses.UnshareAssetUnpacker
import com.dratetro.contagtlivelocationsharing.model.responses.ResponseModel
import com.dratetro.contagtlivelocationsharing.model.worker.Job
import com.dratetro.contagtlivelocationsharing.networking.API
import com.dratetro.contagtlivelocationsharing.networking.RequestCompleted
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.Serializable

@InternalSerializationApi
@Serializable
abstract class UnshareAsset(
    val assetAlias: String,
    val username: String
): Job {
    /**
     * Unshare Asset Request API. In this, first the Base Model is build and then the assetAlias and the
     * username are added as an ApiMethod. The request is then send using the API and afterwards
     * the response is parsed using the UnshareAssetUnpacker. If the request succeeds, the first
     * result is extracted from the response and passed to the callback. If the request fails, the
     * error callback is executed with the response message.
     */
    fun create() {
        val baseModel = createBaseModel()
        // The request must be added to the base model before it is sent, because API().request
        // sends the model as it is at that point.
        baseModel.addApiMethod(UnshareAssetRequest(assetAlias, username))
        API<UnshareAssetUnpacker>().request(baseModel, UnshareAssetUnpacker::class, object : RequestCompleted<UnshareAssetUnpacker>() {
            override fun onRequestFailed(
                parsedResponse: ResponseModel?,
                responseCode: Int,
                responseMessage: String
            ) {
                // A zero code is not logged, but onError still runs for every failed request.
                if (responseCode != 0) {
                    println("Failed with Code: ${responseCode} and Message: ${responseMessage}")
                }
                onError(responseMessage)
            }

            override fun onRequestCompleted(response: UnshareAssetUnpacker) {
                // Only the first entry of unshareAsset is passed on. If the response or the list
                // is null, neither onAssetUnshared nor onError runs.
                response.response?.UnshareAsset?.get(0)?.let { shared ->
                    onAssetUnshared(shared)
                }
            }
        })
    }

    /**
     * Callback to inform the user about the result of unsharing the asset.
     * @param shared: Boolean - The result reported by the server.
     */
    abstract fun onAssetUnshared(shared: Boolean)

    /**
     * Callback to inform the user about errors and their messages.
     * @param msg: String - The error message.
     */
    abstract fun onError(msg: String)

    /**
     * Creates an empty strict base model.
     * @return BaseModel - The empty base model.
     */
    internal open fun createBaseModel(): BaseModel {
        // A strict base model, as the other jobs use. Subclasses may override this to supply a
        // different base model.
        return BaseModel(strict = true)
    }

    /**
     * Running this job sends the unshare request.
     */
    override fun execute() {
        this.create()
    }
}
