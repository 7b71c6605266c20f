/*
 * Describes the GetAssetsOfAccount request, whose payload holds only sharedSecret and userToken.
 * Both values are taken from LocationSharing.client when the object is built. The storable form
 * carries only the type name.
 */
package com.dratetro.contagtlivelocationsharing.model.asset.requests

import com.dratetro.contagtlivelocationsharing.LocationSharing
import com.dratetro.contagtlivelocationsharing.model.JsonSerializable
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

@InternalSerializationApi
data class GetAssetsOfAccount(
    val none: String?
) : JsonSerializable() {

    override fun getMethodName(): String {
        return "GetAssetsOfAccount"
    }

    /**
     * Both values are read at construction, so a request built before the client's token changes
     * keeps sending the old one.
     */
    val sharedSecret = LocationSharing.client.sharedSecret
    val userToken = LocationSharing.client.userToken

    override fun getAsJsonString(): Map<*, *> {
        return hashMapOf(
            "sharedSecret" to sharedSecret,
            "userToken" to userToken
        )
    }

    /**
     * Unlike the other two forms, this one holds no credentials and no instance data, so it is
     * identical for every instance.
     */
    override fun getAsStorableJsonString(): String {
        return """{ "type" : "GetAssetsOfAccount" }"""
    }

    override fun getAsJsCompatibleJsonString(): JsonElement {
        val data = hashMapOf(
            "sharedSecret" to JsonPrimitive(sharedSecret),
            "userToken" to JsonPrimitive(userToken)
        )

        return JsonObject(data)
    }

}
