package com.dratetro.app.android.dratetro.core.networking;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Parses boolean fields that may be sent either as true/false or as 0/1.
 *
 */
class JsonBooleanDeserializer implements JsonDeserializer<Boolean> {
	@Override
	public Boolean deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		Boolean result = null;
		try {
			// A true boolean short-circuits and a false boolean yields false. The number 1 gives
			// false from getAsBoolean, so the integer check decides: 1 yields true and 0 yields false.
			result = json.getAsBoolean()
					|| !(json.isJsonPrimitive() && json.getAsJsonPrimitive().isBoolean()) && json.getAsInt() != 0;
		} catch (NumberFormatException ignored) {
		}
		return result;
	}
}
