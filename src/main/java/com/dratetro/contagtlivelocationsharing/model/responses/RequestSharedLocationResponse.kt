/*
 * One entry pairs a nullable account, read and written through AccountSerializer, with a location
 * and a remainingMinutes count.
 */
package com.dratetro.contagtlivelocationsharing.model.responses

import kotlinx.serialization.Serializable

@Serializable
data class RequestSharedLocationResponse(
    @Serializable(with = AccountSerializer::class)
    val account: Account?,
    val location: Location,
    val remainingMinutes: Int
)
