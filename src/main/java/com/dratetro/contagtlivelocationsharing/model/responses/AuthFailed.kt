/*
 * Serializable authentication-failure response with flags, an error code and a message.
 */
package com.dratetro.contagtlivelocationsharing.model.responses

import kotlinx.serialization.Serializable

@Serializable
data class AuthFailed(
    val success : Boolean,
    val enforce: Boolean,
    val errorCode: Int,
    val error: String,
) : ResponseModel {
    /**
     * Returns the deserialized success field unchanged.
     */
    override fun isSuccessful(): Boolean {
        return success
    }
}
