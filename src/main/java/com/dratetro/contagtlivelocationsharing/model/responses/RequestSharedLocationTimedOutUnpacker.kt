package com.dratetro.contagtlivelocationsharing.model.responses

import kotlinx.serialization.Serializable

/** [RequestSharedLocationTimedOutUnpacker] holds most outer part of returned json */
@Serializable
class RequestSharedLocationTimedOutUnpacker(
    val success: Boolean?,
    val response: RequestSharedLocationTimedOutBody?,
) : ResponseModel {
    /**
     * A missing or null success counts as failure. The nested response's flag is never consulted.
     */
    override fun isSuccessful(): Boolean =
        success ?: false
}
