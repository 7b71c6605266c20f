/*
 * Models provider results as a sealed kotlinx.serialization hierarchy, so a decoder picks the
 * subclass by its serial name; the one subclass wraps tagged entries whose attributes are all
 * strings.
 */
package com.dratetro.base.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class ProviderResult {

    @Serializable
    @SerialName("BochumTerminSearchProvider")
    data class BochumAppointments(val def: List<BochumTerminSearchResult>): ProviderResult() {
        @Serializable
        data class BochumTerminSearchResult(
            val tag: String,
            val attributes: Attributes,
        ) {
            /**
             * Every field is required and has no default, so input that lacks any of them fails to
             * decode.
             */
            @Serializable
            data class Attributes(
                val uid: String,
                val status: String,
                val unit: String,
                val number: String,
                val resource: String,
                val room: String,
                val time: String,
            )
        }
    }

}
