/*
 * Turns the backend's JSON envelope into a StrictResponse: success flag, error code, error text,
 * auth value and a multimap of function results. Each key under "response" names a backend
 * function whose declared result type drives Gson parsing. An array value yields one multimap
 * entry per element under the same key, so repeated calls of one function keep all their results.
 * The injected Gson does the per-result parsing, while this class only handles the envelope.
 */
package com.dratetro.app.android.dratetro.core.networking;

import android.text.TextUtils;

import com.dratetro.app.android.dratetro.base.data.BackendFunctionRawResult;
import com.dratetro.app.android.dratetro.base.data.BackendFunctionResult;
import com.google.common.collect.ArrayListMultimap;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import timber.log.Timber;

/**
 * In order to allow for functions with the same name to exist in the response, e.g. "getLocationsByCodes", this
 * deserializer collects the results of each function in a multimap.
 */
class JsonResponseDeserializer implements JsonDeserializer<UnifiedBackendRequest.StrictResponse> {
	/**
	 * Gson used for the result objects, separate from the context passed to deserialize.
	 */
	private final Gson gson;

	JsonResponseDeserializer(Gson gson) {
		this.gson = gson;
	}

	@Override
	public UnifiedBackendRequest.StrictResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		// Any non-object body deserializes to null.
		if (json.isJsonObject()) {
			JsonObject jsonObject = (JsonObject) json;
			// A missing errorCode means 0.
			int errorCode = 0;
			if (jsonObject.has("errorCode")) {
				errorCode = jsonObject.get("errorCode").getAsInt();
			}
			String error = null;
			// "error" takes precedence; "message" is used only when "error" is absent or JSON
			// null.
			if (jsonObject.has("error") && !jsonObject.get("error").isJsonNull()) {
				error = jsonObject.get("error").getAsString();
			} else if (jsonObject.has("message") && !jsonObject.get("message").isJsonNull()) {
				error = jsonObject.get("message").getAsString();
			}
			String auth = null;
			if (jsonObject.has("auth") && !jsonObject.get("auth").isJsonNull()) {
				auth = jsonObject.get("auth").getAsString();
			}
			UnifiedBackendRequest.StrictResponse result;
			// "success" is read with no presence check, so every object reply must contain it.
			result = new UnifiedBackendRequest.StrictResponse(
					jsonObject.get("success").getAsBoolean(),
					errorCode,
					error,
					auth,
					ArrayListMultimap.create()
			);
			if (jsonObject.has("response")) {
				// The value of "response" is cast straight to an object.
				jsonObject = (JsonObject) jsonObject.get("response");
				for (String key : jsonObject.keySet()) {

					UnifiedBackendRequest.Builder.Function function = UnifiedBackendRequest.Builder.Function.get(key);
					JsonElement value = jsonObject.get(key);
					Class resultType = function.getResultType();
					// Example: "getLocationsByCodes": [{...}, {...}, null, ""] stores the two
					// parsed results and one null under that key; the empty string is skipped.
					if (value.isJsonArray()) {
						for (JsonElement entry : value.getAsJsonArray()) {
							// Objects, arrays and non-empty primitives are parsed; empty strings
							// are ignored.
							if (entry.isJsonObject() || entry.isJsonArray() ||
									(entry.isJsonPrimitive() && !TextUtils.isEmpty(entry.getAsString()))) {
								try {
									// A single bad element is logged and skipped, so the rest of
									// the array is still parsed.
									BackendFunctionResult resultEntry = (BackendFunctionResult) gson.fromJson(entry, resultType);
									// Raw result types also keep the element's original JSON text.
									if (BackendFunctionRawResult.class.isAssignableFrom(resultType)) {
										((BackendFunctionRawResult) resultEntry).setRawJson(entry.toString());
									}
									result.put(key, resultEntry);
								} catch (Exception e) {
									// Just print the exception, but normally continue processing
									Timber.e(e, "Received unexpected/invalid JSON for %s, was %s", resultType, entry.toString());
								}

							} else if (entry.isJsonNull()) {
								result.put(key, null);
							}
						}
					} else {
						// Unlike array elements, a parse failure here is not caught and aborts the
						// whole response.
						BackendFunctionResult resultEntry = (BackendFunctionResult) gson.fromJson(value, resultType);
						if (BackendFunctionRawResult.class.isAssignableFrom(resultType)) {
							((BackendFunctionRawResult) resultEntry).setRawJson(value.toString());
						}
						// Stored under the function's own name instead of the raw JSON key.
						result.put(function.getName(), resultEntry);
					}
				}
			}
			return result;
		}
		return null;
	}

}
