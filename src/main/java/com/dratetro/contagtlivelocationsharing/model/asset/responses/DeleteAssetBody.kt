/*
 * Serializable delete-asset result, where success depends only on the first element of the
 * DeleteAsset array.
 */
package com.dratetro.contagtlivelocationsharing.model.asset.responses

import com.dratetro.contagtlivelocationsharing.model.responses.ResponseModel
import kotlinx.serialization.Serializable

@Serializable
class DeleteAssetBody(
    val DeleteAsset: Array<Boolean>?
) : ResponseModel {
    override fun isSuccessful(): Boolean {
        // A null or empty array yields false; for example, [true, false] yields true because later
        // elements are ignored.
        return DeleteAsset != null && DeleteAsset.isNotEmpty() && DeleteAsset.get(0)
    }
}
