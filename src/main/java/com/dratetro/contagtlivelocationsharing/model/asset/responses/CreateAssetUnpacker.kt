/*
 * Serializable wrapper for a create-asset reply, where only the top-level success flag decides the
 * outcome.
 */
package com.dratetro.contagtlivelocationsharing.model.asset.responses

import com.dratetro.contagtlivelocationsharing.model.responses.ResponseModel
import kotlinx.serialization.Serializable

@Serializable
class CreateAssetUnpacker(
    val success: Boolean?,
    val response: CreateAssetBody?
) : ResponseModel {
    override fun isSuccessful(): Boolean {
        // A missing or null success flag counts as failure, and response is never consulted.
        return this.success ?: false
    }
}
