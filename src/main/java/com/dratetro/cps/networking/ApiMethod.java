package com.dratetro.cps.networking;

import android.content.Context;
import android.net.Uri;

import com.dratetro.R;
import com.dratetro.cps.Configuration;

/**
 * A function of the backend's batched endpoint (unified.php).
 */
public class ApiMethod {

    private final String methodName;

    ApiMethod(String methodName) {
        this.methodName = methodName;
    }

    public String getMethodName() {
        return methodName;
    }

    /**
     * The endpoint from the project setting conf_api_base_url, with the called functions, in
     * order, in the query parameter "functions" (e.g. functions=Login,GetWiFiData).
     */
    public static Uri getUrl(ApiMethod[] methods) {
        Context context = Configuration.loggingBaseContext;
        StringBuilder functions = new StringBuilder();
        for (ApiMethod method : methods) {
            if (functions.length() > 0) {
                functions.append(',');
            }
            functions.append(method.getMethodName());
        }
        return Uri.parse(context.getString(R.string.conf_api_base_url) + "unified.php")
                .buildUpon()
                .appendQueryParameter("functions", functions.toString())
                .build();
    }
}
