/*
 * Wraps a create-asset response that counts as successful whenever the CreateAsset array is
 * present, even if empty.
 */
package com.dratetro.contagtlivelocationsharing.model.asset.responses

import com.dratetro.contagtlivelocationsharing.model.responses.ResponseModel
import kotlinx.serialization.Serializable

@Serializable
class CreateAssetBody(val CreateAsset: Array<String>?) : ResponseModel {
    override fun isSuccessful(): Boolean {
        return CreateAsset != null
    }
}
