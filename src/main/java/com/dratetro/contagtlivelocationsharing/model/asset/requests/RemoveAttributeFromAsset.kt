/*
 * Builds the request that removes a named attribute from an asset, in three forms: a plain map, a
 * JsonObject and a storable JSON text. Both credentials are copied from LocationSharing.client
 * when the object is constructed, so the client must be set up first.
 */
package com.dratetro.contagtlivelocationsharing.model.asset.requests

import com.dratetro.contagtlivelocationsharing.LocationSharing
import com.dratetro.contagtlivelocationsharing.model.JsonSerializable
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

@InternalSerializationApi
data class RemoveAttributeFromAsset(
    val assetAlias: String,
    val attributeName: String
) : JsonSerializable() {
    /**
     * Declared in the body, so equals, hashCode, toString and copy ignore it, and copy reads the
     * client again.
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
            "attributeName" to attributeName
        )
    }

    override fun getAsJsCompatibleJsonString(): JsonElement {
        // The key order of the output follows HashMap iteration, so it need not match the order
        // written here.
        return JsonObject(hashMapOf(
            "sharedSecret" to JsonPrimitive(sharedSecret),
            "userToken" to JsonPrimitive(userToken),
            "assetAlias" to JsonPrimitive(assetAlias),
            "attributeName" to JsonPrimitive(attributeName),
        ))
    }

    // JsonPrimitive renders each value as a quoted, escaped JSON string
    override fun getAsStorableJsonString(): String {
        // The stored form carries only the alias and attribute name, leaving out both credentials.
        return "{ \"type\" : \"GetAssetsOfAccount\", \"assetAlias\": ${JsonPrimitive(assetAlias)}, \"attributeName\":${JsonPrimitive(attributeName)}}"
    }

    override fun getMethodName(): String {
        return "RemoveAttributeFromAsset"
    }

}
