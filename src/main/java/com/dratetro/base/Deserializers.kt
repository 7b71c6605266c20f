package com.dratetro.base

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder

/**
 * Creates a new deserializer that will fallback to the given [fallbackValue] if the original
 * deserializer throws in the case of a deserialization error.
 *
 * This deserializer will only work with a JSON decoder.
 *
 * @param T the type that will be deserialized
 * @param fallbackValue the fallback value of type [T] that will be used in case of deserialization errors
 * @return a new deserializer that will fallback to [fallbackValue] if the original deserializer fails
 */
internal fun <T> KSerializer<T>.fallback(
    fallbackValue: T
): KSerializer<T> = object : KSerializer<T> {
    override val descriptor: SerialDescriptor
        get() = this@fallback.descriptor

    // Encoding is not guarded, so a failure while writing still propagates.
    override fun serialize(encoder: Encoder, value: T) {
        this@fallback.serialize(encoder, value)
    }

    override fun deserialize(decoder: Decoder): T =
        when (decoder) {
            is JsonDecoder -> {
                try {
                    // Decoding the whole element first consumes the value from the input even when
                    // the wrapped serializer then fails, so the enclosing object keeps decoding
                    // after the fallback is used.
                    decoder.json.decodeFromJsonElement(this@fallback, decoder.decodeJsonElement())
                } catch (e: Throwable) {
                    fallbackValue
                }
            }
            else -> error("This deserializer only supports deserializing JSON")
        }
}
