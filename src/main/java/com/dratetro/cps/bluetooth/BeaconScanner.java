/*
 * Receives raw BLE scan results as a LeScanCallback registered with a BluetoothLEProvider and
 * hands each one to Core.executor, where, under the scanner's lock, iBeacon advertisements become
 * Beacon objects keyed by device address. allBeacons holds every iBeacon seen, while beacons holds
 * only those whose UUID is in specificUUIDs, a list taken from the BeaconDataHelper when one is
 * given. After each iBeacon result every registered IBeaconScanCallback receives the filtered map.
 * startBeaconScan registers with the provider and starts it; stopBeaconScan unregisters, and the
 * provider stops scanning once no callbacks remain.
 */
package com.dratetro.cps.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.dratetro.cps.core.Core;
import com.dratetro.cps.helper.BeaconDataHelper;
import com.dratetro.cps.interfaces.IBeaconScan;
import com.dratetro.cps.interfaces.IBeaconScanCallback;

import java.util.ArrayList;
import java.util.HashMap;

@TargetApi(18)
public class BeaconScanner implements BluetoothAdapter.LeScanCallback, IBeaconScan {
    private static final String TAG = BeaconScanner.class.getSimpleName();

    private Context context;

    private final int scanIntervalMs = 2500;
    private BluetoothLEProvider bluetoothLEProvider;
    private BeaconDataHelper beaconDataHelper;

    private ArrayList<IBeaconScanCallback> callbacks;
    /**
     * Filtered subset holding the same Beacon instances as allBeacons, keyed by MAC address; this
     * is the map handed to callbacks.
     */
    private HashMap<String, Beacon> beacons          = new HashMap<>();
    /**
     * Every iBeacon ever seen, keyed by MAC address, so a device that changes its advertised UUID
     * keeps its first Beacon object.
     */
    private HashMap<String, Beacon> allBeacons       = new HashMap<>();
    private ArrayList<String>       specificUUIDs    = new ArrayList<>();

    public BeaconScanner(Context ctx, BluetoothLEProvider bluetoothLEProvider, BeaconDataHelper beaconDataHelper) {
        this.context = ctx;
        this.bluetoothLEProvider = bluetoothLEProvider;
        setBeaconDataHelper(beaconDataHelper);
    }

    /**
     * Passes the live map rather than a copy; callbacks run on the executor thread while it holds
     * the scanner's lock.
     */
    private void notifyCallbacks(){
        if(this.callbacks != null) for (IBeaconScanCallback beaconScanCallback : callbacks) {
            beaconScanCallback.processBeacons(beacons);
        }
    }

    public synchronized void addScanCallback(IBeaconScanCallback bc){
        if(this.callbacks == null){
            this.callbacks = new ArrayList<>();
        }
        this.callbacks.add(bc);
    }

    /**
     * Returns the internal map itself; the lock covers only the return, not later use by the
     * caller.
     */
    public synchronized HashMap<String, Beacon> getBeacons(){
        return beacons;
    }

    public synchronized HashMap<String, Beacon> getBeaconsAll()
    {
        return allBeacons;
    }

    /**
     * Builds a fresh map from the filtered beacons seen within the last ms milliseconds, e.g. ms =
     * 2000 at now = 10000 keeps beacons with lastSeen >= 8000.
     */
    public synchronized HashMap<String, Beacon> getLastUpdatedBeacons(int ms) {
        HashMap<String, Beacon> list = new HashMap<String, Beacon>();

        for (Beacon beacon : beacons.values()) {
            if (beacon.getLastSeen() >= System.currentTimeMillis() - ms) {
                list.put(beacon.getAddress(), beacon);
            }
        }

        return list;
    }

    @Override
    public synchronized void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        // The work runs on Core.executor, under the scanner's lock, so the executor threads and
        // the callback list changes do not interleave.
        Core.executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (BeaconScanner.this) {
                    if (device == null) {
                        return; // may sometimes happen - so let's not crash the whole app here
                    }

                    if (scanRecord.length == 0) {
                        return; // may sometimes happen - so let's not crash the whole app here
                    }

                    // ----- Process Data
                    if (BluetoothUtils.isIBeacon(scanRecord)) {
                        // A known address only feeds the new RSSI into the Beacon's history and
                        // Kalman filter through update.
                        Beacon beacon = allBeacons.get(device.getAddress());

                        if (beacon != null) {
                            beacon.update(rssi);

                            final String msg = "Updated iBeacon:\t\t uuid: " + beacon.getUuid() + "\t adress:" + device.getAddress() + " rssi: " + rssi;
                            final String logLine = "Updated Beacon; " + device.getName() + ";" + beacon.getUuid() + ";" + beacon.getMinor() + ";" + beacon.getMajor() + ";" + rssi;
                        } else {
                            // The constructor parses uuid, major, minor and txPower from
                            // scanRecord and runs the first update with this RSSI.
                            beacon = new Beacon(scanRecord, device.getName(), device.getAddress(), rssi, beaconDataHelper);
                            final String msg = "Added iBeacon:\t" + device.getName();
                            final String logLine = "Added Beacon; " + device.getName() + ";" + beacon.getUuid() + ";" + beacon.getMinor() + ";" + beacon.getMajor() + ";" + rssi;

                            allBeacons.put(device.getAddress(), beacon);
                            // The filter is applied only on first sighting, so changing
                            // specificUUIDs later neither adds nor removes beacons already known.
                            if (specificUUIDs != null && specificUUIDs.contains(BluetoothUtils.getUUIDString(scanRecord))) {
                                beacons.put(device.getAddress(), beacon);
                            }
                        }
                        // Callbacks fire for every iBeacon record, new or updated, even when that
                        // beacon is not in the filtered map.
                        notifyCallbacks();
                    }
                }
            }
        });
    }

    public synchronized void removeScanCallback(IBeaconScanCallback bc){
        if(callbacks != null) {
            this.callbacks.remove(bc);
        }
    }

    /**
     * Only Beacons created after this call get the new helper; a null helper leaves specificUUIDs
     * as it was.
     */
    public void setBeaconDataHelper(BeaconDataHelper beaconDataHelper) {
        this.beaconDataHelper = beaconDataHelper;
        if (this.beaconDataHelper != null) {
            this.specificUUIDs = beaconDataHelper.getUUIDList();
        }
    }

    public void setSpecificUUIDs(ArrayList<String> specificUUIDs) {
        this.specificUUIDs = specificUUIDs;
    }

    @Override
    public void startBeaconScan() {
        // The callback is registered before scanning starts so that the first results are not
        // dropped.
        bluetoothLEProvider.registerCallback(this);
        bluetoothLEProvider.startScanning();
    }

    @Override
    public void stopBeaconScan() {
        // Unregistering stops the provider's scan only when this was its last callback.
        bluetoothLEProvider.unregisterCallback(this);
    }
}
