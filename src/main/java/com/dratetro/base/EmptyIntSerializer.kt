/*
 * Delegates every call to a nullable Int serializer wrapped by fallback, so a JSON value that
 * cannot be read as an integer, such as an object, decodes as null instead of failing.
 */
package com.dratetro.base

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Deserializes an optional number, falling back to `null` if the value
 * can't be decoded.
 */
internal object EmptyIntSerializer : KSerializer<Int?> {
    /**
     * Order matters: nullable is applied before fallback, so an explicit JSON null decodes as
     * null, and fallback(null) type-checks only because the wrapped type is Int?.
     */
    private val intSerializer = Int.serializer()
        .nullable
        .fallback(null)

    override fun deserialize(decoder: Decoder): Int? =
        intSerializer.deserialize(decoder)

    override val descriptor: SerialDescriptor
        get() = intSerializer.descriptor

    override fun serialize(encoder: Encoder, value: Int?) =
        intSerializer.serialize(encoder, value)
}
