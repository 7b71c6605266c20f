/*
 * Holds the pintag and alias strings, serialized and deserialized by kotlinx.serialization.
 */
package com.dratetro.contagtlivelocationsharing.model.responses

import kotlinx.serialization.Serializable

@Serializable
data class ShareLocationResponse(
    val pintag: String,
    val alias: String
)
