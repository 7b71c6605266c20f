/*
 * Serializable response body holding a nested Asset array; it counts as successful whenever
 * FindAsset deserialized as non-null.
 */
package com.dratetro.contagtlivelocationsharing.model.asset.responses

import com.dratetro.contagtlivelocationsharing.model.responses.ResponseModel
import kotlinx.serialization.Serializable

@Serializable
class FindAssetBody(
    val FindAsset: Array<Array<Asset>>?
): ResponseModel {
    override fun isSuccessful(): Boolean = FindAsset != null
}
