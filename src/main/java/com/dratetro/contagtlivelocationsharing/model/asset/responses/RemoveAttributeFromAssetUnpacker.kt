/*
 * Serializable envelope for an attribute-removal reply, carrying an outer success flag and the
 * nested body.
 */
package com.dratetro.contagtlivelocationsharing.model.asset.responses

import com.dratetro.contagtlivelocationsharing.model.responses.ResponseModel
import kotlinx.serialization.Serializable

@Serializable
class RemoveAttributeFromAssetUnpacker (val success: Boolean?,
                                        val response: RemoveAttributeFromAssetBody?
): ResponseModel {

    /**
     * Depends only on the outer flag, not on the body's own check; null becomes false.
     */
    override fun isSuccessful(): Boolean {
        return success ?: false
    }
}
