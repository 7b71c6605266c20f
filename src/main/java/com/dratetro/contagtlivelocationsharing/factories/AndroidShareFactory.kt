/*
 * Reads share settings from a JSON object into ShareProperties; "alias" must be present, while the
 * other four keys may be absent and become null.
 */
package com.dratetro.contagtlivelocationsharing.factories

import com.google.gson.JsonObject

class AndroidShareFactory {

    fun Create(properties: JsonObject): ShareProperties {
        val alias = properties.get("alias").asString
        val validForMinutes = properties.get("validForMinutes")?.asInt
        var buildingId = properties.get("buildingId")?.asInt
        val floor = properties.get("floor")?.asInt
        val forceRecreate = properties.get("forceRecreate")?.asBoolean

        return ShareProperties(alias, validForMinutes, buildingId, floor, forceRecreate)
    }
}
