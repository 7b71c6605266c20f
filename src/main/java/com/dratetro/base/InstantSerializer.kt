/*
 * Converts between Instant and space-separated UTC date-time strings in both directions. Decoding
 * turns the space into T and forces a single trailing Z before Instant.parse, so input with or
 * without Z is read as UTC. Encoding renders the UTC local date-time and cuts off any fractional
 * part. Nullable repeats the same steps through a nullable string serializer.
 */
package com.dratetro.base

import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Serializes and deserializes [Instant] as UTC date-time strings
 * without fractional seconds. For example: 2020-01-01 09:00:00
 */
object InstantSerializer {
    internal object NotNullable : KSerializer<Instant> {
        override val descriptor: SerialDescriptor =
            PrimitiveSerialDescriptor("Instant", PrimitiveKind.STRING)

        /**
         * Example: "2020-01-01 09:00:00" becomes "2020-01-01T09:00:00Z". Removing Z before adding
         * it back keeps an input that already ends in Z from ending in ZZ. A string that
         * Instant.parse rejects makes it throw.
         */
        override fun deserialize(decoder: Decoder): Instant =
            decoder.decodeString()
                .replace(" ", "T")
                .removeSuffix("Z")
                .let { "${it}Z" }
                .let(Instant::parse)

        /**
         * The text is cut at the first dot, so 09:00:00.750 is written as 09:00:00 and reads back
         * as an Instant 750 ms earlier.
         */
        override fun serialize(encoder: Encoder, value: Instant) =
            encoder.encodeString(
                value.toLocalDateTime(TimeZone.UTC)
                    .toString()
                    .substringBefore(".")
                    .replace("T", " ")
            )
    }

    internal object Nullable : KSerializer<Instant?> {
        /**
         * JSON null decodes to null and a null value encodes as null. Only non-null strings go
         * through the same conversion as NotNullable.
         */
        private val stringSerializer = String.serializer().nullable

        override fun deserialize(decoder: Decoder): Instant? =
            stringSerializer.deserialize(decoder)
                ?.replace(" ", "T")
                ?.removeSuffix("Z")
                ?.let { "${it}Z" }
                ?.let(Instant::parse)

        override val descriptor: SerialDescriptor = stringSerializer.descriptor

        @ExperimentalSerializationApi
        override fun serialize(encoder: Encoder, value: Instant?) =
            stringSerializer.serialize(
                encoder,
                value?.toLocalDateTime(TimeZone.UTC)
                    ?.toString()
                    ?.substringBefore(".")
                    ?.replace("T", " ")
            )
    }
}
