/*
 * Sorts a tag string into one or more TagType variants by matching the whole string against
 * Utils.TAG_REGEX and reading its capture groups by index. get returns Invalid when the match
 * fails. Otherwise it collects a variant for each non-blank group it recognises, and falls back to
 * Standard or Unknown when none applies. getTagID builds on get, taking the first variant in
 * insertion order and pulling an identifier from it.
 */
package com.dratetro.app.android.dratetro.base.data

import com.dratetro.app.android.dratetro.base.Utils
import kotlin.text.MatchResult

sealed class TagType {
    data class Unknown(val tag: String) : TagType()
    data class Invalid(val tag: String) : TagType()
    data class Standard(val tagID: String) : TagType()
    data class Authentication(
        val tagID: String,
        val key: String) : TagType()
    data class Parking(val tagID: String) : TagType()
    data class Pin(val pinKey: String) : TagType()
    data class Routing(
        val origin: String,
        val destination: String,
        val intermediates: List<String> = emptyList()) : TagType()

    companion object {
        /**
         * Splits group 9 on "/", drops the last segment and then any blank ones, so "a/b/c" yields
         * ["a", "b"].
         */
        private fun getIntermediateDestinations(match: MatchResult)
                : List<String> {
            val matchGroups = match.groupValues
            return matchGroups[9].split("/").run {
                dropLast(1).filterNot { it.isBlank() }
            }
        }

        fun get(tagID: String) : Set<TagType> {
            val types = mutableSetOf<TagType>()
            val matchResult = Utils.TAG_REGEX
                .matchEntire(tagID) ?: return setOf(Invalid(tagID))
            val matchGroups = matchResult.groupValues
            // Groups are visited in ascending index order, so variants enter the set in the order
            // 5, 7, 12, 13, 14; getTagID relies on this order. Index 0 is the whole match and
            // falls through to else. Data-class equality lets the set collapse identical variants,
            // such as equal Pin keys from groups 7 and 13.
            matchGroups.forEachIndexed { index, group ->
                if(group.isNotBlank()) {
                    when (index) {
                        // Group 5 equal to "p" means Parking; any other non-blank value gives
                        // Authentication, with group 6 as its key.
                        5 -> types.add(
                            if(group == "p") Parking(matchGroups[4])
                            else Authentication(
                                matchGroups[4],
                                matchGroups[6])
                        )
                        7 -> types.add(Pin(matchGroups[8]))
                        12 -> {
                            val origin = matchGroups[12]
                            // The destination prefers group 4 and falls back to group 8 when group
                            // 4 is blank.
                            val destination = listOf(
                                matchGroups[4],
                                matchGroups[8]
                            ).first { it.isNotBlank() }
                            val intermediates = getIntermediateDestinations(matchResult)
                            types.add(Routing(
                                origin = origin,
                                destination = destination,
                                intermediates = intermediates))
                        }
                        13 -> types.add(Pin(matchGroups[14]))
                        14 -> {
                            val origin = matchGroups[14]
                            val destination = matchGroups[8]
                            val intermediates = getIntermediateDestinations(matchResult)
                            types.add(Routing(
                                origin = origin,
                                destination = destination,
                                intermediates = intermediates))
                        }
                        else -> {}
                    }
                }
            }

            // This fallback is reached only when no indexed group above produced a variant.
            return if(types.isEmpty()) {
                // Basic tag
                if(matchGroups[4].isNotBlank())
                    setOf(Standard(matchGroups[4]))
                else setOf(Unknown(tagID))
            } else types
        }

        fun getTagID(tag: String) : String? {
            // Authentication, Pin, Invalid and Unknown all map to null; a Routing result yields
            // its origin.
            val tagType = TagType.get(tag).firstOrNull()
            return when(tagType) {
                is Standard -> tagType.tagID
                is Parking -> tagType.tagID
                is Routing -> tagType.origin
                else -> null
            }
        }

    }
}
