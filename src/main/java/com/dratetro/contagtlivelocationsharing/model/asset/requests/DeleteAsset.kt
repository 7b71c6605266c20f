/*
 * Represents the request that deletes the asset named by assetAlias, its only caller-supplied
 * value. Both outgoing forms, the JsonObject and the plain map, pair the alias with sharedSecret
 * and userToken taken from LocationSharing.client at construction. getAsStorableJsonString keeps
 * just the type and the alias.
 */
package com.dratetro.contagtlivelocationsharing.model.asset.requests

import com.dratetro.contagtlivelocationsharing.LocationSharing
import com.dratetro.contagtlivelocationsharing.model.JsonSerializable
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

@InternalSerializationApi
data class DeleteAsset(
    val assetAlias: String
) : JsonSerializable() {

    override fun getMethodName(): String {
        return "DeleteAsset"
    }

    /**
     * These are not constructor parameters, so two DeleteAsset objects with the same alias compare
     * equal even if they were built under different credentials.
     */
    val sharedSecret = LocationSharing.client.sharedSecret
    val userToken = LocationSharing.client.userToken

    override fun getAsJsCompatibleJsonString(): JsonElement {
        val data = hashMapOf(
            "assetAlias" to JsonPrimitive(assetAlias),
            "sharedSecret" to JsonPrimitive(sharedSecret),
            "userToken" to JsonPrimitive(userToken)
        )

        return JsonObject(data)
    }

    override fun getAsJsonString(): Map<*, *> {
        return hashMapOf(
            "assetAlias" to assetAlias,
            "sharedSecret" to sharedSecret,
            "userToken" to userToken
        )
    }

    override fun getAsStorableJsonString(): String {
        return """{ "type" : "DeleteAsset", "assetAlias" : "$assetAlias" }"""
    }


}
