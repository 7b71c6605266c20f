/*
 * Holds one serializable asset record with its location, attributes, remaining minutes and
 * optional rooms. Since a data class would compare the room array by reference, equals and
 * hashCode are overridden as a pair and must stay in step when fields change.
 */
package com.dratetro.contagtlivelocationsharing.model.asset.responses

import com.dratetro.contagtlivelocationsharing.model.responses.Location
import kotlinx.serialization.Serializable

@Serializable
data class Asset(
    val assetAlias: String,
    val assetName: String,
    val attributes: Map<String,String>?,
    val location: Location,
    val remainingMinutes: Int,
    val room: Array<Room>?
) {
    // Rooms are compared by content rather than by array identity
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // An exact class match is required, so null or any other type is unequal.
        if (other == null || this::class != other::class) return false

        other as Asset

        if (assetAlias != other.assetAlias) return false
        if (assetName != other.assetName) return false
        if (attributes != other.attributes) return false
        if (location != other.location) return false
        if (remainingMinutes != other.remainingMinutes) return false
        // Two null room arrays count as equal, but one null and one present do not.
        if (room != null) {
            if (other.room == null) return false
            if (!room.contentEquals(other.room)) return false
        } else if (other.room != null) return false

        return true
    }

    override fun hashCode(): Int {
        var result = assetAlias.hashCode()
        result = 31 * result + assetName.hashCode()
        result = 31 * result + (attributes?.hashCode() ?: 0)
        result = 31 * result + location.hashCode()
        result = 31 * result + remainingMinutes
        // contentHashCode matches the contentEquals check, so equal assets hash alike; a null
        // array adds 0.
        result = 31 * result + (room?.contentHashCode() ?: 0)
        return result
    }
}
