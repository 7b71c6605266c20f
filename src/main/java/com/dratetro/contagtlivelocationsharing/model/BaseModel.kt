/*
 * Builds one batched API request: addApiMethod appends each method's name to a comma-joined
 * functions list and its parameter map to the shared map, and toJsonString adds strict, the
 * credentials and the version before serializing it all.
 */
package com.dratetro.contagtlivelocationsharing.model

import com.dratetro.contagtlivelocationsharing.LocationSharing
import com.dratetro.contagtlivelocationsharing.json.Json
import kotlinx.serialization.InternalSerializationApi

@InternalSerializationApi
open class BaseModel(val strict: Boolean) {

    var map: HashMap<String, Any> = hashMapOf()
    var functions: String? = null

    val userToken = LocationSharing.client.apiUserToken
    val apiKey = LocationSharing.client.apiKey
    val v = LocationSharing.client.apiVersion

    open fun addApiMethod(method: JsonSerializable) {
        functions = if (functions == null) {
            method.getMethodName()
        } else {
            functions + "," + method.getMethodName()
        }
        // The key is the current entry count, so methods added first get "0", "1" and so on;
        // entries added by toJsonString raise that count.
        map[map.size.toString()] = method.getAsJsonString()
    }

    open fun toJsonString(): String {
        map["strict"] = strict
        map["apiKey"] = apiKey
        map["userToken"] = userToken
        map["v"] = v

        if (functions != null) {
            map["functions"] = functions!!
        }
        return Json().stringify(map)
    }

    fun fromString(): Any {
        TODO("not implemented")
    }
}
