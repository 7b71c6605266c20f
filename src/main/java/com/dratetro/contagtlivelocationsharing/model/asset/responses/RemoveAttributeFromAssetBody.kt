/*
 * Serializable body of an attribute-removal reply; success is read from a nullable Boolean array.
 */
package com.dratetro.contagtlivelocationsharing.model.asset.responses

import com.dratetro.contagtlivelocationsharing.model.responses.ResponseModel
import kotlinx.serialization.Serializable

@Serializable
class RemoveAttributeFromAssetBody(val RemoveAttributeFromAsset: Array<Boolean>?): ResponseModel {

    /**
     * Only the first entry decides: a null or empty array gives false, and later entries are
     * ignored.
     */
    override fun isSuccessful(): Boolean {
        return RemoveAttributeFromAsset != null && RemoveAttributeFromAsset.isNotEmpty() && RemoveAttributeFromAsset[0]
    }
}
