/*
 * Runs Wi-Fi round-trip-time ranging on one background thread: the constructor checks the platform
 * once and then schedules range to run at once and again one second after each run returns. Each
 * round re-checks location permission and RTT availability, gathers 802.11mc responders from the
 * latest scan results up to the platform's peer limit, and starts ranging with the same executor
 * receiving the callback. Only successful measurements reach the RttResponse; missing conditions
 * and failure codes go to its other callbacks. stop ends the schedule for good.
 */
package com.dratetro.cps.wifi.rtt;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.rtt.RangingRequest;
import android.net.wifi.rtt.RangingResult;
import android.net.wifi.rtt.RangingResultCallback;
import android.net.wifi.rtt.WifiRttManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Ranges, once a second, to the access points of the latest Wi-Fi scan that answer round-trip
 * time requests (IEEE 802.11mc), and hands the successful results to the {@link RttResponse}.
 */
@RequiresApi(api = Build.VERSION_CODES.P)
public class WifiRttController {

    private static final long RANGING_INTERVAL_MS = 1000;

    private final Context context;
    private final RttResponse response;
    private final WifiManager wifiManager;
    private final WifiRttManager rttManager;
    /**
     * A single thread runs both the scheduled rounds and the ranging callbacks, so range and a
     * result callback never run at the same time.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    public WifiRttController(Context context, RttResponse response) {
        this.context = context;
        this.response = response;
        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        this.rttManager = (WifiRttManager) context.getSystemService(Context.WIFI_RTT_RANGING_SERVICE);

        // If the device lacks the feature or either service is missing, the listener hears
        // onRttUnavailable once and nothing is scheduled, so range never runs with a null manager.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI_RTT)
                || rttManager == null || wifiManager == null) {
            response.onRttUnavailable();
            return;
        }
        // With a fixed delay, the next round starts one second after range returns, and range
        // returns as soon as the request is handed off, not when its results arrive.
        executor.scheduleWithFixedDelay(this::range, 0, RANGING_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    private void range() {
        // Checked every round, so a permission granted later takes effect on the next round; while
        // it is missing, the listener is told every second.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            response.onMissingFineLocationPermission();
            return;
        }
        // Unlike the constructor's check, this one keeps the schedule running, so ranging resumes
        // by itself once RTT becomes available again.
        if (!rttManager.isAvailable()) {
            response.onRttUnavailable();
            return;
        }
        List<ScanResult> responders = new ArrayList<>();
        List<ScanResult> scanResults = wifiManager.getScanResults();
        if (scanResults != null) {
            for (ScanResult scanResult : scanResults) {
                // The scan list's order decides which responders are kept: with a limit of 10 and
                // 14 responders, the first 10 are ranged and the rest skipped.
                if (scanResult.is80211mcResponder() && responders.size() < RangingRequest.getMaxPeers()) {
                    responders.add(scanResult);
                }
            }
        }
        // With no responder in range, the round ends without any callback.
        if (responders.isEmpty()) {
            return;
        }
        RangingRequest request = new RangingRequest.Builder().addAccessPoints(responders).build();
        try {
            rttManager.startRanging(request, executor, new RangingResultCallback() {
                @Override
                public void onRangingFailure(int code) {
                    response.onRttFailed(code);
                }

                @Override
                public void onRangingResults(@NonNull List<RangingResult> results) {
                    List<RangingResult> valid = new ArrayList<>();
                    for (RangingResult result : results) {
                        // Failed per-peer results are dropped; if none succeeded, the listener is
                        // not called for this round.
                        if (result.getStatus() == RangingResult.STATUS_SUCCESS) {
                            valid.add(result);
                        }
                    }
                    if (!valid.isEmpty()) {
                        response.onValidRttResponse(valid);
                    }
                }
            });
        } catch (SecurityException e) {
            // startRanging can still throw if the permission is lost between the check above and
            // this call.
            response.onMissingFineLocationPermission();
        }
    }

    /**
     * Stops ranging.
     */
    public void stop() {
        // A shut-down executor can't be restarted, so ranging again needs a new controller.
        executor.shutdownNow();
    }
}
