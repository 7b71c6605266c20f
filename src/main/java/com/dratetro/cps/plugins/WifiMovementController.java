/*
 * Reports possible movement detected over wifi. launchPlugin creates a WifiScanner, registers this
 * object for fingerprint callbacks and starts scanning. Each onNewFingerPrint raises a
 * payload-free event through the base plugin's onEvent. teardown stops the scan, unregisters the
 * callback and drops the scanner.
 */
package com.dratetro.cps.plugins;

import com.dratetro.cps.abstracts.ACpsPlugin;
import com.dratetro.cps.interfaces.ICps;
import com.dratetro.cps.interfaces.IWifiFingerprintCallback;
import com.dratetro.cps.wifi.WifiScanner;

import java.lang.reflect.InvocationTargetException;

public class WifiMovementController extends ACpsPlugin implements IWifiFingerprintCallback {

    private static final String TAG = WifiMovementController.class.getSimpleName();

    private WifiScanner scanner;

    @Override
    public ICps.Plugins pluginName() {
        return ICps.Plugins.WIFI_MOVEMENT_CONTROLLER;
    }


    @Override
    public void teardown() {

        String msg = "Plugin " + pluginName() + " was torn down.";
        // Guarded so that teardown before launchPlugin, or a second teardown, only clears the
        // field.
        if (this.scanner != null) {
            this.scanner.stopScan();
            this.scanner.unregisterWifiFingerPrintCallback();
        }
        this.scanner = null;

    }

    @Override
    public void launchPlugin() {

        String msg = "Plugin " + pluginName() + " was loaded.";
        this.startScanning();
    }

    @Override
    public float version() {
        return 1;
    }

    /**
     * Sets up the wifi scan and starts it.
     */
    private void startScanning() {
        // Each start creates a new scanner rather than reusing one; teardown releases it.
        scanner = new WifiScanner(ctx);
        scanner.registerWifiFingerPrintCallback(this);
        scanner.startScan();

    }

    @Override
    public void onNewFingerPrint(double mFPSim, double mFPVar) {

        String msg = "Plguin " + pluginName() + " received a possible WiFi-Triggered Movement.";
        try {
            // The similarity and variance values are not passed on; listeners only learn that an
            // event occurred.
            super.onEvent();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

}
