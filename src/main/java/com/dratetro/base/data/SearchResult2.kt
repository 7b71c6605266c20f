/*
 * Serializable Backend whose provider list holds ProviderResult entries instead of BochumTermin.
 */
package com.dratetro.base.data

@kotlinx.serialization.Serializable
data class SearchResult2 (
    val standard: List<StandardSearchResult>,
    val providers: List<ProviderResult>
) : Backend
