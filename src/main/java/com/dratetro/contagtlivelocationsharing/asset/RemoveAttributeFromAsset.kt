/*
 * Asks the server to remove one named attribute from an asset and reports the result to a
 * subclass. execute, required by Job, calls create, which takes a model from createBaseModel, adds
 * a removal request with assetAlias and attributeName, and has API parse the reply as
 * RemoveAttributeFromAssetUnpacker. Failures reach onError; a successful reply reaches
 * onAttributeRemoved only when it contains a value.
 */
package com.dratetro.contagtlivelocationsharing.asset

import com.dratetro.contagtlivelocationsharing.model.BaseModel
import com.dratetro.contagtlivelocationsharing.model.asset.responses.RemoveAttributeFromAssetUnpacker
import com.dratetro.contagtlivelocationsharing.model.responses.ResponseModel
import com.dratetro.contagtlivelocationsharing.model.worker.Job
import com.dratetro.contagtlivelocationsharing.networking.API
import com.dratetro.contagtlivelocationsharing.networking.RequestCompleted

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.Serializable

@InternalSerializationApi
@Serializable
abstract class RemoveAttributeFromAsset(val assetAlias: String, val attributeName: String) : Job {

    fun create() {
        val model = createBaseModel()
        model.addApiMethod(com.dratetro.contagtlivelocationsharing.model.asset.requests.RemoveAttributeFromAsset(assetAlias, attributeName))
        API<RemoveAttributeFromAssetUnpacker>().request(model, RemoveAttributeFromAssetUnpacker::class, object : RequestCompleted<RemoveAttributeFromAssetUnpacker>() {
            override fun onRequestFailed(parsedResponse: ResponseModel?, responseCode: Int, responseMessage: String) {
                // A zero code is not printed, yet onError below is still called with the message.
                if (responseCode != 0) {
                    println("Failed with Code: $responseCode and Message: $responseMessage")
                }
                onError(responseMessage)
            }
            override fun onRequestCompleted(response: RemoveAttributeFromAssetUnpacker) {
                // Because of let, onAttributeRemoved runs only when a first value exists; a null
                // response or null list ends the request with neither callback called.
                response.response?.RemoveAttributeFromAsset?.get(0)?.let { onAttributeRemoved(it) }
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
     * Gets the first Boolean of the reply unchanged, so a false result arrives here rather than at
     * onError.
     */
    abstract fun onAttributeRemoved(removed: Boolean)

    abstract fun onError(msg: String)

}
