/*
 * Builds the request that withdraws an asset's sharing from a user. Its fields and output forms
 * match the share request, and only the method name differs. Both credentials are read once from
 * LocationSharing.client when the instance is created and are not refreshed afterwards.
 */
package com.dratetro.contagtlivelocationsharing.model.asset.requests

import com.dratetro.contagtlivelocationsharing.LocationSharing
import com.dratetro.contagtlivelocationsharing.model.JsonSerializable
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

@InternalSerializationApi
data class UnshareAsset(
    val assetAlias: String,
    val username: String
) : JsonSerializable() {
    /**
     * Not part of the data-class constructor, so toString does not print it, and copy re-reads the
     * current client values.
     */
    val sharedSecret: String = LocationSharing.client.sharedSecret
    val userToken: String = LocationSharing.client.userToken

    /**
     * Returns a map, not a string.
     */
    override fun getAsJsonString(): Map<*, *> {
        return hashMapOf(
            "sharedSecret" to sharedSecret,
            "userToken" to userToken,
            "assetAlias" to assetAlias,
            "username" to username
        )
    }

    override fun getAsJsCompatibleJsonString(): JsonElement {
        // Each value is wrapped as a string primitive, so the resulting object has four string
        // members.
        return JsonObject(hashMapOf(
            "sharedSecret" to JsonPrimitive(sharedSecret),
            "userToken" to JsonPrimitive(userToken),
            "assetAlias" to JsonPrimitive(assetAlias),
            "username" to JsonPrimitive(username),
        ))
    }

    // JsonPrimitive renders each value as a quoted, escaped JSON string
    override fun getAsStorableJsonString(): String {
        return "{ \"type\" : \"GetAssetsOfAccount\", \"assetAlias\": ${JsonPrimitive(assetAlias)}, \"username\":${JsonPrimitive(username)}}"
    }

    override fun getMethodName(): String {
        return "UnshareAsset"
    }
}
