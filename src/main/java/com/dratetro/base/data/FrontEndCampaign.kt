/*
 * Describes a campaign as exchanged with the front end in JSON, using the serializer
 * kotlinx.serialization generates for this class. Properties that have defaults may be absent from
 * decoded input. Each encode helper passes that generated serializer and its data to the shared
 * Serializer.encode.
 */
package com.dratetro.base.data

import com.dratetro.base.InstantSerializer
import com.dratetro.base.OffsetTimeSerializer
import com.dratetro.base.json.Serializer
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps JSON keys such as campaignId, enabled, time and eventData onto differently named
 * properties. Renaming one of these properties leaves the JSON unchanged, but editing a SerialName
 * string changes the wire format. subscribed is the only var, so it alone can change after
 * decoding.
 */
@Serializable
public data class FrontEndCampaign(
    @SerialName("campaignId") public val id: Int,
    @SerialName("triggerId") public val triggerID: Int,
    @SerialName("guideId") public val guideID: Int,
    @SerialName("enabled") public var subscribed: Boolean? = null,
    @Serializable(InstantSerializer.NotNullable::class) public val validFrom: Instant? = null,
    @Serializable(InstantSerializer.NotNullable::class) public val validTo: Instant? = null,
    @SerialName("time") @Serializable(OffsetTimeSerializer::class) public val eventTime: OffsetTime? = null,
    @Serializable(OffsetTimeSerializer::class) public val triggerTime: OffsetTime? = null,
    public val repeat: Campaign.Trigger.Realm.Time.Frequency = Campaign.Trigger.Realm.Time.Frequency.NEVER,
    public val constraints: Campaign.Constraints,
    public val categories: Set<Campaign.Category> = setOf(),
    @SerialName("eventData") public val event: Campaign.Event,
) {
    /**
     * Encodes this single instance with the generated serializer.
     */
    public fun encode(): String = Serializer.encode(serializer(), this)

    public companion object {
        // The list and set helpers use the same shared Serializer.encode call as encode.
        public fun encodeList(data: List<FrontEndCampaign>): String = Serializer.encode(serializer(), data)
        public fun encodeSet(data: Set<FrontEndCampaign>): String = Serializer.encode(serializer(), data)
    }
}
