/*
 * Converts JSON values and arbitrary objects into React Native bridge WritableArray and
 * WritableMap trees. toMap and fromJsonArray call each other to handle nested arrays and objects.
 * Any value that is not a boolean, number, string or JSONArray goes to toMap, which turns
 * non-JSONObject input into JSON text with Gson and parses it back as a JSONObject. Long and Float
 * values are written as doubles.
 */
package com.bririrex.util

import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Utils {
    companion object {
        /**
         * Copies elements in index order. The size check is needed because a do-while runs its
         * body once before testing, and get(0) on an empty array throws JSONException, so an empty
         * input yields an empty WritableArray.
         */
        @Throws(JSONException::class)
        private fun fromJsonArray(data: JSONArray): WritableArray {
            val writableArray = WritableNativeArray()
            var i = 0
            val size = data.length()
            if (size > 0) {
                do {
                    val value = data.get(i++)
                    if (value is Boolean) {
                        writableArray.pushBoolean(value)
                    } else if (value is Int) {
                        writableArray.pushInt(value)
                    } else if (value is Long) {
                        // A Long such as 5 is pushed as 5.0.
                        writableArray.pushDouble(value.toDouble())
                    } else if (value is Float) {
                        writableArray.pushDouble(value.toDouble())
                    } else if (value is Double) {
                        writableArray.pushDouble(value)
                    } else if (value is String) {
                        writableArray.pushString(value)
                    } else if (value is JSONArray) {
                        writableArray.pushArray(fromJsonArray(value))
                    } else {
                        // Anything else, such as a nested JSONObject, is converted through toMap.
                        writableArray.pushMap(toMap(value))
                    }
                } while (i < size)
            }
            return writableArray
        }

        /**
         * Accepts any Iterable, not only JSON data, and expands JSONArray elements through
         * fromJsonArray.
         */
        @Throws(JSONException::class)
        fun toArray(data: Iterable<Any>): WritableArray {
            val writableArray = WritableNativeArray()
            for (i in data) {
                if (i is Boolean) {
                    writableArray.pushBoolean(i);
                } else if (i is Int) {
                    writableArray.pushInt(i);
                } else if (i is Float) {
                    writableArray.pushDouble(i.toDouble());
                } else if (i is Double) {
                    writableArray.pushDouble(i);
                } else if (i is String) {
                    writableArray.pushString(i);
                } else if (i is JSONArray) {
                    writableArray.pushArray(fromJsonArray(i));
                } else {
                    writableArray.pushMap(toMap(i))
                }
            }
            return writableArray;
        }

        /**
         * A JSONObject is used as it is. Any other input, such as an object with fields a=1 and
         * b="x", is first turned by Gson into {"a":1,"b":"x"}, and each key is then copied with a
         * typed setter.
         */
        fun toMap(data: Any?): WritableMap {
            val writableMap = WritableNativeMap()
            val json: JSONObject = if (data is JSONObject) data else JSONObject(Gson().toJson(data))
            val keyIterator: Iterator<*> = json.keys()
            while (keyIterator.hasNext()) {
                val key: String = keyIterator.next() as String
                val value: Any = json.get(key)
                if (value is Boolean) {
                    writableMap.putBoolean(key, value)
                } else if (value is Int) {
                    writableMap.putInt(key, value)
                } else if (value is Long) {
                    writableMap.putDouble(key, value.toDouble())
                } else if (value is Float) {
                    writableMap.putDouble(key, value.toDouble())
                } else if (value is Double) {
                    writableMap.putDouble(key, value)
                } else if (value is String) {
                    writableMap.putString(key, value)
                } else if (value is JSONArray) {
                    writableMap.putArray(key, fromJsonArray(value))
                } else {
                    // A nested JSONObject comes back here directly, with no Gson round trip.
                    writableMap.putMap(key, toMap(value))
                }
            }
            return writableMap
        }
    }
}
