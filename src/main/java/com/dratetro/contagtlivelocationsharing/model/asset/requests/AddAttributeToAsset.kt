/*
 * Builds the request that sets one named attribute on the asset identified by assetAlias, and
 * renders it in three shapes from the same fields. sharedSecret and userToken are read from
 * LocationSharing.client when the object is created. They go into the plain map and the JsonObject
 * next to the three caller values, but the storable string leaves them out.
 */
package com.dratetro.contagtlivelocationsharing.model.asset.requests

import com.dratetro.contagtlivelocationsharing.LocationSharing
import com.dratetro.contagtlivelocationsharing.model.JsonSerializable
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

@InternalSerializationApi
data class AddAttributeToAsset(
    val assetAlias: String,
    val attributeName: String,
    val attributeValue: String
) : JsonSerializable() {

    override fun getMethodName(): String {
        return "AddAttributeToAsset"
    }

    /**
     * These are read once, at construction, so a later change to the client's credentials does not
     * reach an existing request. Because they are declared outside the constructor, neither value
     * takes part in the data class's equals, hashCode or copy.
     */
    val sharedSecret = LocationSharing.client.sharedSecret
    val userToken = LocationSharing.client.userToken

    override fun getAsJsonString(): Map<*, *> {
        return hashMapOf(
            "sharedSecret" to sharedSecret,
            "userToken" to userToken,
            "assetAlias" to assetAlias,
            "attributeName" to attributeName,
            "attributeValue" to attributeValue
        )
    }

    override fun getAsStorableJsonString(): String {
        return """{ "type" : "GetAssetsOfAccount", "assetAlias": "$assetAlias", "attributeName":"$attributeName", "attributeValue":"$attributeValue"}"""
    }

    override fun getAsJsCompatibleJsonString(): JsonElement {
        val data = hashMapOf(
            "sharedSecret" to JsonPrimitive(sharedSecret),
            "userToken" to JsonPrimitive(userToken),
            "assetAlias" to JsonPrimitive(assetAlias),
            "attributeName" to JsonPrimitive(attributeName),
            "attributeValue" to JsonPrimitive(attributeValue)
        )

        return JsonObject(data)
    }

}
