/*
 * Serializable wrapper pairing a ShareLocationBody with a success flag, which isSuccessful reports
 * for ResponseModel.
 */
package com.dratetro.contagtlivelocationsharing.model.responses

import kotlinx.serialization.Serializable

@Serializable
data class ShareLocationUnpacker(
    val success: Boolean,
    val response: ShareLocationBody
): ResponseModel {

    override fun isSuccessful(): Boolean = success
}
