/*
 * Gson deserializer that reads a JSON element as text and returns what Utils().unzipBase64String
 * makes of it, so the field holds that result.
 */
package com.dratetro.app.android.dratetro.base.data

import com.dratetro.app.android.dratetro.base.Utils
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class Base64UnzipTypeAdapter : JsonDeserializer<String> {

    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?,
    ): String {
        // When Gson supplies no element, the safe call yields null, and unzipBase64String must
        // handle the null.
        val base64String = json?.asString
        return Utils().unzipBase64String(base64String)
    }

}
