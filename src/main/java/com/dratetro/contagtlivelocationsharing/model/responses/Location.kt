/*
 * Serializable location payload with required lat and lon and nullable building_id, root_tag and
 * floor.
 */
package com.dratetro.contagtlivelocationsharing.model.responses

import kotlinx.serialization.Serializable

@Serializable
data class Location(
    val lat: Double,
    val lon: Double,
    val building_id: Int?,
    val root_tag: String?,
    val floor: Int?
)
