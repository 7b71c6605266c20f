/*
 * Keeps the account ID, shared secret and user token in the default SharedPreferences and mirrors
 * them in fields of one process-wide instance. Each setter updates its field first and then
 * persists with apply, so the getters see the new value at once while the write finishes in the
 * background. onSharedPreferenceChanged reloads all three fields when one of their keys changes.
 */
package com.dratetro.app.android.dratetro.core.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AccountManager implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static AccountManager instance;

    private SharedPreferences preferences;
    private int accountID;

    private String sharedSecret;
    private String usertoken;

    /**
     * Missing keys load as null for the two strings and as 0 for the account ID.
     */
    private void loadPreferences() {
        sharedSecret = preferences.getString(KEY_SHARED_SECRET, null);
        usertoken = preferences.getString(KEY_USERTOKEN, null);
        accountID = preferences.getInt(KEY_ACCOUNT_ID, 0);
    }
    //region Construction - Deconstruction
    private AccountManager(final Context applicationContext) {
        preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        loadPreferences();
    }

    /**
     * The context is used only on the first call; later calls return the existing instance
     * whatever context they pass.
     */
    public static AccountManager getInstance(final Context applicationContext) {
        if (instance == null) {
            instance = new AccountManager(applicationContext);
        }
        return instance;
    }

    /**
     * Replaces the shared instance, so later getInstance calls return it instead of building one
     * from preferences.
     */
    public static void setInstance(final AccountManager instance) {
        AccountManager.instance = instance;
    }
    //endregion

    //region AccountConstants
    private static final String
        KEY_ACCOUNT_ID    = "account.id",
        KEY_SHARED_SECRET = "account.shared_secret",
        KEY_USERTOKEN     = "account.usertoken";
    public int getAccountID() {
        return accountID;
    }
    public String getSharedSecret() {
        return sharedSecret;
    }
    public String getUsertoken() {
        return usertoken;
    }
    /**
     * Both the token and the secret must be present; the account ID plays no part in this check.
     */
    public boolean isLoggedIn(){
       return getUsertoken() != null && sharedSecret != null;
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        // Changes to any other preference key are ignored.
        if (key.equals(KEY_SHARED_SECRET) || key.equals(KEY_USERTOKEN) || key.equals(KEY_ACCOUNT_ID)) {
            loadPreferences();
        }
    }
    //endregion

    public void setAccountID(final int accountID) {
        this.accountID = accountID;
        preferences.edit()
            .putInt(KEY_ACCOUNT_ID, accountID)
            .apply();
    }

    public void setSharedSecret(final String sharedSecret) {
        this.sharedSecret = sharedSecret;
        preferences.edit()
            .putString(KEY_SHARED_SECRET, sharedSecret)
            .apply();
    }

    public void setUsertoken(final String usertoken) {
        this.usertoken = usertoken;
        preferences.edit()
            .putString(KEY_USERTOKEN, usertoken)
            .apply();
    }
}
