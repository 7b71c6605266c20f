/*
 * Serializable search response holding standard results and BochumTermin provider entries, and
 * also a Freezable Backend.
 */
package com.dratetro.base.data

import com.dratetro.base.json.Freezable
import com.dratetro.base.json.Serializer

@Suppress("DEPRECATION")
@kotlinx.serialization.Serializable
data class SearchResult (
    val standard: List<StandardSearchResult>,
    val providers: List<BochumTermin>
) : Freezable(), Backend {
    companion object {
        /**
         * Decodes with this class's generated serializer and casts the result of Serializer.decode
         * to SearchResult.
         */
        fun decode(jsonString: String): SearchResult = Serializer.decode(serializer(), jsonString) as SearchResult
    }
}
