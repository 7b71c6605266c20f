/*
 * Asks the server to share one asset, named by assetAlias, with username and reports the outcome
 * to a subclass. execute, required by Job, calls create, which takes a model from createBaseModel,
 * adds the share request, and has API parse the reply as ShareAssetUnpacker. Failures reach
 * onError; a successful reply reaches onAssetShared only when it carries a value.
 */
package com.dratetro.contagtlivelocationsharing.asset

import com.dratetro.contagtlivelocationsharing.model.BaseModel
import com.dratetro.contagtlivelocationsharing.model.asset.responses.ShareAssetUnpacker
import com.dratetro.contagtlivelocationsharing.model.responses.ResponseModel
import com.dratetro.contagtlivelocationsharing.model.worker.Job
import com.dratetro.contagtlivelocationsharing.networking.API
import com.dratetro.contagtlivelocationsharing.networking.RequestCompleted

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.Serializable

@InternalSerializationApi
@Serializable
abstract class ShareAsset(val assetAlias: String, val username: String) : Job {

    fun create() {
        val model = createBaseModel()
        model.addApiMethod(com.dratetro.contagtlivelocationsharing.model.asset.requests.ShareAsset(assetAlias, username))
        API<ShareAssetUnpacker>().request(model, ShareAssetUnpacker::class, object : RequestCompleted<ShareAssetUnpacker>() {
            override fun onRequestFailed(parsedResponse: ResponseModel?, responseCode: Int, responseMessage: String) {
                // Printing is limited to nonzero codes; onError runs either way.
                if (responseCode != 0) {
                    println("Failed with Code: $responseCode and Message: $responseMessage")
                }
                onError(responseMessage)
            }
            override fun onRequestCompleted(response: ShareAssetUnpacker) {
                // With let, a null response or null list calls neither onAssetShared nor onError.
                response.response?.ShareAsset?.get(0)?.let { onAssetShared(it) }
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
     * Receives the first Boolean of the reply as is, so false lands here, not in onError.
     */
    abstract fun onAssetShared(shared: Boolean)

    abstract fun onError(msg: String)

}
