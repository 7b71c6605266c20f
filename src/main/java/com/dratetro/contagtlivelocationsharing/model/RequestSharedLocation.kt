/*
 * Describes a RequestSharedLocation call for one alias and renders it three ways: a plain map for
 * BaseModel batching, a kotlinx JsonObject, and a storable string tagged as a subscription. The
 * secret and token come from LocationSharing.client when the object is built.
 */
package com.dratetro.contagtlivelocationsharing.model

import com.dratetro.contagtlivelocationsharing.LocationSharing
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

@InternalSerializationApi
data class RequestSharedLocation(
    val alias: String
) : JsonSerializable() {
    override fun getMethodName(): String {
        return "RequestSharedLocation"
    }

    override fun getAsJsonString(): Map<*, *> {
        return hashMapOf(
            "alias" to this.alias,
            "sharedSecret" to this.sharedSecret,
            "userToken" to this.userToken
        )
    }

    override fun getAsJsCompatibleJsonString(): JsonElement {
        val res: MutableMap<String, JsonElement> = hashMapOf(
            "alias" to JsonPrimitive(this.alias),
            "sharedSecret" to JsonPrimitive(this.sharedSecret),
            "userToken" to JsonPrimitive(this.userToken),
        )

        return JsonObject(res)
    }

    /**
     * The stored form keeps only the type tag and alias, and leaves out the secret and token.
     */
    override fun getAsStorableJsonString(): String {
        return "{ \"type\" : \"subscription\", \"alias\": \"${this.alias}\" }"
    }

    /**
     * Captured once, at construction.
     */
    val sharedSecret = LocationSharing.client.sharedSecret
    val userToken = LocationSharing.client.userToken
}
