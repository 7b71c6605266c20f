package com.dratetro.contagtlivelocationsharing.model

import kotlinx.serialization.json.JsonElement

/**
 * A server function as a request part: its name for "functions", its parameters for the numbered
 * key ([BaseModel.addApiMethod]), and its JS and storable forms.
 */
abstract class JsonSerializable {
    abstract fun getMethodName(): String
    abstract fun getAsJsonString(): Map<*, *>
    abstract fun getAsJsCompatibleJsonString(): JsonElement
    abstract fun getAsStorableJsonString(): String
}
