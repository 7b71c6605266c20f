/*
 * Builds the request that shares an asset with a user. It gives alias, username and both
 * credentials as a plain map and as a JsonObject, and only alias plus username as storable JSON
 * text. Credentials are taken from LocationSharing.client at construction, so the client must be
 * ready before any instance is made.
 */
package com.dratetro.contagtlivelocationsharing.model.asset.requests

import com.dratetro.contagtlivelocationsharing.LocationSharing
import com.dratetro.contagtlivelocationsharing.model.JsonSerializable
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

@InternalSerializationApi
data class ShareAsset(
    val assetAlias: String,
    val username: String
) : JsonSerializable() {
    /**
     * Outside the constructor, so two instances with the same alias and username compare equal
     * even if made under different tokens.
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
        return JsonObject(hashMapOf(
            "sharedSecret" to JsonPrimitive(sharedSecret),
            "userToken" to JsonPrimitive(userToken),
            "assetAlias" to JsonPrimitive(assetAlias),
            "username" to JsonPrimitive(username),
        ))
    }

    // JsonPrimitive renders each value as a quoted, escaped JSON string
    override fun getAsStorableJsonString(): String {
        // The stored text omits sharedSecret and userToken.
        return "{ \"type\" : \"GetAssetsOfAccount\", \"assetAlias\": ${JsonPrimitive(assetAlias)}, \"username\":${JsonPrimitive(username)}}"
    }

    override fun getMethodName(): String {
        return "ShareAsset"
    }
}
