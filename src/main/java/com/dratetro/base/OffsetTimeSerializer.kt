/*
 * Lets kotlinx.serialization read and write OffsetTime as one string: the descriptor declares a
 * string primitive, deserialize hands the decoded string to OffsetTime.decode and serialize writes
 * what value.encode returns.
 */
package com.dratetro.base

import com.dratetro.base.data.OffsetTime
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Serializes [OffsetTime] as "hh:mm:ss" plus its offset, for example "09:05:00+01:00"; reading
 * takes "hh:mm[:ss][Z|±hh[:]mm]" (see [OffsetTime.decode]).
 */
object OffsetTimeSerializer : KSerializer<OffsetTime> {
    /**
     * Serial names must be unique within a format, so the descriptor uses the type's fully
     * qualified name.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("com.dratetro.base.OffsetTime", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): OffsetTime = OffsetTime.decode(decoder.decodeString())

    override fun serialize(encoder: Encoder, value: OffsetTime) = encoder.encodeString(value.encode())
}
