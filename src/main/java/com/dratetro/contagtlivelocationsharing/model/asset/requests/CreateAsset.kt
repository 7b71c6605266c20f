/*
 * Describes the request that creates an asset under assetAlias with assetName. It can be handed
 * out as a plain map, a kotlinx JsonObject or a storable JSON string, and getMethodName supplies
 * the call's name. The credentials, fetched from LocationSharing.client at construction, are added
 * to the first two forms only.
 */
package com.dratetro.contagtlivelocationsharing.model.asset.requests

import com.dratetro.contagtlivelocationsharing.LocationSharing
import com.dratetro.contagtlivelocationsharing.model.JsonSerializable
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

@InternalSerializationApi
data class CreateAsset(
    val assetAlias: String,
    val assetName: String
) : JsonSerializable() {

    override fun getMethodName(): String {
        return "CreateAsset"
    }

    /**
     * These are captured when the instance is built. Calling copy() on this data class builds a
     * new instance and reads the client again, so the copy may pick up newer credentials than the
     * original holds.
     */
    val sharedSecret = LocationSharing.client.sharedSecret
    val userToken = LocationSharing.client.userToken

    override fun getAsJsonString(): Map<*, *> {
        return hashMapOf(
            "assetAlias" to assetAlias,
            "assetName" to assetName,
            "sharedSecret" to sharedSecret,
            "userToken" to userToken
        )
    }

    override fun getAsStorableJsonString(): String {
        return """{ "type" : "CreateAsset", "assetAlias" : "$assetAlias", "assetName": "$assetName" }"""
    }

    override fun getAsJsCompatibleJsonString(): JsonElement {
        val data = hashMapOf(
            "assetAlias" to JsonPrimitive(assetAlias),
            "assetName" to JsonPrimitive(assetName),
            "sharedSecret" to JsonPrimitive(sharedSecret),
            "userToken" to JsonPrimitive(userToken)
        )

        return JsonObject(data)
    }

}
