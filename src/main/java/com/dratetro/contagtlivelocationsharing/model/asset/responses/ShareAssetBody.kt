/*
 * Serializable response body that reports success from a nullable boolean array.
 */
package com.dratetro.contagtlivelocationsharing.model.asset.responses

import com.dratetro.contagtlivelocationsharing.model.responses.ResponseModel
import kotlinx.serialization.Serializable

@Serializable
class ShareAssetBody(
    val ShareAsset: Array<Boolean>?,
) : ResponseModel {
    /**
     * A null array counts as failure; otherwise only the first element decides.
     */
    override fun isSuccessful(): Boolean = (ShareAsset != null && ShareAsset[0])
}
