/*
 * Treats an unshare-location response as successful exactly when its success flag is true.
 */
package com.dratetro.contagtlivelocationsharing.model.responses

import kotlinx.serialization.Serializable

@Serializable
data class UnshareLocationUnpacker(val success: Boolean, val response: UnshareLocationBody) : ResponseModel {
    override fun isSuccessful(): Boolean {
        return success
    }
}
