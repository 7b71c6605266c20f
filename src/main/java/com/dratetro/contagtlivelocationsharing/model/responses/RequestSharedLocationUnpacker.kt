package com.dratetro.contagtlivelocationsharing.model.responses

import kotlinx.serialization.Serializable

/** [RequestSharedLocationUnpacker] holds most outer part of returned json */
@Serializable
class RequestSharedLocationUnpacker(
    val success: Boolean?,
    val response: RequestSharedLocationBody?,
) : ResponseModel {
    /**
     * A null success means failure, even when a response body is present.
     */
    override fun isSuccessful(): Boolean =
        success ?: false
}
