/*
 * Parses tag strings, with or without the link domain, into ConTag values. A suffix letter sets
 * the kind: p or P for parking, a or A plus a four-digit code for authentication. Paths with
 * slashes become routing tags, and malformed input becomes Invalid.
 */
package com.dratetro.app

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * A plain Application replaces the manifest's, so none of the app's startup runs for these parsing
 * checks.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TagProcessorTest {

    @Test
    fun standardTagWithAndWithoutDomain() {
        assertEquals(ConTag.Standard("AbCd1234"), TagProcessor.getTag("https://cn.gt/AbCd1234"))
        assertEquals(ConTag.Standard("AbCd1234"), TagProcessor.getTag("AbCd1234"))
    }

    @Test
    fun routingTagKeepsTheLastSegmentAsRoot() {
        // The last segment becomes the routing root, and the earlier segments are listed nearest
        // first. So A/B/C gives root C followed by [B, A].
        val tag = TagProcessor.getTag("http://cn.gt/AAAAAAAA/BBBBBBBB/CCCCCCCCp")
        assertEquals(
            ConTag.Routing(ConTag.Parking("CCCCCCCC"), listOf(ConTag.Standard("BBBBBBBB"), ConTag.Standard("AAAAAAAA"))),
            tag
        )
        assertEquals(
            ConTag.Routing(ConTag.Standard("CCCCCCCC"), listOf(ConTag.Parking("BBBBBBBB"), ConTag.Standard("AAAAAAAA"))),
            TagProcessor.getTag("AAAAAAAA/BBBBBBBBp/CCCCCCCC")
        )
    }

    @Test
    fun uppercaseSuffixesKeepTheirKind() {
        assertEquals(ConTag.Parking("AAAAAAAA"), TagProcessor.getTag("AAAAAAAAP"))
        assertEquals(
            ConTag.Routing(ConTag.Authentication("CCCCCCCC", "1234"), listOf(ConTag.Parking("BBBBBBBB"))),
            TagProcessor.getTag("BBBBBBBBP/CCCCCCCCA1234")
        )
    }

    @Test
    fun malformedTagIsInvalid() {
        // Invalid keeps the whole input unchanged, domain included.
        assertEquals(ConTag.Invalid("https://cn.gt/short"), TagProcessor.getTag("https://cn.gt/short"))
        // an authentication suffix needs its four digits
        assertEquals(ConTag.Invalid("AAAAAAAAa12"), TagProcessor.getTag("AAAAAAAAa12"))
    }
}
