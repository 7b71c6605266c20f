/*
 * Wraps one of two SharedPreferences files chosen by Version. V1 opens the "dratetro" file for
 * reading and deletion. V2 opens "core.pref", stamps it with a VERSION entry, and is the only
 * version that write accepts, so every setter and generateDatabaseKey need V2. Tag reads and
 * removals use POSITIONTAG under V1 and SCANNED_TAG under V2. The database key is derived from a
 * fixed password plus a salt kept under DB_KEY_SALT, and generateDatabaseKey stores a fresh salt
 * before deriving the key through getDatabaseKey.
 */
package com.dratetro.app.android.dratetro.core.persistence.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.dratetro.app.android.dratetro.base.AesCbcWithIntegrity;
import com.dratetro.app.android.dratetro.core.data.Tag;
import com.google.common.base.Preconditions;

import java.io.File;
import java.security.GeneralSecurityException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public final class Preferences {

    public static final String PREF_FILE_NAME_V1 = "dratetro";
    public static final String PREF_FILE_NAME_V2 = "core.pref";
    public static final String LOGMESSAGE_DESTINATION = "destination";
    private static final Logger logger = LoggerFactory.getLogger(Preferences.class);
    private final SharedPreferences prefs;
    private final Version version;

    public Preferences(Context context) {
        this(context, Version.V2);
    }

    public Preferences(Context context, Version version) {
        // Assigned before the switch because write, called for a fresh V2 file, checks this field.
        this.version = version;
        switch (version) {
            case V1:
                prefs = context.getSharedPreferences(PREF_FILE_NAME_V1, Context.MODE_PRIVATE);
                break;
            case V2:
                prefs = context.getSharedPreferences(PREF_FILE_NAME_V2, Context.MODE_PRIVATE);
                // Only a V2 file without a VERSION entry gets one, stored as the string "V2"
                // through toString.
                if (!prefs.contains(Key.VERSION.getKey())) {
                    write(Key.VERSION, Version.V2);
                }
                break;
            default:
                // Version has only V1 and V2, so this branch is not reached.
                prefs = null;
                break;
        }
    }

    /**
     * Allowed only on a V1 instance; clears the entries and then deletes a file at a fixed path.
     */
    public void delete() {
        Preconditions.checkState(version == Version.V1);
        logger.info("Deleting all old preferences");
        prefs.edit().clear().apply();
        new File("/data/data/com.dratetro.android/shared_prefs/dratetro.xml").delete();
    }

    /**
     * True once the open file holds an entry of any type.
     */
    public final boolean exists() {
        return !prefs.getAll().isEmpty();
    }

    /**
     * Returns the string value from before the removal, or null if there was none; apply commits
     * the removal asynchronously.
     */
    protected final String remove(Key key) {
        String ans;
        ans = get(key);
        synchronized (prefs) {
            prefs.edit().remove(key.getKey()).apply();
        }
        return ans;
    }

    protected final Map<String, ?> getAll() {
        return prefs.getAll();
    }

    /**
     * If salt generation fails, the old salt stays, so the key is derived from it, or is null when
     * none was stored.
     */
    public AesCbcWithIntegrity.SecretKeys generateDatabaseKey() {
        try {
            String salt = AesCbcWithIntegrity.saltString(AesCbcWithIntegrity.generateSalt());
            write(Key.DB_KEY_SALT, salt);
        } catch (GeneralSecurityException e) {
            logger.error("Failed to generate salt", e);
        }
        return getDatabaseKey();
    }

    public final AesCbcWithIntegrity.SecretKeys getDatabaseKey() {
        return getDatabaseKey(false);
    }

    /**
     * Returns null when no salt is stored or derivation fails, unless forceNew is set, in which
     * case a new salt is written and used; on V1 that write throws IllegalStateException.
     */
    public final AesCbcWithIntegrity.SecretKeys getDatabaseKey(final boolean forceNew) {
        // Password from which the database key is derived
        char[] dbKeyPassword = "<DB_KEY_PASSWORD>".toCharArray();
        AesCbcWithIntegrity.SecretKeys ans = null;
        try {
            String salt = get(Key.DB_KEY_SALT);
            if (salt != null) {
                ans = AesCbcWithIntegrity.generateKeyFromPassword(new String(dbKeyPassword), salt);
            }
        } catch (GeneralSecurityException e) {
            logger.error("Failed to restore password");
        }
        if (ans == null && forceNew) {
            ans = generateDatabaseKey();
        }
        return ans;
    }

    public final void setTag(Tag tag) {
        Preconditions.checkNotNull(tag);
        logger.trace("Writing {} to preferences '{}'", "tag", version);
        // Goes through write, so setting a tag on a V1 instance throws IllegalStateException.
        write(Key.SCANNED_TAG, tag.getUri());
    }

    public final String getTag() {
        logger.trace("Reading {} from preferences '{}'", "tag", version);
        String tag = null;
        switch (version) {
            case V1:
                synchronized (prefs) {
                    tag = prefs.getString(Key.POSITIONTAG.getKey(), null);
                }
                break;
            case V2:
                synchronized (prefs) {
                    tag = prefs.getString(Key.SCANNED_TAG.getKey(), null);
                }
                break;
        }
        return tag;
    }

    public final void removeTag() {
        logger.trace("Reading {} from preferences '{}'", "tag", version);
        switch (version) {
            case V1:
                synchronized (prefs) {
                    prefs.edit().remove(Key.POSITIONTAG.getKey()).apply();
                }
                break;
            case V2:
                synchronized (prefs) {
                    prefs.edit().remove(Key.SCANNED_TAG.getKey()).apply();
                }
                break;
        }
    }

    public final void setDestination(String destination) {
        logger.trace("Writing {} to preferences '{}'", LOGMESSAGE_DESTINATION, version);
        write(Key.DESTINATION_TAG, destination);
    }

    /**
     * Only V2 stores a destination, so a V1 instance returns null.
     */
    public final String getDestination() {
        logger.trace("Reading {} from preferences '{}'", LOGMESSAGE_DESTINATION, version);
        String destination = null;
        switch (version) {
            case V2:
                synchronized (prefs) {
                    destination = prefs.getString(Key.DESTINATION_TAG.getKey(), null);
                }
                break;
        }
        return destination;
    }

    public String get(Key key) {
        return prefs.getString(key.getKey(), null);
    }

    public boolean get(Key key, boolean defaultVal) {
        return prefs.getBoolean(key.getKey(), defaultVal);
    }

    /**
     * Every value is stored in its toString form, so later reads go through get(Key); a null value
     * throws NullPointerException.
     */
    public void write(Key key, Object value) {
        Preconditions.checkState(version == Version.V2, "Writing old preferences is not supported");
        prefs.edit().putString(key.getKey(), value.toString()).apply();
    }

    protected enum Version {
        V1,
        V2
    }

    /**
     * Each constant carries the raw preference name passed to its constructor, which can differ
     * from the constant's name; for example, SELECTED_TAB is stored as "tabIdx".
     */
    @Deprecated
    public enum Key {
        VERSION("VERSION"),
        POSITIONTAG("POSITIONTAG"),
        BUILDING_ID("BUILDINGID"),
        FLOOR_NUMBER("FLOORNUMBER"),
        SELECTED_TAB("tabIdx"),
        DB_VERSION("dbVersion"),
        SCANNED_TAG("loadBuildingWithTagId"),
        DESTINATION_TAG("destinationTag"),

        DB_KEY_SALT("dbKey"),

        PREF_BT_ENABLED("pref_key_bt_enabled"),
        PREF_GPS_ENABLED("pref_key_gps_enabled"),
        PREF_NAVI_STEP_ENABLED("pref_key_navi_step_enabled"),
        PREF_OUTSIDE_OSM("pref_key_outside_osm_enabled"),
        PREF_STATISTICS_DATA_ENABLED("pref_key_statistics_data_enabled"),
        PREF_STATISTICS_DATA_UUID(
                "pref_key_statistics_data_uuid_enabled"),
        PREF_STATISTICS_DATA_UUID_TOKEN(
                "pref_key_statistics_data_uuid"),
        PREF_STATISTICS_OVER_WIFI("pref_key_statistics_over_wifi"),
        PREF_JSMODULE_CAT("pref_key_jsmodule_cat"),
        PREF_JSMODULE_SERVER_URI("pref_key_jsmodule_uri"),

        MAP_AUTOMATIC_TILT("map_auto_tilt"),

        AUDIO_GUIDE_ENABLE_STREAMING("pref_key_audio_guide_enable_streaming"),
        LAST_USER_LOCATION("pref_key_location_user_last");

        private final String key;

        Key(String key) {
            this.key = key;
        }

        public String getKey() {
            return this.key;
        }
    }

}
