/*
 * Turns Kotlin objects and org.json values into React Native bridge maps and arrays. An input that
 * is not already a JSONObject is serialized by one shared Gson instance and re-parsed as a
 * JSONObject, whose keys are then copied by runtime type. toMap and toWritableArray call each
 * other for nested objects and arrays, while toArray starts from a Kotlin Iterable. The extension
 * functions are receiver-style shortcuts for the same conversions.
 */
package com.reactlibrary

import com.dratetro.app.android.dratetro.base.data.Strouble
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.google.gson.GsonBuilder
import com.google.gson.JsonNull
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializer
import org.json.JSONArray
import org.json.JSONObject
import org.threeten.bp.OffsetTime
import org.threeten.bp.format.DateTimeFormatter

class Utils {
    companion object {
        /**
         * serializeNulls keeps null fields as keys, and OffsetTime is written as an ISO
         * offset-time string. A Strouble is written as its inner value, or as JSON null when that
         * value is null.
         */
        private val gson = GsonBuilder()
            .serializeNulls()
            .registerTypeAdapter(
                OffsetTime::class.java,
                JsonSerializer<OffsetTime> { value, _, _ ->
                    return@JsonSerializer value?.let { JsonPrimitive(it.format(DateTimeFormatter.ISO_OFFSET_TIME)) }
                        ?: JsonNull.INSTANCE
                })
            .registerTypeAdapter(
                Strouble::class.java,
                JsonSerializer<Strouble> { value, _, _ ->
                    return@JsonSerializer value.value?.let { JsonPrimitive(it) }
                        ?: JsonNull.INSTANCE
                })
            .create()

        private fun toWritableArray(data: JSONArray): WritableArray {
            val array = WritableNativeArray()
            // size holds the last index, not the count: a length of 3 loops over 0..2, and an
            // empty array gives -1, so the loop is skipped.
            val size = data.length() - 1

            if (size >= 0) {
                for (i in 0..size)
                {
                    // Int is tested before the general Number branch, so ints stay ints while Long
                    // or other numerics become doubles. JSONObject.NULL and nested objects fall to
                    // toMap(value, false).
                    when (val value = data.get(i)) {
                        is Boolean -> array.pushBoolean(value)
                        is Int -> array.pushInt(value)
                        is Float -> array.pushDouble(value.toDouble())
                        is Double -> array.pushDouble(value)
                        is Number -> array.pushDouble(value.toDouble())
                        is String -> array.pushString(value)
                        is JSONArray -> array.pushArray(toWritableArray(value))
                        else -> array.pushMap(toMap(value, false))
                    }
                }
            }

            return array
        }

        @JvmName("toMapExtension")
        fun Any?.toMap(): WritableMap? = toMap(this)

        /**
         * Without the JvmName, this extension and toArray(Iterable) would compile to the same JVM
         * signature.
         */
        @JvmName("toArrayExtension")
        fun Iterable<Any?>.toArray(): WritableArray = toArray(this)

        fun toArray(data: Iterable<Any?>): WritableArray {
            val array = WritableNativeArray()

            for (value in data) {
                when {
                    value is Boolean -> array.pushBoolean(value)
                    value is Int -> array.pushInt(value)
                    value is Float -> array.pushDouble(value.toDouble())
                    value is Double -> array.pushDouble(value)
                    value is String -> array.pushString(value)
                    // A JSONArray element is walked entry by entry. Any other object, including a
                    // null, goes through toMap with forceNullToEmptyMap false.
                    value is JSONArray -> array.pushArray(toWritableArray(value))
                    else -> array.pushMap(toMap(value, false))
                }
            }

            return array
        }

        fun toMap(data: Any?, forceNullToEmptyMap: Boolean = true): WritableMap? {
            // JSONObject.NULL's equals also accepts a plain null, so both hit this branch. The
            // top-level default gives an empty map, while nested calls pass false and leave a null
            // entry.
            if (JSONObject.NULL == data) return if (forceNullToEmptyMap) WritableNativeMap() else null

            val map = WritableNativeMap()
            // The Gson round trip only works for values that serialize to a JSON object. A String
            // or number, for example, makes the JSONObject constructor throw a JSONException.
            val dataObject = if (data is JSONObject) data else JSONObject(gson.toJson(data))
            val keys = dataObject.keys()

            while (keys.hasNext()) {
                val key = keys.next()
                // The type branches match toWritableArray's, so nested values convert the same way
                // whether they sit in a map or in an array.
                when (val value = dataObject.get(key)) {
                    is Boolean -> map.putBoolean(key, value)
                    is Int -> map.putInt(key, value)
                    is Float -> map.putDouble(key, value.toDouble())
                    is Double -> map.putDouble(key, value)
                    is Number -> map.putDouble(key, value.toDouble())
                    is String -> map.putString(key, value)
                    is JSONArray -> map.putArray(key, toWritableArray(value))
                    else -> map.putMap(key, toMap(value, false))
                }
            }

            return map
        }
    }
}
