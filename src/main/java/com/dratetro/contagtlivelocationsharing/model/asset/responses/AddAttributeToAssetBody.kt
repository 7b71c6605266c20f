/*
 * Response body that reports success from the first entry of a nullable Boolean array.
 */
package com.dratetro.contagtlivelocationsharing.model.asset.responses

import com.dratetro.contagtlivelocationsharing.model.responses.ResponseModel
import kotlinx.serialization.Serializable

@Serializable
class AddAttributeToAssetBody(val AddAttributeToAsset: Array<Boolean>?) : ResponseModel {
    /**
     * Returns whether the response indicates success or not
     */
    override fun isSuccessful(): Boolean {
        // A null or empty array means failure; later entries are ignored, so [true, false]
        // succeeds.
        return AddAttributeToAsset != null && AddAttributeToAsset.isNotEmpty() && AddAttributeToAsset[0]
    }
}
