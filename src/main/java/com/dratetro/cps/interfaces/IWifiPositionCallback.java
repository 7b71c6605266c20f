/*
 * Callback for Wi-Fi fingerprint positions given as LatLong, and for IDebuggable debugging
 * objects.
 */
package com.dratetro.cps.interfaces;

import com.dratetro.cps.helper.LatLong;

public interface IWifiPositionCallback {

    void onNewFingerPrint(LatLong position);

    void onNewDebuggingObject(IDebuggable debugObject);
}
