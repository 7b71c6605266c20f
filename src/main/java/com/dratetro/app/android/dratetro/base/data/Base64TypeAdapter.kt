/*
 * Gson deserializer that turns a JSON string value into the String returned by Utils().debase64,
 * so the field holds that result instead of the raw text.
 */
package com.dratetro.app.android.dratetro.base.data

import com.dratetro.app.android.dratetro.base.Utils
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class Base64TypeAdapter : JsonDeserializer<String> {

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?,
    ): String {
        // A missing element leaves this null, and the null is passed on to debase64.
        val base64String = json?.asString
        return Utils().debase64(base64String)
    }

}
