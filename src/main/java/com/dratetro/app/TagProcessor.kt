package com.dratetro.app

object TagProcessor {


    /**
     * Groups used by index below: 4 primary id, 5 its p/a suffix, 6 auth digits, 8 share id, 9
     * whole routing tail. Groups 13–17 mirror 4–8 for the routing segments, but a repeated group
     * keeps a value from an earlier segment when it has none in the last one, so rootTag re-matches
     * the last segment.
     */
    const val TAG_URI_REGEX =
        "^(https?://cn\\.gt/)?" +  // Domain, optional
            "((([a-zA-Z0-9]{8})(p|a([0-9]{4})?)?)" +  // Primary Tag with optional parking and authentication
            "|(!([a-zA-Z0-9]{10,})))" +  // Primary Share Tag
            "((/((([a-zA-Z0-9]{8})(p|a([0-9]{4})?)?)|(!([a-zA-Z0-9]{10,}))))*)$" // Routing Tags (optional, can be more than one)

    private val tagRegex: Regex = TAG_URI_REGEX.toRegex(RegexOption.IGNORE_CASE)

    /**
     * Creates tag with ID without any segments. (including Share tag) Url is used for error tag
     */
    private fun createTag(type: ConTag.Type, match: MatchResult): ConTag {
        return when (type) {
            ConTag.Type.STANDARD -> ConTag.Standard(match.groupValues[4])
            ConTag.Type.PARKING -> ConTag.Parking(match.groupValues[4])
            ConTag.Type.SHARE -> ConTag.Share(match.groupValues[8])
            ConTag.Type.AUTHENTICATION -> ConTag.Authentication(
                match.groupValues[4],
                match.groupValues[6]
            )

            ConTag.Type.INVALID -> ConTag.Invalid(match.value)
            else -> ConTag.Invalid(match.value)
        }
    }
    /**
     * Builds the tag before the first slash from groups 4–8.
     */
    private fun primaryTag(match: MatchResult): ConTag {
        return if (match.groupValues[5].equals("p", ignoreCase = true)) {
            ConTag.Parking(match.groupValues[4])
        } else if (match.groupValues[5].startsWith('a', ignoreCase = true)) {
            return ConTag.Authentication(
                match.groupValues[4],
                match.groupValues[6], // here authentication id match group is the 6th out of that
            )
        } else if (match.groupValues[7].startsWith('!')) {
            ConTag.Share(match.groupValues[8])
        } else {
            ConTag.Standard(match.groupValues[4])
        }
    }


    private fun parseTags(match: MatchResult): MutableList<ConTag> {
        val tags = parseSegmentTags(match)

        // The primary tag is appended last, so the list runs from the segment nearest the root
        // back to the primary tag.
        tags.add(primaryTag(match))
        return tags
    }

    private fun parseSegmentTags(match: MatchResult): MutableList<ConTag> {
        val tags = mutableListOf<ConTag>()
        // Example: tail "/AAAAAAAA/BBBBBBBB/CCCCCCCC" splits to ["", A, B, C]. C is dropped
        // because rootTag reads it, the blank lead is filtered out, and reversing gives [B, A].
        var segments =
            match.groupValues[9].split("/").dropLast(1).filter { !it.isBlank() }.reversed()
        for (segment in segments) {
            // Groups here: 2 id, 3 suffix, 4 auth digits, 6 share id.
            val matchResult =
                "(([a-zA-Z0-9]{8})(p|a([0-9]{4})?)?)|(!([a-zA-Z0-9]{10,}))".toRegex(RegexOption.IGNORE_CASE)
                    .matchEntire(segment)
            // A segment that fails to match discards every segment tag collected so far.
            matchResult ?: return mutableListOf()
            tags += if (matchResult.groupValues[3].equals("p", ignoreCase = true)) {
                ConTag.Parking(matchResult.groupValues[2])
            } else if (matchResult.groupValues[3].startsWith('a', ignoreCase = true)) {
                ConTag.Authentication(
                    matchResult.groupValues[2],
                    matchResult.groupValues[4],
                )
            } else if (matchResult.groupValues[5].startsWith('!')) {
                ConTag.Share(matchResult.groupValues[6])
            } else {
                ConTag.Standard(matchResult.groupValues[2])
            }
        }
        return tags
    }


    /**
     * Re-matches the last segment after a slash (groups: 2 id, 3 suffix, 4 auth digits, 6 share
     * id), so the root is that segment alone.
     */
    private fun rootTag(match: MatchResult): ConTag {
        val last = "(([a-zA-Z0-9]{8})(p|a([0-9]{4})?)?)|(!([a-zA-Z0-9]{10,}))".toRegex(RegexOption.IGNORE_CASE)
            .matchEntire(match.groupValues[9].substringAfterLast('/'))!!.groupValues
        return if (last[3].equals("p", ignoreCase = true)) {
            ConTag.Parking(last[2])

        } else if (last[3].startsWith('a', ignoreCase = true)) {
            ConTag.Authentication(
                last[2],
                last[4],
            )
        } else if (last[5].startsWith('!')) {
            ConTag.Share(last[6])
        } else {
            ConTag.Standard(last[2])
        }
    }


    fun getTag(url: String, tagResolver: TagResolver? = null): ConTag {
        // mutableSetOf keeps insertion order, so first() is the type found at the lowest group
        // index.
        var types = mutableSetOf<ConTag.Type>()

        var tag: ConTag


        // Anything not matching the whole pattern becomes Invalid carrying the raw url.
        var matchResult: MatchResult = tagRegex.matchEntire(url) ?: return ConTag.Invalid(url)

        // Groups 5 onward are all blank only for a bare 8-character id with no suffix, share
        // marker or routing.
        val segment: List<String> =
            matchResult.groupValues.subList(5, matchResult.groupValues.size)

        if (segment.any { !it.isBlank() }) {
            matchResult.groupValues.forEachIndexed { i, string ->
                if (string.isBlank()) return@forEachIndexed

                when (i) {
                    5 -> types.add(if (string.equals("p", ignoreCase = true)) ConTag.Type.PARKING else ConTag.Type.AUTHENTICATION)
                    7 -> types.add(ConTag.Type.SHARE)
                    9 -> types.add(ConTag.Type.ROUTING)
                    // Group 14 is set only along with group 9, so ROUTING is also present and wins
                    // below.
                    14 -> types.add(if (string.equals("p", ignoreCase = true)) ConTag.Type.PARKING else ConTag.Type.AUTHENTICATION)
                    16 -> types.add(ConTag.Type.SHARE)

                    else -> { // ignore otherwise
                    }

                }
            }
        } else {

            types.add(ConTag.Type.STANDARD)
        }
        // Routing takes precedence over any suffix on the primary tag.
        if (types.contains(ConTag.Type.ROUTING)) {
            tag = ConTag.Routing(rootTag(matchResult), parseTags(matchResult))
        } else if (types.contains(ConTag.Type.AUTHENTICATION)) {
            val authenticationIds = listOf(matchResult.groupValues[6], matchResult.groupValues[14])
            // An 'a' suffix without its four digits leaves these blank and yields Invalid.
            tag = if (authenticationIds.all { it.isBlank() }) {
                ConTag.Invalid(url)
            } else {
                createTag(types.first(), matchResult)
            }
        } else {

            tag = createTag(types.first(), matchResult)

        }
        // Only a top-level Share is resolved; shares inside a Routing tag are not.
        if (tag is ConTag.Share && tagResolver != null) {
            tagResolver.resolve(tag)
        }
        return tag


    }
}
