/*
 * Builds the JSON bodies for the batched endpoint and names the keys of its parameters.
 * createBasicJSON and createLoginJSON read resource strings through
 * Configuration.loggingBaseContext, so that context must be set before either is called. The
 * toString of each enum constant returns its key as sent in the JSON rather than the constant
 * name, so the constants can be used directly as keys.
 */
package com.dratetro.cps.networking;

import android.content.Context;

import com.dratetro.R;
import com.dratetro.cps.Configuration;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * Bodies of the backend's batched endpoint: the basic block (protocol version, API key, locale),
 * the login parameters, and the keys of the functions' parameters.
 */
public class JSON {

    /** Protocol version of the batched endpoint. */
    private static final int VERSION = 14;

    public enum Login {
        TOKEN("userToken");

        private final String key;

        Login(String key) {
            this.key = key;
        }

        @Override
        public String toString() {
            // Returns the JSON key, so TOKEN prints as userToken.
            return key;
        }
    }

    public enum GetWiFiData {
        POSITION_LAT("lat"),
        POSITION_LON("lon"),
        DEVICE("device"),
        IDENTIFIER("identifier");

        private final String key;

        GetWiFiData(String key) {
            this.key = key;
        }

        @Override
        public String toString() {
            return key;
        }
    }

    /**
     * @return {"v":14,"apiKey":conf_api_key,"i18n":"language_COUNTRY"}
     */
    public static JSONObject createBasicJSON() {
        Context context = Configuration.loggingBaseContext;
        JSONObject json = new JSONObject();
        try {
            json.put("v", VERSION);
            json.put("apiKey", context.getString(R.string.conf_api_key));
            Locale locale = Locale.getDefault();
            // Joins the language and country with an underscore, giving en_US, for example. A
            // locale with no country gives a trailing underscore, such as en_.
            json.put("i18n", locale.getLanguage() + "_" + locale.getCountry());
        } catch (JSONException e) {
            // A JSONException from put is wrapped in an unchecked exception, so callers need no
            // catch.
            throw new IllegalStateException(e);
        }
        return json;
    }

    /**
     * @return {"username":conf_api_user,"password":conf_api_password}
     */
    public static JSONObject createLoginJSON() {
        Context context = Configuration.loggingBaseContext;
        JSONObject json = new JSONObject();
        try {
            json.put("username", context.getString(R.string.conf_api_user));
            json.put("password", context.getString(R.string.conf_api_password));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
