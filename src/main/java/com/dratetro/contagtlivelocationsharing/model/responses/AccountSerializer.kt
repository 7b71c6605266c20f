/*
 * Converts Account to and from JSON so that a missing, null or non-primitive profile picture entry
 * yields null rather than an error. Decoding reads fields by name from a JSON object, and encoding
 * writes them by index.
 */
package com.dratetro.contagtlivelocationsharing.model.responses

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * A custom serializer and deserializer for an [Account], specifically to handle [Account] models
 * that contain a null [Account.profilePictureUri], ensuring the class resolves in a non-null
 * instance.
 */
@Serializer(forClass = Account::class)
object AccountSerializer : KSerializer<Account> {

    override fun deserialize(decoder: Decoder): Account {
        // Only works with a JSON decoder, since any other decoder makes this cast throw, and an
        // element that is not an object makes jsonObject throw.
        val jsonObject = (decoder as JsonDecoder).decodeJsonElement().jsonObject
        var profilePictureUri: String? = null
        if (jsonObject.containsKey("profilePictureUri")) {
            try {
                val id = jsonObject["id"]!!.jsonPrimitive.int
                val username = jsonObject["username"]!!.jsonPrimitive.content
                // contentOrNull turns a JSON null into null, while an object or array here makes
                // jsonPrimitive throw and sends control to the fallback below.
                profilePictureUri = jsonObject["profilePictureUri"]!!.jsonPrimitive.contentOrNull
                return Account(id, username, profilePictureUri)
            } catch (e: Exception) {
                // Example: {"id":5,"username":"a","profilePictureUri":{}} gives Account(5, "a",
                // null), and a missing id or username throws again here.
                val id = jsonObject["id"]!!.jsonPrimitive.int
                val username = jsonObject["username"]!!.jsonPrimitive.content
                return Account(id, username, null)
            }
        } else {
            val id = jsonObject["id"]!!.jsonPrimitive.int
            val username = jsonObject["username"]!!.jsonPrimitive.content
            return Account(id, username, profilePictureUri)
        }
    }

    override fun serialize(encoder: Encoder, value: Account) {
        val composite = encoder.beginStructure(descriptor)
        // Indices 0, 1 and 2 must follow the descriptor's order of id, username and
        // profilePictureUri.
        composite.encodeIntElement(descriptor, 0, value.id)
        composite.encodeStringElement(descriptor, 1, value.username)
        composite.encodeNullableSerializableElement(
            descriptor,
            2,
            String.serializer(),
            value.profilePictureUri
        )
        composite.endStructure(descriptor)
    }
}
