package com.dratetro.cps.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dratetro.cps.interfaces.IOnPluginSettingsChanged;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Set;

/**
 * Use this Wrapper for SharedPreferences and Notification if needed
 * Add a PluginSetting object and type safe access it during runtime
 *
 */
public class PluginSettingsManager {

    /**
     * static instance for singleton pattern
     */
    private static PluginSettingsManager instance;

    /**
     * list of listener to fire event to
     */
    private final ArrayList<IOnPluginSettingsChanged> listener = new ArrayList<>();

    /**
     * context used to access the shared preferences
     */
    private final WeakReference<Context> ctx;

    /**
     * Hint for type check at runtime
     */
    enum PluginSettingTypes {
        BOOLEAN,
        STRING,
        STRINGSET,
        INT,
        LONG,
        FLOAT
    }

    /**
     * Here you have to define the settings we want to use with their types and default values.
     * Extend this list if you want to use other preferences
     */
    public enum PluginSettings {

        /**
         * Each default must have the boxed Java type of its declared type, because the getters
         * cast defaultValue. For example, INT needs an Integer such as 250, not a Long.
         */
        BT_BEACON_TIMEOUT(PluginSettingTypes.INT, 250),
        ULTRASONIC_SERVER(PluginSettingTypes.STRING, "http://ultrasonic-server.example:8383"),
        ULTRASONIC_BEARING_CORRECTION(PluginSettingTypes.INT, 0);


        PluginSettingTypes type;
        Object defaultValue;

        PluginSettings(PluginSettingTypes type, Object defaultValue) {
            this.type = type;
            this.defaultValue = defaultValue;
        }

        public Object getDefaultValue() {
            return defaultValue;
        }

        /**
         * Key is "CPS_PREF_" plus the constant name, e.g. "CPS_PREF_BT_BEACON_TIMEOUT". Renaming a
         * constant changes the key and leaves older stored values unread.
         */
        public String getKey() {
            return "CPS_PREF_" + name();
        }

    }

    /*******************************************************************
     * Constructor / Initialiser
     *******************************************************************/

    /**
     * private constructor for the singleton
     */
    private PluginSettingsManager(Context mContext) {
        // Held weakly. Once the context is collected, ctx.get() returns null and every read and
        // write passes null to PreferenceManager.
        ctx = new WeakReference<>(mContext);
    }

    /**
     * fetching instance if called
     */
    public static PluginSettingsManager getPluginSettingsManager(Context mContext) {
        // Not synchronized. The first caller's context is kept, and contexts passed later are
        // ignored.
        if (instance == null) {
            instance = new PluginSettingsManager(mContext);
        }
        return instance;
    }

    /*******************************************************************
     * Methods
     *******************************************************************/

    /**
     * fire event to all listener to notify
     */
    private void notifyPluginSettingsChangedListener() {
        // Iterates the live list. A listener that adds or removes listeners during the callback
        // makes the ArrayList iterator throw ConcurrentModificationException.
        for (IOnPluginSettingsChanged i : listener) {
            i.onPluginSettingsChanged();
        }
    }

    /**
     * adds a listener to the list
     *
     * @param l The listener to add
     */
    public void addPluginSettingsChangedListener(IOnPluginSettingsChanged l) {
        // Duplicates are allowed. A listener added twice is notified twice, and each remove call
        // drops only one occurrence.
        listener.add(l);
    }

    /**
     * type safety method
     *
     * @param type The expected type
     * @param o    The Object to inspect
     * @return True if the object matches the expected type
     */
    protected boolean checkType(PluginSettingTypes type, Object o) {
        switch (type) {

            case BOOLEAN:
                return (o instanceof Boolean);
            case INT:
                return (o instanceof Integer);
            case FLOAT:
                return (o instanceof Float);
            case LONG:
                return (o instanceof Long);
            case STRING:
                return (o instanceof String);
            case STRINGSET:
                // An empty set passes. A non-set falls through to default and fails. A null value
                // fails every type.
                if (o instanceof Set<?>) {
                    for (Object i : (Set<?>) o) {
                        if (!(i instanceof String))
                            return false;
                    }
                    return true;
                }
            default:
                return false;
        }
    }

    /**
     * returns the value assigned to the given preference
     *
     * @param setting A {@link PluginSettings} for the wanted value.
     * @return A {@link Boolean} depending on the setting
     */
    public Boolean getBoolean(PluginSettings setting) {
        if (setting.type == PluginSettingTypes.BOOLEAN) {
            // The declared type is checked before the cast. If the stored value under this key has
            // another type, SharedPreferences throws ClassCastException.
            return PreferenceManager.getDefaultSharedPreferences(ctx.get()).getBoolean(setting.getKey(), (Boolean) setting.defaultValue);
        } else {
            throw new IllegalArgumentException("Wrong type of setting. Must be Boolean.");
        }
    }

    /**
     * returns the value assigned to the given preference
     *
     * @param setting A {@link PluginSettings} for the wanted value.
     * @return A {@link Float} depending on the setting
     */
    public Float getFloat(PluginSettings setting) {
        if (setting.type == PluginSettingTypes.FLOAT) {
            return PreferenceManager.getDefaultSharedPreferences(ctx.get()).getFloat(setting.getKey(), (Float) setting.defaultValue);
        } else {
            throw new IllegalArgumentException("Wrong type of for setting. Must be Float.");
        }
    }

    /**
     * returns the value assigned to the given preference
     *
     * @param setting A {@link PluginSettings} for the wanted value.
     * @return A {@link Integer} depending on the setting
     */
    public Integer getInt(PluginSettings setting) {
        if (setting.type == PluginSettingTypes.INT) {
            return PreferenceManager.getDefaultSharedPreferences(ctx.get()).getInt(setting.getKey(), (Integer) setting.defaultValue);
        } else {
            throw new IllegalArgumentException("Wrong type of for setting. Must be Integer.");
        }
    }

    /**
     * returns the value assigned to the given preference
     *
     * @param setting A {@link PluginSettings} for the wanted value.
     * @return A {@link Long} depending on the setting
     */
    public Long getLong(PluginSettings setting) {
        if (setting.type == PluginSettingTypes.LONG) {
            return PreferenceManager.getDefaultSharedPreferences(ctx.get()).getLong(setting.getKey(), (Long) setting.defaultValue);
        } else {
            throw new IllegalArgumentException("Wrong type of setting. Must be Long.");
        }
    }

    /**
     * returns the value assigned to the given preference
     *
     * @param setting A {@link PluginSettings} for the wanted value.
     * @return A {@link String} depending on the setting
     */
    public String getString(PluginSettings setting) {
        if (setting.type == PluginSettingTypes.STRING) {
            return PreferenceManager.getDefaultSharedPreferences(ctx.get()).getString(setting.getKey(), (String) setting.defaultValue);
        } else {
            throw new IllegalArgumentException("Wrong type of setting. Must be String.");
        }
    }

    /**
     * returns the value assigned to the given preference
     *
     * @param setting A {@link PluginSettings} for the wanted value.
     * @return A {@link Set<String>} depending on the setting
     */
    public Set<String> getStringSet(PluginSettings setting) {
        if (setting.type == PluginSettingTypes.STRINGSET) {
            // Unchecked cast. It relies on the STRINGSET default being a Set of String.
            return PreferenceManager.getDefaultSharedPreferences(ctx.get()).getStringSet(setting.getKey(), (Set<String>) setting.defaultValue);
        } else {
            throw new IllegalArgumentException("Wrong type of setting. Must be Set<String>.");
        }
    }

    /**
     * removing the given listener from the list!
     *
     * @param l The listener to remove
     */
    public void removePluginSettingsChangedListener(IOnPluginSettingsChanged l) {
        listener.remove(l);
    }


    /**
     * writing the given object to the given preference
     *
     * @param setting A {@link PluginSettings} defining type and key.
     * @param value   The vale to store. The type must match the one of the setting.
     */
    public void writeSetting(PluginSettings setting, Object value) {
        // A null value fails checkType and throws, so a setting cannot be cleared this way.
        if (checkType(setting.type, value)) {
            SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(ctx.get());
            SharedPreferences.Editor edit = mPrefs.edit();
            switch (setting.type) {
                case BOOLEAN:
                    edit.putBoolean(setting.getKey(), (Boolean) value);
                    break;
                case INT:
                    edit.putInt(setting.getKey(), (Integer) value);
                    break;
                case FLOAT:
                    edit.putFloat(setting.getKey(), (Float) value);
                    break;
                case LONG:
                    edit.putLong(setting.getKey(), (Long) value);
                    break;
                case STRING:
                    edit.putString(setting.getKey(), (String) value);
                    break;
                case STRINGSET:
                    edit.putStringSet(setting.getKey(), (Set<String>) value);
                    break;
            }
            // apply() persists asynchronously. Listeners are notified once the change is applied.
            edit.apply();
            notifyPluginSettingsChangedListener();
        } else {
            throw new IllegalArgumentException("The type of the given object does not match the expected type.");
        }
    }

}
