/*
 * Declares two no-argument methods that start and stop a beacon scan.
 */
package com.dratetro.cps.interfaces;

public interface IBeaconScan {

    void startBeaconScan();

    void stopBeaconScan();
}
