/*
 * Models tag variants as a sealed hierarchy; each subclass passes the base a one-element set
 * holding its Type, so callers can branch on subclass or on types.
 */
package com.dratetro.app

sealed class ConTag(val types: Set<Type>) {

    enum class Type {
        STANDARD,
        PARKING,
        SHARE,
        ROUTING,
        AUTHENTICATION,
        INVALID
    }

    data class Invalid(val url: String) : ConTag(setOf(Type.INVALID))
    data class Standard(val origin: String) : ConTag(setOf(Type.STANDARD))
    data class Parking(val origin: String) : ConTag(setOf(Type.PARKING))
    data class Share(val key: String) : ConTag(setOf(Type.SHARE))

    /**
     * Also tagged SHARE, so types alone cannot separate it from Share.
     */
    data class ResolvedShare(
        val key: String,
        var rootTag: Standard?,
        var location: Location
    ): ConTag(setOf(Type.SHARE))
    data class Authentication(val origin: String, val key: String) : ConTag(setOf(Type.AUTHENTICATION))

    data class Routing(val origin: ConTag, val destinations: List<ConTag> = listOf()) : ConTag(setOf(Type.ROUTING)) {
        /**
         * Accepts destinations as separate arguments, copying them into a list.
         */
        constructor(origin: ConTag, vararg destinations: ConTag) : this(origin, destinations.toList())
    }
}
