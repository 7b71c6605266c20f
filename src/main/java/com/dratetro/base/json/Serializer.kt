/*
 * Wraps one shared Json configuration. Single values, lists and sets are encoded through it, and
 * decoded Freezable objects have conditionalFreeze applied before they are returned.
 */
package com.dratetro.base.json

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.json.Json

@Serializable
sealed class Serializer {
    companion object {
        /**
         * Lenient parsing and ignored unknown keys accept loose or extra input, coercion replaces
         * invalid values with defaults, and encodeDefaults writes every field.
         */
        private val json = Json {
            isLenient = true
            prettyPrint = false
            encodeDefaults = true
            ignoreUnknownKeys = true
            coerceInputValues = true
        }

        /**
         * The result is typed as Freezable rather than T, so callers must cast to use the concrete
         * type.
         */
        fun <T : Freezable> decode(clazz: DeserializationStrategy<T>, jsonString: String): Freezable {
            return json.decodeFromString(clazz, jsonString).conditionalFreeze()
        }

        fun <T> encode(clazz: SerializationStrategy<T>, data: T): String {
            return json.encodeToString(clazz, data)
        }

        fun <T> encode(clazz: KSerializer<T>, data: List<T>): String {
            return json.encodeToString(ListSerializer(clazz), data)
        }

        fun <T> encode(clazz: KSerializer<T>, data: Set<T>): String {
            return json.encodeToString(SetSerializer(clazz), data)
        }
    }
}
