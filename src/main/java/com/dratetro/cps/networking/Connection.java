package com.dratetro.cps.networking;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state and the backend functions the positioning core calls.
 */
public class Connection {

    public enum DratetroApiUrl {
        Login,
        GetWiFiData;

        public ApiMethod getMethod() {
            return new ApiMethod(name());
        }
    }

    /**
     * @return true if the device has a connected network, through which the backend can be reached
     */
    public static boolean hasDratetro(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
