/*
 * Estimates position from Wi-Fi round-trip-time ranging to access points whose coordinates are
 * fixed in code. On API 28 and later, launchPlugin loads that lookup table and starts a
 * WifiRttController that calls back with ranging results. It also creates a Positioner that calls
 * back with computed positions. onValidRttResponse turns each result for a known access point into
 * a WifiRttHotspot with distance and deviation in metres and hands the list to the Positioner.
 * onNewBeaconPosition forwards the outcome to the base plugin's onEvent, and a missing permission
 * or unavailable ranging tears the plugin down.
 */
package com.dratetro.cps.plugins;

import android.net.MacAddress;
import android.net.wifi.rtt.RangingResult;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.dratetro.cps.abstracts.ACpsPlugin;
import com.dratetro.cps.abstracts.Positionable;
import com.dratetro.cps.bluetooth.Positioner;
import com.dratetro.cps.core.Core;
import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.interfaces.IBeaconPositionCallback;
import com.dratetro.cps.interfaces.ICps;
import com.dratetro.cps.interfaces.IDebuggable;
import com.dratetro.cps.wifi.rtt.RttResponse;
import com.dratetro.cps.wifi.rtt.WifiRttController;
import com.dratetro.cps.wifi.rtt.WifiRttHotspot;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 * WifiRtt Plugin using its own Positioner, since this plugin uses access points with known positions.
 * NOTE:  applicable APIS only >= 28
 */
@RequiresApi(api = Build.VERSION_CODES.P)
public class WifiRTT extends ACpsPlugin implements RttResponse, IBeaconPositionCallback {
    public static final String LOG_TAG = "WifiRTT";
    private WifiRttController rttController;
    private Positioner positioner;
    /**
     * Keys are upper-case, colon-separated hardware identifiers; filled by loadKnownBeacons.
     */
    private HashMap<String, LatLong> knownBeacons;

    /**
     * Sets the known access point positions manually.
     */

    private void loadKnownBeacons() {
        // Rebuilt on each launch with four access points, each mapped to its coordinates.
        knownBeacons = new HashMap<>();
        knownBeacons.put("70:3A:CB:7C:F1:4E", new com.dratetro.cps.helper.LatLong(49.4988782011931, 8.468565038347153));
        knownBeacons.put("70:3A:CB:7C:F1:17", new com.dratetro.cps.helper.LatLong(49.49886034573759, 8.468624353408815));
        knownBeacons.put("70:3A:CB:75:A4:2A", new com.dratetro.cps.helper.LatLong(49.498804039597886, 8.468581536290005));
        knownBeacons.put("70:3A:CB:75:A0:DB", new com.dratetro.cps.helper.LatLong(49.498822978718756, 8.46852346279775));
    }

    private LatLong lookupBeacon(String MACAdresse) {
        // Upper-cases the lookup key so identifiers in lower case still match; unknown identifiers
        // give null. Needs loadKnownBeacons to have run first.
        return knownBeacons.get(MACAdresse.toUpperCase());
    }


    /**
     * Only position and deviation reach onEvent; floor and candidates are accepted but not
     * forwarded.
     */
    private void reportPosition(LatLong position, Float deviation, Integer floor, Integer candidates) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        super.onEvent(position, deviation);
    }

    @Override
    protected void launchPlugin() {
        // Runtime guard: on older versions nothing is created, so rttController and positioner
        // stay null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            loadKnownBeacons();
            rttController = new WifiRttController(ctx, this);
            positioner = new Positioner(ctx, this);
        }
    }

    @Override
    public void onMissingFineLocationPermission() {
        teardown();
    }

    @Override
    public void onNewBeaconPosition(LatLong position, Double deviation, Integer floor, Boolean stairs, Integer size) {
        try {

            // The Double deviation is narrowed to float; the stairs flag is not passed on.
            this.reportPosition(position, deviation.floatValue(), floor, size);
        } catch (IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRttFailed(int reason) {
        String mes = "Raning failed with Code " + reason;
    }

    @Override
    public void onRttUnavailable() {
        teardown();
    }

    @Override
    public void onValidRttResponse(List<RangingResult> results) {

        // Sized for every result, but only results whose access point is in knownBeacons are
        // added.
        ArrayList<Positionable> nearObjects = new ArrayList<>(results.size());
        for (RangingResult result : results) {
            String msg = "Received new ranging results " + result.getDistanceMm() + "mm " + result.getDistanceStdDevMm() + "mmstdd";

            // Look up the Position for this AP
            MacAddress macAddress = result.getMacAddress();
            // A result without a hardware identifier throws NullPointerException here and ends
            // this callback.
            Objects.requireNonNull(macAddress);
            LatLong loc = this.lookupBeacon(macAddress.toString());

            if (loc != null) {
                // Millimetre distance and standard deviation divided by 1000 give metres; for
                // example, 2500 mm becomes 2.5.
                nearObjects.add(new WifiRttHotspot(loc, result.getDistanceMm() / 1000F, result.getDistanceStdDevMm() / 1000F, null));
            }
        }
        // Called even when no known access point was ranged, in which case the list is empty.
        this.positioner.calculatePosition(nearObjects);
    }

    @Override
    public ICps.Plugins pluginName() {
        return ICps.Plugins.WIFI_RTT;
    }

    @Override
    public void teardown() {
        super.teardown();
        // Stops and drops only the ranging controller; positioner and knownBeacons keep their
        // values.
        if (this.rttController != null) {
            this.rttController.stop();
            this.rttController = null;
        }
    }

    @Override
    public Core tryToAttachCore() {
        // Returns the receiver only when it is a Core; otherwise null.
        return this.receiver instanceof Core ? (Core) this.receiver : null;
    }

    @Override
    public float version() {
        return 1;
    }

    @Override
    public void onNewDebuggingObject(IDebuggable debugObject) {

    }
}
