/*
 * Chooses a properties factory by the JSON "type" field; values other than "share" or
 * "subscription" return null.
 */
package com.dratetro.contagtlivelocationsharing.factories

import com.dratetro.contagtlivelocationsharing.model.Properties
import com.google.gson.JsonObject

class AndroidFactory {

    fun Create(properties: JsonObject?): Properties? {
        // A null object or absent "type" key makes this null, so null is returned.
        val type = properties?.get("type")?.asString

        return if (properties != null && type == "share")
            return AndroidShareFactory().Create(properties!!)
        else if (properties != null && type == "subscription")
            return AndroidSubscriptionFactory().Create(properties!!)
        else
            null
    }

}
