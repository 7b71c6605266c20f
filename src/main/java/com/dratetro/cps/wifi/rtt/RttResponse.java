package com.dratetro.cps.wifi.rtt;

import android.net.wifi.rtt.RangingResult;

import java.util.List;

/**
 * Receives what a {@link WifiRttController} measures.
 */
public interface RttResponse {

    /**
     * @param results the successful ranging results of one round
     */
    void onValidRttResponse(List<RangingResult> results);

    /**
     * @param reason the RangingResultCallback failure code
     */
    void onRttFailed(int reason);

    void onRttUnavailable();

    void onMissingFineLocationPermission();
}
