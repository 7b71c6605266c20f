/*
 * Deletes the asset with the given alias through one request and reports through onError or
 * onAssetDeleted, with execute() calling create() as in the other asset jobs. Unlike in
 * CreateAsset, the alias handed to the callback is the one the job was built with, paired with the
 * first boolean that the server returns.
 */
package com.dratetro.contagtlivelocationsharing.asset

import com.dratetro.contagtlivelocationsharing.model.BaseModel
import com.dratetro.contagtlivelocationsharing.model.asset.requests.DeleteAsset as DeleteAssetRequest
import com.dratetro.contagtlivelocationsharing.model.asset.responses.DeleteAssetUnpacker
import com.dratetro.contagtlivelocationsharing.model.responses.ResponseModel
import com.dratetro.contagtlivelocationsharing.model.worker.Job
import com.dratetro.contagtlivelocationsharing.networking.API
import com.dratetro.contagtlivelocationsharing.networking.RequestCompleted

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.Serializable

@Serializable
@InternalSerializationApi
abstract class DeleteAsset(var assetAlias: String): Job
{
    abstract fun onError(msg: String)
    abstract fun onAssetDeleted(asset: String, success: Boolean)

    fun create()
    {
        val model = createBaseModel()
        model.addApiMethod(DeleteAssetRequest(assetAlias))

        val api = API<DeleteAssetUnpacker>()
        api.request(model, DeleteAssetUnpacker::class, object : RequestCompleted<DeleteAssetUnpacker>()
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

            override fun onRequestCompleted(response: DeleteAssetUnpacker)
            {
                // The success flag is the first entry of the reply's DeleteAsset list. A null at
                // any step makes !! throw NullPointerException, and an empty list makes get(0)
                // throw, so in either case onAssetDeleted is not called.
                onAssetDeleted(assetAlias, response.response?.DeleteAsset?.get(0)!!)
            }
        })
    }

    override fun execute()
    {
        create()
    }

    // Subclasses in this module can override this to change the model that the delete request is
    // attached to.
    internal open fun createBaseModel(): BaseModel
    {
        return BaseModel(true)
    }
}
