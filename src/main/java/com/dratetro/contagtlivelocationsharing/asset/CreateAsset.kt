/*
 * Creates an asset from an alias and a name with one request, in the same flow as the other asset
 * jobs: execute() calls create(), which sends the request through API and reports through onError
 * or onAssetCreated. assetAlias is a var because the reply overwrites it.
 */
package com.dratetro.contagtlivelocationsharing.asset

import com.dratetro.contagtlivelocationsharing.model.BaseModel
import com.dratetro.contagtlivelocationsharing.model.asset.requests.CreateAsset as CreateAssetRequest
import com.dratetro.contagtlivelocationsharing.model.asset.responses.CreateAssetUnpacker
import com.dratetro.contagtlivelocationsharing.model.responses.ResponseModel
import com.dratetro.contagtlivelocationsharing.model.worker.Job
import com.dratetro.contagtlivelocationsharing.networking.API
import com.dratetro.contagtlivelocationsharing.networking.RequestCompleted

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.Serializable

@InternalSerializationApi
@Serializable
abstract class CreateAsset(var assetAlias: String, val assetName: String): Job
{
    abstract fun onError(msg: String)
    abstract fun onAssetCreated(asset: String)

    fun create()
    {
        val model = createBaseModel()
        model.addApiMethod(CreateAssetRequest(assetAlias, assetName))

        val api = API<CreateAssetUnpacker>()
        api.request(model, CreateAssetUnpacker::class, object : RequestCompleted<CreateAssetUnpacker>()
        {
            override fun onRequestFailed(
                parsedResponse: ResponseModel?,
                responseCode: Int,
                responseMessage: String
            )
            {
                // Only non-zero codes are printed, but onError runs on every failure.
                if (responseCode != 0)
                {
                    println("Failed with Code: $responseCode and Message: $responseMessage")
                }

                onError(responseMessage)
            }

            override fun onRequestCompleted(response: CreateAssetUnpacker)
            {
                // The requested alias is replaced with the first value of the reply, so both the
                // field and the callback carry the server's value. For example, requesting "truck"
                // and getting back ["truck-1"] leaves assetAlias as "truck-1". A null at any step
                // makes !! throw NullPointerException, and an empty list makes get(0) throw,
                // before onAssetCreated runs.
                assetAlias = response.response?.CreateAsset?.get(0)!!
                onAssetCreated(assetAlias)
            }
        })
    }

    override fun execute()
    {
        create()
    }

    // Subclasses in this module can override this to change the model that the request is attached
    // to.
    internal open fun createBaseModel(): BaseModel
    {
        return BaseModel(true)
    }
}
