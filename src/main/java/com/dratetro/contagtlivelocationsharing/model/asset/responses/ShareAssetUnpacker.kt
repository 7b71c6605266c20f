/*
 * Serializable outer response wrapper holding a success flag and an optional share-asset body.
 */
package com.dratetro.contagtlivelocationsharing.model.asset.responses

import com.dratetro.contagtlivelocationsharing.model.responses.ResponseModel
import kotlinx.serialization.Serializable

@Serializable
class ShareAssetUnpacker(
    val success: Boolean?,
    val response: ShareAssetBody?
) : ResponseModel {

    /**
     * A missing flag counts as failure; the nested body is not consulted here.
     */
    override fun isSuccessful(): Boolean {
        return success ?: false;
    }
}
