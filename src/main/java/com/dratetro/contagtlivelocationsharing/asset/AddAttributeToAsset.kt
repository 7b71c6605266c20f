/*
 * Adds a named attribute with a value to the asset with the given alias by sending one request,
 * and reports back through two abstract callbacks that a subclass supplies. execute(), the Job
 * entry point, calls create(). create() builds a base model from createBaseModel(), attaches the
 * request and passes it to API together with a completion handler. A failure reaches onError with
 * the response message, and a success reaches onAttributeAdded with the first boolean of the
 * response.
 */
package com.dratetro.contagtlivelocationsharing.asset

import com.dratetro.contagtlivelocationsharing.model.BaseModel
import com.dratetro.contagtlivelocationsharing.model.asset.requests.AddAttributeToAsset as AddAttributeToAssetRequest
import com.dratetro.contagtlivelocationsharing.model.asset.responses.AddAttributeToAssetUnpacker
import com.dratetro.contagtlivelocationsharing.model.responses.ResponseModel
import com.dratetro.contagtlivelocationsharing.model.worker.Job
import com.dratetro.contagtlivelocationsharing.networking.API
import com.dratetro.contagtlivelocationsharing.networking.RequestCompleted

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.Serializable

@Serializable
@InternalSerializationApi
abstract class AddAttributeToAsset(val assetAlias: String,
                                   val attributeName: String,
                                   val attributeValue: String): Job
{
    abstract fun onError(msg: String)
    abstract fun onAttributeAdded(added: Boolean)

    fun create()
    {
        val model = createBaseModel()
        model.addApiMethod(AddAttributeToAssetRequest(assetAlias, attributeName, attributeValue))

        val api = API<AddAttributeToAssetUnpacker>()
        api.request(model, AddAttributeToAssetUnpacker::class, object : RequestCompleted<AddAttributeToAssetUnpacker>()
        {
            override fun onRequestFailed(
                parsedResponse: ResponseModel?,
                responseCode: Int,
                responseMessage: String
            )
            {
                // A code of 0 is not printed, but onError is still called for every failure,
                // whatever the code.
                if (responseCode != 0)
                {
                    println("Failed with Code: $responseCode and Message: $responseMessage")
                }

                onError(responseMessage)
            }

            override fun onRequestCompleted(response: AddAttributeToAssetUnpacker)
            {
                // If the response, its list or the first entry is null, let is skipped and neither
                // callback fires, so the caller hears nothing. An empty list instead makes get(0)
                // throw IndexOutOfBoundsException.
                response.response?.AddAttributeToAsset?.get(0)?.let {
                    onAttributeAdded(it)
                }
            }
        })
    }

    override fun execute()
    {
        create()
    }

    // It is open and internal so that a subclass in this module can supply a different base model;
    // by default the model is built with true.
    internal open fun createBaseModel(): BaseModel
    {
        return BaseModel(true)
    }
}
