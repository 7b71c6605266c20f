package com.dratetro.app.android.dratetro.base.persistence

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import androidx.annotation.StringRes
import com.dratetro.app.android.dratetro.base.AesCbcWithIntegrity
import com.dratetro.app.android.dratetro.base.data.Frontend
import com.dratetro.app.android.dratetro.core.R
import com.google.gson.Gson
import java.security.GeneralSecurityException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import timber.log.Timber

/**
 * The app's settings and remembered state, each stored under its key in the default
 * SharedPreferences. Keys that the deprecated core.persistence.preferences.Preferences already used
 * are kept, so stored values stay readable. A preference with no stored value reads as its default.
 * Listeners are told when setValue changes a stored value.
 */
enum class Preferences(
    val type: Type,
    private val key: String,
    private val default: Any?,
    @StringRes private val nameResource: Int? = null,
    @StringRes private val descriptionResource: Int? = null,
) {
    ACCESSIBILITY_LANGUAGE(Type.BOOLEAN, "pref_key_accessibility_language", false,
        R.string.preference_accessibility_language, R.string.preference_accessibility_language_description),
    ACCESSIBILITY_NOTIFICATIONS(Type.BOOLEAN, "pref_key_accessibility_notifications", false,
        R.string.preference_accessibility_notifications, R.string.preference_accessibility_notifications_description),
    /** The routing flavour used for accessible routes; the app stores 1 (on) or nothing (off). */
    ACCESSIBILITY_ROUTING(Type.INTEGER, "pref_key_accessibility_routing", null,
        R.string.preference_accessibility_routing, R.string.preference_accessibility_routing_description),
    APP_STATE_API_TOKEN(Type.STRING, "pref_key_app_state_api_token", null),
    /** The guide whose cache was last prepared. */
    APP_STATE_CACHE_PREPARED(Type.INTEGER, "pref_key_app_state_cache_prepared", null),
    APP_STATE_LAST_POSITION(Type.LOCATION, "pref_key_location_user_last", null),
    APP_STATE_LAST_TAG(Type.STRING, "loadBuildingWithTagId", null),
    APP_STATE_LOCALE(Type.STRING, "pref_key_app_state_locale", null),
    APP_STATE_REFERRAL_PROCESSED(Type.BOOLEAN, "pref_key_app_state_referral_processed", false),
    CONTENT_AUDIO_STREAM(Type.BOOLEAN, "pref_key_audio_guide_enable_streaming", true,
        R.string.preference_content_audio_stream, R.string.preference_content_audio_stream_description),
    CONTENT_NOTIFICATION(Type.BOOLEAN, "pref_key_content_notification", true,
        R.string.preference_content_notification, R.string.preference_content_notification_description),
    CRASH_REPORTING(Type.BOOLEAN, "pref_key_crash_reporting", false,
        R.string.preference_crash_reporting, R.string.preference_crash_reporting_description),
    /** Version of the backend's database exporter; the cache database's schema version follows it. */
    DATABASE_EXPORTER_VERSION(Type.INTEGER, "pref_key_database_exporter_version", 0),
    MAP_OSM(Type.BOOLEAN, "pref_key_outside_osm_enabled", true,
        R.string.preference_map_osm, R.string.preference_map_osm_description),
    MAP_TILT(Type.BOOLEAN, "map_auto_tilt", false,
        R.string.preference_map_tilt, R.string.preference_map_tilt_description),
    POSITIONING_BLE(Type.BOOLEAN, "pref_key_bt_enabled", true,
        R.string.preference_positioning_ble, R.string.preference_positioning_ble_description),
    POSITIONING_GNSS(Type.BOOLEAN, "pref_key_gps_enabled", true,
        R.string.preference_positioning_gnss, R.string.preference_positioning_gnss_description),
    POSITIONING_STEP(Type.BOOLEAN, "pref_key_navi_step_enabled", true,
        R.string.preference_positioning_step, R.string.preference_positioning_step_description),
    STATISTICS_POSITION(Type.BOOLEAN, "pref_key_statistics_data_enabled", false,
        R.string.preference_statistics_position, R.string.preference_statistics_position_description),
    STATISTICS_USAGE(Type.BOOLEAN, "pref_key_statistics_usage_enabled", false,
        R.string.preference_statistics_usage, R.string.preference_statistics_usage_description),
    /** Anonymous id sent with statistics; none while the user has not agreed to one. */
    STATISTICS_UUID(Type.STRING, "pref_key_statistics_data_uuid", null,
        R.string.preference_statistics_uuid, R.string.preference_statistics_uuid_description),
    STATISTICS_WIFI(Type.BOOLEAN, "pref_key_statistics_over_wifi", true,
        R.string.preference_statistics_wifi, R.string.preference_statistics_wifi_description);

    /** How a value is stored; the name is sent to JS. */
    enum class Type {
        BOOLEAN,
        STRING,
        INTEGER,
        /** A [Frontend.Location], stored as JSON text. */
        LOCATION,
    }

    interface OnPreferenceChangeListener {
        fun onPreferenceChanged(preference: Preferences)
    }

    fun getKey(context: Context): String = key

    fun getName(context: Context): String? = nameResource?.let { context.getString(it) }

    fun getDescription(context: Context): String? = descriptionResource?.let { context.getString(it) }

    /** The stored value, or the default when none is stored. */
    fun getValue(context: Context): Any? {
        val preferences = preferences(context)
        if (!preferences.contains(key)) return default
        return when (type) {
            Type.BOOLEAN -> preferences.getBoolean(key, false)
            Type.STRING -> preferences.getString(key, null)
            Type.INTEGER -> preferences.getInt(key, 0)
            Type.LOCATION -> preferences.getString(key, null)?.let { gson.fromJson(it, Frontend.Location::class.java) }
        }
    }

    fun getBoolean(context: Context): Boolean? = getValue(context) as Boolean?

    fun getInteger(context: Context): Int? = getValue(context) as Int?

    fun getString(context: Context): String? = getValue(context) as String?

    fun getLocation(context: Context): Frontend.Location? = getValue(context) as Frontend.Location?

    /**
     * Stores the value, or removes the stored one for null (the default then applies). Numbers and
     * text are taken for INTEGER and BOOLEAN preferences when they convert; anything else throws
     * IllegalArgumentException. Listeners are told when the stored value changed.
     */
    fun setValue(context: Context, value: Any?) {
        val preferences = preferences(context)
        val before = preferences.all[key]
        val editor = preferences.edit()
        if (value == null) {
            editor.remove(key)
        } else when (type) {
            Type.BOOLEAN -> editor.putBoolean(key, when (value) {
                is Boolean -> value
                is String -> value.toBooleanStrictOrNull()
                is Number -> value.toInt() != 0
                else -> null
            } ?: throw IllegalArgumentException("$this takes a boolean, not $value"))
            Type.STRING -> editor.putString(key, value.toString())
            Type.INTEGER -> editor.putInt(key, when (value) {
                is Number -> value.toInt()
                is String -> value.toIntOrNull()
                else -> null
            } ?: throw IllegalArgumentException("$this takes an integer, not $value"))
            Type.LOCATION -> editor.putString(key, gson.toJson(value as? Frontend.Location
                ?: throw IllegalArgumentException("$this takes a location, not $value")))
        }
        editor.apply()
        if (before != preferences.all[key]) {
            listeners[this]?.forEach { it.onPreferenceChanged(this) }
        }
    }

    fun addChangeListener(context: Context, listener: OnPreferenceChangeListener) {
        listeners.getOrPut(this) { CopyOnWriteArraySet() }.add(listener)
    }

    fun removeChangeListener(context: Context, listener: OnPreferenceChangeListener) {
        listeners[this]?.remove(listener)
    }

    companion object {
        private val gson = Gson()
        private val listeners = ConcurrentHashMap<Preferences, MutableSet<OnPreferenceChangeListener>>()

        /** File and entry where the deprecated core Preferences keep the database key's salt. */
        private const val DATABASE_KEY_FILE = "core.pref"
        private const val DATABASE_KEY_SALT = "dbKey"

        private fun preferences(context: Context): SharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(context)

        /** The preference stored under the key, as given by [getKey]; null for an unknown key. */
        @JvmStatic
        fun get(context: Context, key: String): Preferences? = values().firstOrNull { it.getKey(context) == key }

        /**
         * The cache database's key: derived from a fixed password and the stored salt, so it is the
         * same on every call. When no salt is stored, or the key cannot be derived from it, a new
         * salt is stored first (and earlier keys no longer match).
         */
        @JvmStatic
        @Synchronized
        fun getDatabaseKey(context: Context): AesCbcWithIntegrity.SecretKeys {
            val preferences = context.getSharedPreferences(DATABASE_KEY_FILE, Context.MODE_PRIVATE)
            // Password from which the database key is derived
            val password = "<DB_KEY_PASSWORD>"
            preferences.getString(DATABASE_KEY_SALT, null)?.let { salt ->
                try {
                    return AesCbcWithIntegrity.generateKeyFromPassword(password, salt)
                } catch (e: GeneralSecurityException) {
                    Timber.e(e, "Failed to restore database key")
                }
            }
            val salt = AesCbcWithIntegrity.saltString(AesCbcWithIntegrity.generateSalt())
            preferences.edit().putString(DATABASE_KEY_SALT, salt).commit()
            return AesCbcWithIntegrity.generateKeyFromPassword(password, salt)
        }
    }
}
