/*
 * Deserializable wrapper for an assets-of-account reply, pairing a nullable success flag with a
 * nullable body.
 */
package com.dratetro.contagtlivelocationsharing.model.asset.responses

import com.dratetro.contagtlivelocationsharing.model.responses.ResponseModel
import kotlinx.serialization.Serializable

@Serializable
class GetAssetsOfAccountUnpacker (val success: Boolean?,
                                  val response: GetAssetsOfAccountBody?): ResponseModel {

    /**
     * A missing success flag counts as failure, so null yields false.
     */
    override fun isSuccessful(): Boolean {
        return success ?: false
    }
}
