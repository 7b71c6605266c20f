/*
 * Callback that receives a fingerprint's similarity score and its variance percentage.
 */
package com.dratetro.cps.interfaces;

public interface IWifiFingerprintCallback {

    void onNewFingerPrint(double similarity, double variancePercent);
}
