/*
 * Serializes any object to a JSON string, creating a new Gson instance on each call.
 */
package com.dratetro.contagtlivelocationsharing.json

import com.google.gson.Gson

class Json {

    fun stringify(any: Any): String = Gson().toJson(any)

}
