package com.dratetro.base

import com.dratetro.base.data.Campaign
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Deserializes a [Campaign.Event.Type], falling back to
 * [Campaign.Event.Type.UNKNOWN] if the value can't be decoded.
 */
internal object EventTypeSerializer : KSerializer<Campaign.Event.Type> {
    /**
     * A type value that can't be decoded becomes UNKNOWN instead of failing the enclosing event.
     * Only JSON input is accepted, and writing uses the plain enum serializer.
     */
    private val eventTypeSerializer = Campaign.Event.Type.serializer()
        .fallback(Campaign.Event.Type.UNKNOWN)

    override fun deserialize(decoder: Decoder): Campaign.Event.Type =
        eventTypeSerializer.deserialize(decoder)

    // A string descriptor: with coerceInputValues, an enum descriptor makes the JSON decoder peek the value
    // first, and the fallback's decodeJsonElement then read the next key as the value.
    override val descriptor: SerialDescriptor =
        kotlinx.serialization.descriptors.PrimitiveSerialDescriptor("EventType", kotlinx.serialization.descriptors.PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: Campaign.Event.Type) =
        eventTypeSerializer.serialize(encoder, value)
}
