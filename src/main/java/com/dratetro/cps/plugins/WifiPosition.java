/*
 * Relays wifi-based positions. launchPlugin creates a WifiPositioner, registers this object for
 * its callbacks and starts scanning. Each position from onNewFingerPrint goes to the base plugin's
 * onEvent. Debugging objects from the positioner go to the base plugin's debugging bridge.
 * teardown stops scanning and unregisters before dropping the positioner.
 */
package com.dratetro.cps.plugins;

import com.dratetro.cps.abstracts.ACpsPlugin;
import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.interfaces.ICps;
import com.dratetro.cps.interfaces.IDebuggable;
import com.dratetro.cps.interfaces.IWifiPositionCallback;
import com.dratetro.cps.wifi.WifiPositioner;

import java.lang.reflect.InvocationTargetException;

public class WifiPosition extends ACpsPlugin implements IWifiPositionCallback {
    private static final String TAG = WifiPosition.class.getSimpleName();
    private WifiPositioner positioner;

    @Override
    public ICps.Plugins pluginName() {
        return ICps.Plugins.WIFI_POSITION;
    }

    @Override
    public void onNewDebuggingObject(IDebuggable debugObject) {
        super.writeToDebuggingBridge(debugObject);
    }

    @Override
    public void teardown() {
        // The base teardown runs first; the null check covers teardown before launchPlugin or a
        // repeated teardown.
        super.teardown();
        if (positioner != null) {
            positioner.stopScan();
            positioner.unregisterWifiFingerPrintCallback();
        }

        positioner = null;
        String msg = "Plugin " + pluginName() + " was torn down.";


    }

    @Override
    public void launchPlugin() {
        positioner = new WifiPositioner(ctx);
        // The callback is registered before startScan is called.
        positioner.registerWifiFingerPrintCallback(this);
        positioner.startScan();

        String msg = "Plugin " + pluginName() + " was loaded.";
    }

    @Override
    public float version() {
        return 1;
    }

    private void reportPosition(LatLong latLong) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        super.onEvent(latLong);
    }

    @Override
    public void onNewFingerPrint(LatLong latLong) {
        String msg = "A new WiFi Position was collected in " + pluginName();
        try {
            // The position is forwarded as received, without a null check.
            this.reportPosition(latLong);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }
}
