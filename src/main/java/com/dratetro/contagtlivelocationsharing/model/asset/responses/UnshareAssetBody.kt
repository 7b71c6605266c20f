/*
 * Serializable unshare-asset response body whose success comes from a nullable boolean array.
 */
package com.dratetro.contagtlivelocationsharing.model.asset.responses

import com.dratetro.contagtlivelocationsharing.model.responses.ResponseModel
import kotlinx.serialization.Serializable

@Serializable
class UnshareAssetBody(
    val UnshareAsset: Array<Boolean>?,
) : ResponseModel {
    /**
     * A null array means failure; otherwise the first element alone decides, so [true, false]
     * succeeds.
     */
    override fun isSuccessful(): Boolean = (UnshareAsset != null && UnshareAsset[0])
}
