/*
 * Outer response wrapper holding a success flag and an optional body; only the flag decides
 * success.
 */
package com.dratetro.contagtlivelocationsharing.model.asset.responses

import com.dratetro.contagtlivelocationsharing.model.responses.ResponseModel
import kotlinx.serialization.Serializable

@Serializable
class AddAttributeToAssetUnpacker(
    val success: Boolean?,
    val response: AddAttributeToAssetBody?,
) : ResponseModel {
    /**
     * Returns whether the response indicates success or not
     */
    override fun isSuccessful(): Boolean {
        // A missing (null) flag counts as failure.
        return success ?: false
    }
}
