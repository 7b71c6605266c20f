/*
 * Builds a search request for assets matching searchKey within radius of a point. LatLon is
 * flattened into separate lat and lon keys in every form. The credentials from
 * LocationSharing.client are read at construction and added to the map and JsonObject forms, but
 * not to the storable string.
 */
package com.dratetro.contagtlivelocationsharing.model.asset.requests

import com.dratetro.contagtlivelocationsharing.LocationSharing
import com.dratetro.contagtlivelocationsharing.model.JsonSerializable
import com.dratetro.contagtlivelocationsharing.model.LatLon
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

@InternalSerializationApi
data class FindAsset(
    val searchKey: String,
    val latLon: LatLon,
    val radius: Int
) : JsonSerializable() {

    override fun getMethodName(): String {
        return "FindAsset"
    }

    val sharedSecret = LocationSharing.client.sharedSecret
    val userToken = LocationSharing.client.userToken

    override fun getAsJsonString(): Map<*, *> {
        return hashMapOf(
            "sharedSecret" to sharedSecret,
            "userToken" to userToken,
            "searchKey" to searchKey,
            "lat" to latLon.lat,
            "lon" to latLon.lon,
            "radius" to radius
        )
    }

    override fun getAsStorableJsonString(): String {
        // All three numbers are placed inside quotes, so in this form they are stored as strings.
        // For example, radius 500 becomes "radius":"500", whereas getAsJsCompatibleJsonString
        // below emits radius as the JSON number 500.
        return """{ "type" : "GetAssetsOfAccount", "searchKey": "$searchKey", "lat":"${latLon.lat}", "lon":"${latLon.lon}", "radius":"$radius"}"""
    }

    override fun getAsJsCompatibleJsonString(): JsonElement {
        val data = hashMapOf(
            "sharedSecret" to JsonPrimitive(sharedSecret),
            "userToken" to JsonPrimitive(userToken),
            "searchKey" to JsonPrimitive(searchKey),
            "lat" to JsonPrimitive(latLon.lat),
            "lon" to JsonPrimitive(latLon.lon),
            "radius" to JsonPrimitive(radius)
        )

        return JsonObject(data)
    }

}
