/*
 * Serializable wrapper for a delete-asset reply that checks its own success flag rather than
 * DeleteAssetBody's array.
 */
package com.dratetro.contagtlivelocationsharing.model.asset.responses

import com.dratetro.contagtlivelocationsharing.model.responses.ResponseModel
import kotlinx.serialization.Serializable

@Serializable
class DeleteAssetUnpacker(
    val success: Boolean?,
    val response: DeleteAssetBody?
) : ResponseModel {
    override fun isSuccessful(): Boolean {
        // A null flag is read as false.
        return this.success ?: false
    }
}
