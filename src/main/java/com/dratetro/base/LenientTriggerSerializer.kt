/*
 * Decodes a JSON array of triggers one element at a time, keeps those that decode and drops any
 * that throw, so one malformed trigger does not discard the rest. Encoding goes unchanged through
 * the plain set serializer, and that serializer's descriptor is used in both directions.
 */
package com.dratetro.base

import com.dratetro.base.data.Campaign
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Deserializes a set of triggers, skipping elements that fail to decode.
 */
internal object LenientTriggerSerializer : KSerializer<Set<Campaign.Trigger>> {
    private val triggerSerializer = Campaign.Trigger.serializer()
    private val triggerSetSerializer = SetSerializer(triggerSerializer)

    override val descriptor: SerialDescriptor = triggerSetSerializer.descriptor

    /**
     * Duplicate triggers collapse in the mutable set. An empty array yields an empty set.
     */
    override fun deserialize(decoder: Decoder): Set<Campaign.Trigger> {
        val triggers = mutableSetOf<Campaign.Trigger>()
        val composite = decoder.beginStructure(descriptor)
        while (true) {
            val index = composite.decodeElementIndex(descriptor)
            // The only exit from the loop; no trigger is decoded at the done marker.
            if (index == CompositeDecoder.DECODE_DONE) break
            // A failure is swallowed, so the trigger at that index is simply left out of the
            // result.
            val trigger = runCatching {
                composite.decodeSerializableElement(descriptor, index, triggerSerializer)
            }
            if (trigger.isSuccess) triggers += trigger.getOrThrow()
        }
        // Reached only after DECODE_DONE. It closes the structure opened by beginStructure on the
        // same descriptor.
        composite.endStructure(descriptor)
        return triggers
    }

    override fun serialize(encoder: Encoder, value: Set<Campaign.Trigger>) =
        triggerSetSerializer.serialize(encoder, value)
}
