/*
 * Describes a ShareLocation call at a latitude and longitude, with an optional alias, validity,
 * building, floor and recreate flag. The map and JsonObject forms carry lat, lon, secret and
 * token, and add each optional field only when it is non-null. The storable string keeps the type
 * tag and the non-null optional fields, but no coordinates or credentials.
 */
package com.dratetro.contagtlivelocationsharing.model

import com.dratetro.contagtlivelocationsharing.LocationSharing
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

@InternalSerializationApi
data class ShareLocation(
    val lat: Double,
    val lon: Double,
    val alias: String?,
    val validForMinutes: Int?,
    val building_id: Int?,
    val floor: Int?,
    val forceRecreate: Boolean?
) : JsonSerializable() {
    override fun getMethodName(): String {
        return "ShareLocation"
    }

    override fun getAsJsonString(): Map<*, *> {
        val res: HashMap<String, Any> = hashMapOf(
            "sharedSecret" to this.sharedSecret,
            "userToken" to this.userToken,
            "lat" to lat,
            "lon" to lon
        )

        alias?.let { res["alias"] = it }
        validForMinutes?.let { res["validForMinutes"] = it }
        building_id?.let { res["building_id"] = it }
        floor?.let { res["floor"] = it }
        forceRecreate?.let { res["forceRecreate"] = it }

        return res
    }

    override fun getAsJsCompatibleJsonString(): JsonElement {
        val res: MutableMap<String, JsonElement> = hashMapOf(
            "sharedSecret" to JsonPrimitive(this.sharedSecret),
            "userToken" to JsonPrimitive(this.userToken),
            "lat" to JsonPrimitive(this.lat),
            "lon" to JsonPrimitive(this.lon)
        )

        alias?.let { res["alias"] = JsonPrimitive(it) }
        validForMinutes?.let { res["validForMinutes"] = JsonPrimitive(it) }
        building_id?.let { res["building_id"] = JsonPrimitive(it) }
        floor?.let { res["floor"] = JsonPrimitive(it) }
        forceRecreate?.let { res["forceRecreate"] = JsonPrimitive(it) }

        return JsonObject(res)
    }

    override fun getAsStorableJsonString(): String {
        var json = "{ \"type\" : \"share\","
        if (this.alias != null) json += "\"alias\" : \"${this.alias}\","
        if (this.validForMinutes != null) json += "\"validForMinutes\" : ${this.validForMinutes},"
        if (this.building_id != null) json += "\"building_id\" : ${this.building_id},"
        if (this.floor != null) json += "\"floor\" : ${this.floor},"
        if (this.forceRecreate != null) json += "\"forceRecreate\" : ${this.forceRecreate},"
        // Every appended piece ends in a comma, the type header included, so dropping the last
        // character removes exactly one trailing comma. Alias "home" with floor 2 gives { "type" :
        // "share","alias" : "home","floor" : 2}, and no optional fields give { "type" : "share"}.
        json = json.substring(0, json.length - 1)

        json +=  "}"
        return json
    }

    /**
     * Read from the shared client when the object is constructed.
     */
    val sharedSecret = LocationSharing.client.sharedSecret
    val userToken = LocationSharing.client.userToken
}
