/*
 * Serializable name paired with an optional list of appointment search results.
 */
package com.dratetro.base.data

import kotlinx.serialization.Serializable

@Serializable
data class BochumTermin(
    val name: String,
    val def: List<ProviderResult.BochumAppointments.BochumTerminSearchResult>?,
)
