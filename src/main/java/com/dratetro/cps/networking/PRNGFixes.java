package com.dratetro.cps.networking;

import android.os.Build;

/**
 * Guard for the weak default SecureRandom seeding of Android 4.1-4.3 (API 16-18).
 */
public final class PRNGFixes {

    /** The last SDK whose SecureRandom needs the fix. */
    private static final int LAST_AFFECTED_SDK = Build.VERSION_CODES.JELLY_BEAN_MR2;

    private PRNGFixes() {
    }

    /**
     * Nothing is to be done on API 19 and later; the app's minSdkVersion is 21, so no supported
     * device needs the fix.
     */
    public static void apply() {
        if (Build.VERSION.SDK_INT > LAST_AFFECTED_SDK) {
            return;
        }
    }
}
