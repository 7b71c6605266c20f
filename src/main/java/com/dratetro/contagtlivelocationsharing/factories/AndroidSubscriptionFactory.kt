/*
 * Builds SubscriptionProperties from a JSON object's "alias" field, which must be present.
 */
package com.dratetro.contagtlivelocationsharing.factories

import com.google.gson.JsonObject

class AndroidSubscriptionFactory {

    fun Create(properties: JsonObject): SubscriptionProperties {
        val alias = properties.get("alias").asString

        return SubscriptionProperties(alias)
    }

}
