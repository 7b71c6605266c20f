/*
 * Serializable wrapper pairing a success flag with a FindAssetBody; a missing flag counts as
 * unsuccessful, whatever the body holds.
 */
package com.dratetro.contagtlivelocationsharing.model.asset.responses

import com.dratetro.contagtlivelocationsharing.model.responses.ResponseModel
import kotlinx.serialization.Serializable

@Serializable
class FindAssetUnpacker(
    val success: Boolean?,
    val response: FindAssetBody?
): ResponseModel {
    override fun isSuccessful(): Boolean = success ?: false
}
