package com.dratetro.contagtlivelocationsharing.model.asset.responses

import com.dratetro.contagtlivelocationsharing.model.responses.ResponseModel
import kotlinx.serialization.Serializable

/**
 * A serializable model for deserializing the JSON response when unsharing an asset, providing a
 * boolean flag indicating whether the [response] is successful and an optional [UnshareAssetBody].
 *
 * @property success a flag indicating whether the unshare request succeeded (a missing value counts
 * as unsuccessful)
 * @property response an optional [UnshareAssetBody] returned for the request
 */
@Serializable
class UnshareAssetUnpacker(
    val success: Boolean?,
    val response: UnshareAssetBody?
) : ResponseModel {
    /**
     * A missing or null success field counts as a failed request, whether or not a response body
     * is present.
     */
    override fun isSuccessful(): Boolean = success ?: false
}
