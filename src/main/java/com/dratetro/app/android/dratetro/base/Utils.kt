/*
 * Decodes Base64 text, either directly or with gzip decompression, and holds a case-insensitive
 * tag-URI regex. unzipBase64String chains Base64 decoding into gzip through gzipStreamFromBase64,
 * reads everything with stream2string and closes the chain.
 */
package com.dratetro.app.android.dratetro.base

import android.util.Base64
import android.util.Base64InputStream
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.io.UnsupportedEncodingException
import java.util.Scanner
import java.util.zip.GZIPInputStream

class Utils {


    /** Wraps the Base64 text in a stream that decodes and un-gzips it. */
    private fun gzipStreamFromBase64(base64str: String?): InputStream {
        val bytes = base64str?.toByteArray()
        val byteStream = ByteArrayInputStream(bytes)
        val base64in = Base64InputStream(byteStream, Base64.NO_PADDING)
        // The GZIP constructor reads the header at once, so non-gzip data fails here rather than
        // on the first read.
        return GZIPInputStream(base64in)
    }

    fun debase64(encoded: String?): String {
        // Null input yields an empty string without decoding.
        if (encoded == null) return ""
        val bytes = Base64.decode(encoded, Base64.DEFAULT)
        return String(bytes)
    }

    /**
     * Returns a charset name, not text: UTF-8's unless the round trip throws
     * UnsupportedEncodingException, then ISO-8859-1's; other throwables give UTF-8.
     */
    fun getUtf8OrIso88591Encoding(str: String): String {
        return try {
            str.toByteArray(Charsets.UTF_8).toString(Charsets.UTF_8)
            Charsets.UTF_8.name()
        } catch (e: UnsupportedEncodingException) {
            Charsets.ISO_8859_1.name()
        } catch (e: Throwable) {
            Charsets.UTF_8.name()
        }
    }

    fun stream2string(inputStream: InputStream?): String {
        val reader = InputStreamReader(inputStream)
        // The "\A" delimiter matches only at input start, so next() returns the whole stream as
        // one token; an empty stream gives "".
        val scanner = Scanner(inputStream, reader.encoding).useDelimiter("\\A")
        val result = if (scanner.hasNext()) scanner.next() else ""
        scanner.close()
        return result
    }

    fun unzipBase64String(base64str: String?): String {
        // use closes the stream chain even when reading throws.
        gzipStreamFromBase64(base64str).use {
            return stream2string(it)
        }
    }

    companion object {
        /**
         * Newlines are stripped before compiling; unlike TagProcessor's pattern, routing segments
         * here take no p or a suffix.
         */
        private val tagRegex: Regex = (
            "^\n" + // REGEX start
                "(https?://cn\\.gt/)?\n" + // Domain, optional
                "((([a-zA-Z0-9]{8})(p|a([0-9]{4})?)?)" + // Primary Tag with optional parking and authentication
                "|(!([a-zA-Z0-9]{10,})))\n" + // Primary Share Tag
                "((/(([a-zA-Z0-9]{8})|(!([a-zA-Z0-9]{10,}))))*)\n" + // Routing Tags (optional, can be more than one)
                "$" // REGEX end
            )
            .replace("\n", "").toRegex(RegexOption.IGNORE_CASE)

        val TAG_REGEX: Regex get() = tagRegex
    }
}
