package com.dratetro.contagtlivelocationsharing.model.responses

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The "response" part of a ShareLocation answer: one entry per ShareLocation call.
 */
@Serializable
class ShareLocationBody(
    @SerialName("ShareLocation") @SerializedName("ShareLocation") val shareLocation: Array<ShareLocationResponse>
)
