/*
 * Receiver of a single fingerprint result, passed as a boxed Double.
 */
package com.dratetro.cps.interfaces;

public interface IWifiHandler {

    void receiveResults(Double fingerPrint);
}
