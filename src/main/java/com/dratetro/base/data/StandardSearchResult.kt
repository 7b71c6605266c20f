/*
 * Describes one search hit for kotlinx.serialization, decoded from JSON whose attributes object
 * nests a second attributes object with coordinates and floor.
 */
package com.dratetro.base.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StandardSearchResult(
    val tag: String,
    val image: String?,
    val attributes: Attributes,
) {
    /**
     * The JSON key building_id fills guideID, and the inner attributes key fills features.
     */
    @Serializable
    data class Attributes(
        val id: String,
        @SerialName("parent_id")
        val parentID: String,
        @SerialName("building_id")
        val guideID: Int,
        @SerialName("group_id")
        val groupID: Int,
        @SerialName("node_id")
        val nodeID: Int,
        @SerialName("attributes")
        val features: Features,
    ) {
        /**
         * Only name has a default, so a missing displayname decodes to null.
         */
        @Serializable
        data class Features(
            @SerialName("lat")
            val latitude: Double,
            @SerialName("lon")
            val longitude: Double,
            val floor: Int,
            @SerialName("displayname")
            val name: String? = null,
        )
    }
}
