/*
 * Turns a requested position into a wifi measurement. runWifiMeasurement asks the WifiScanner
 * obtained in launchPlugin to scan tagged with that position. The scanner's onNewMeasurement
 * callback then forwards the resulting Hotspot to the base plugin's onEvent. Calls before
 * launchPlugin or after teardown are ignored because scanner is null then.
 */
package com.dratetro.cps.plugins;

import com.dratetro.cps.abstracts.ACpsPlugin;
import com.dratetro.cps.database.Hotspot;
import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.interfaces.ICps;
import com.dratetro.cps.interfaces.IWifiMeasurementCallback;
import com.dratetro.cps.wifi.WifiScanner;

import java.lang.reflect.InvocationTargetException;

public class WifiMeasurer extends ACpsPlugin implements IWifiMeasurementCallback {
    private static final String TAG = WifiMeasurer.class.getSimpleName();
    /**
     * Obtained through WifiScanner.getInstance with this object as the callback; cleared by
     * teardown.
     */
    private WifiScanner scanner;
    @Override
    public ICps.Plugins pluginName() {
        return ICps.Plugins.WIFI_MEASURER;
    }

    @Override
    public void teardown() {
        String msg = "Plugin " + pluginName() + " was torn down.";
        // The base teardown runs before the scanner reference is dropped.
        super.teardown();
        scanner = null;
    }

    @Override
    public void launchPlugin() {
        String msg = "Plugin " + pluginName() + " was loaded.";
        scanner = WifiScanner.getInstance(ctx, this);
    }

    @Override
    public float version() {
        return 1;
    }

    public void runWifiMeasurement(LatLong pos){
        // A null position or a missing scanner is ignored without any report.
        if(pos != null && scanner != null){
            String msg = "Plugin " + pluginName() + " is creating a new Measurement Point @ " + pos;
            scanner.startScanWithPosition(pos);
        }
    }

    private void reportHotspot(Hotspot hotspot) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        super.onEvent(hotspot);
    }

    @Override
    public void onNewMeasurement(Hotspot hotspot) {
        try {
            // The scan is stopped before reporting, so each started measurement yields one report.
            // A result arriving after teardown has no scanner left and is dropped.
            WifiScanner current = this.scanner;
            if (current == null) {
                return;
            }
            current.stopScan();
            this.reportHotspot(hotspot);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }


}
