/*
 * Wraps a set-of-conditions serializer with the fallback extension, so any failure while decoding
 * the JSON element yields an empty set instead of an exception. Serializing and the descriptor go
 * straight to the set serializer.
 */
package com.dratetro.base

import com.dratetro.base.data.Campaign
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Deserializes a set of weather conditions, falling back to an empty set
 * if the value can't be decoded.
 */
internal object EmptyConditionSetSerializer : KSerializer<Set<Campaign.Weather.Condition>> {
    /**
     * Built once per object. Fallback reads the whole JSON element before decoding it, so one bad
     * entry discards the entire set rather than only that entry. A non-JSON decoder raises an
     * error.
     */
    private val conditionSetSerializer = SetSerializer(Campaign.Weather.Condition.serializer())
        .fallback(emptySet())

    override val descriptor: SerialDescriptor = conditionSetSerializer.descriptor

    override fun deserialize(decoder: Decoder): Set<Campaign.Weather.Condition> =
        conditionSetSerializer.deserialize(decoder)

    override fun serialize(encoder: Encoder, value: Set<Campaign.Weather.Condition>) =
        conditionSetSerializer.serialize(encoder, value)
}
