/*
 * Holds an account's numeric id, username and optional profile picture URI, encoded by
 * AccountSerializer.
 */
package com.dratetro.contagtlivelocationsharing.model.responses

import kotlinx.serialization.Serializable

@Serializable(with = AccountSerializer::class)
data class Account(
    val id: Int,
    val username: String,
    val profilePictureUri: String?
)
