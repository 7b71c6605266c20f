/*
 * Wraps the platform BLE scanner: it starts and stops scans, passes each result to the registered
 * LeScanCallbacks, and keeps restarting scans on devices whose stack does not report a device
 * repeatedly within one scan. On API 21 and later, results arrive through scanCallback, which
 * forwards them to leScanCallback; otherwise startLeScan feeds leScanCallback directly.
 * leScanCallback counts detections per address, and scanLoop, posted on the handler, uses those
 * counts to classify the device as fast or slow, restarts slow scans every scanPeriodMs, and after
 * 30 s without results switches to a low-power standby cycle. A broadcast receiver follows the
 * adapter state, and teardown unregisters it.
 */
package com.dratetro.cps.bluetooth;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dratetro.cps.plugins.BluetoothLEScanner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BluetoothLEProvider {

    private final static String TAG = BluetoothLEProvider.class.getSimpleName();

    private final Context context;
    private final Handler handler;
    private final BluetoothLEScanner leScanner;
    private final BluetoothAdapter bluetoothAdapter;
    /**
     * Created lazily by registerCallback and stays null until the first registration; iterated for
     * every scan result.
     */
    private List<BluetoothAdapter.LeScanCallback> callbacks;

    private final int scanMode = 0;

    /**
     * Taken by countDetection and hasFastDeviceDetections around their access to detectionCounts.
     */
    ReentrantLock lock = new ReentrantLock();

    /**
     * Set when startScanning posts the first scanLoop; cleared by onPause, teardown and
     * STATE_TURNING_OFF so that the next startScanning posts it again. scanLoop reposts itself
     * without touching this flag.
     */
    private boolean loopScheduled = false;

    private boolean scanning;
    private ScanCallback scanCallback = null;
    private boolean fallbackMode = false;
    /**
     * Results per address since the last clearDetections; a count above 1 shows the stack reports
     * the same device more than once within one scan.
     */
    private final HashMap<String,Integer> detectionCounts = new HashMap<>();
    private boolean paused = false;
    private boolean enableRequested = false;
    private boolean standby = false;
    /**
     * Static, so shared by all instances; starts at 2500 and drops to 500 once a slow device is
     * seen, and nothing raises it again.
     */
    private static int scanPeriodMs = 2500;
    /**
     * Refreshed by every result, even while paused, and at every scan start; scanLoop compares it
     * against 30 seconds.
     */
    private long lastScanTime = 0;

    private boolean permissionRequested = true;
    /**
     * Set on the first registration failure and never cleared, so the adapter restart in
     * onScanFailed happens at most once per instance.
     */
    private boolean restartPending;

    /**
     * stopScanning resets this to NOT_DETERMINED, so every stop/start cycle classifies the device
     * again.
     */
    private BLEDeviceType deviceType = BLEDeviceType.NOT_DETERMINED;

    public enum BLEDeviceType
    {
        NOT_DETERMINED,
        SLOW_DEVICE,
        FAST_DEVICE;
    }

    /**
     * While paused, results are neither counted nor forwarded, but lastScanTime still advances, so
     * standby is not entered during a pause.
     */
    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            if (!paused) {
                countDetection(device.getAddress());
                if (callbacks != null) {
                    for (BluetoothAdapter.LeScanCallback callback : callbacks) {
                        callback.onLeScan(device, rssi, scanRecord);
                    }
                }
            }
            lastScanTime = System.currentTimeMillis();
        }
    };

    /**
     * The same instance is posted each time, which lets the handler hold a single recurring loop
     * task.
     */
    private final Runnable scanLoopRunnable = new Runnable() {
        @Override
        public void run() {
            scanLoop();
        }
    };

    /**
     * STATE_ON restarts scanning before clearing paused, and startScanning does not check paused;
     * STATE_TURNING_OFF sets paused so any pending scanLoop returns early.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        startScanning();
                        paused = false;
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        loopScheduled = false;
                        stopScanning();
                        paused = true;
                        break;
                }
            }
        }
    };


    // --------------------------------------------------------------------------------- INIT

    public BluetoothLEProvider(Context ctx, Handler handler, BluetoothLEScanner leScanner) {
        this.context = ctx;
        this.handler = handler;
        this.leScanner = leScanner;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Registered here and unregistered only in teardown, so each provider must be torn down
        // once.
        context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scanCallback = new ScanCallback() {

                // Clearing scanning makes the next startScanning actually start a scan; the
                // STATE_ON broadcast after enable() triggers that call.
                private void restartAdapter() {
                    scanning = false;
                    bluetoothAdapter.enable();
                }

                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                public void handleResult(ScanResult result) {
                    // Converts the newer ScanResult into the legacy (device, rssi, record) form so
                    // both API paths share counting and forwarding.
                    leScanCallback.onLeScan(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                }

                @Override
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                    final String msg0 = "#BT ONBATCH with #" + results.size() + " results";
                    for (ScanResult result : results) {
                        handleResult(result);
                    }
                }

                @Override
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                    // restart the adapter once when the app could not register for scanning
                    if (!restartPending && errorCode == SCAN_FAILED_APPLICATION_REGISTRATION_FAILED && bluetoothAdapter.isEnabled()) {
                        // enableRequested blocks enableBluetooth from acting while the adapter is
                        // off; the adapter is re-enabled 2000 ms after being disabled.
                        enableRequested = true;
                        restartPending = true;
                        bluetoothAdapter.disable();
                        handler.postDelayed(() -> restartAdapter(), 2000);
                    }
                }

                @Override
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    handleResult(result);
                }

            };
        }
    }


    // --------------------------------------------------------------------------------- PRIVATES

    private boolean hasFastDeviceDetections() {
        // Returns true at the first address counted more than once, e.g. counts {A:1, B:2} give
        // true; finally releases the lock on that early return as well.
        try {
            lock.lock();
            for (int count : detectionCounts.values()) {
                if (count > 1) {
                    return true;
                }
            }
        } finally {
            lock.unlock();
        }

        return false;
    }

    private void clearDetections() {
        detectionCounts.clear();
    }

    /**
     * Counting stops once the device is known to be fast, since scanLoop no longer reads the
     * counts then.
     */
    private void countDetection(String address) {
        if(deviceType == BLEDeviceType.FAST_DEVICE) return;

        lock.lock();
        int currentCount = 0;
        Integer count = detectionCounts.get(address);
        if (count != null) {
            currentCount = count;
        }

        detectionCounts.put(address, ++currentCount);
        lock.unlock();
    }

    /**
     * Periodically checks whether any device was seen more than once since the last check.
     * If not, the device is treated as slow and scanning is restarted every 500 ms.
     * Without results for 30 seconds the scanner goes into standby.
     */
    private void scanLoop() {

        // A paused loop ends here without reposting; onResume restarts it through startScanning
        // because onPause cleared loopScheduled.
        if (paused) {
            return;
        }

        // E.g. last result at 100000 ms and now 131000 ms gives a gap of 31000 > 30000, so
        // standby.
        if (System.currentTimeMillis() - lastScanTime > 30000) {
            standby = true;
        } else {
            standby = false;
        }

        final String msg0 = "Bluetooth ScanLoop --- StandbyMode: " + standby;

        if (!standby) {
            // ~~~~~~~~~ check device type ~~~~~~~~~

            if (deviceType == BLEDeviceType.NOT_DETERMINED) {

                // Counts were cleared at the previous restart, so this measures one period: if
                // beacon A reported twice within the last 500 ms, the device is fast.
                if (hasFastDeviceDetections()) {
                    final String msg1 = "DETECTED FAST DEVICE: " + deviceType;
                    deviceType = BLEDeviceType.FAST_DEVICE;

                    leScanner.setIsFastDevice();
                } else {
                    // Slow devices restart their scan every 500 ms, presumably to gather fresh
                    // results per cycle; this lowers the shared period from 2500 as well.
                    leScanner.setIsSlowDevice();
                    deviceType = BLEDeviceType.SLOW_DEVICE;

                    scanPeriodMs = 500;
                }

            }

            // Restart scanning if slow device (or unknown)
            if (!getIsFastDevice()) {
                stopScanning();
                clearDetections();
                startScanning();
                handler.postDelayed(scanLoopRunnable, scanPeriodMs);
            }
        } else {
            // Standby: scanning stops for 10 s, then restarts in low-power mode because standby is
            // still true; startScanning refreshes lastScanTime, so the check 3.5 s later leaves
            // standby.
            stopScanning();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (paused) {
                        return;
                    }
                    startScanning();
                    handler.postDelayed(scanLoopRunnable, 3500);
                }
            }, 10000);
        }
    }

    // --------------------------------------------------------------------------------- PUBLICS

    public void enableBluetooth() {
        // Without BLUETOOTH_ADMIN the user is asked through the system dialog, otherwise the
        // adapter is enabled directly; enableRequested is set even when nothing was done, so only
        // the first call ever acts.
        if ((!isBluetoothEnabled()) && (!enableRequested)) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(enableBtIntent);
            } else if (!isBluetoothEnabled() && !enableRequested) {
                if (bluetoothAdapter != null) {
                    bluetoothAdapter.enable();
                }
            }
        }
        enableRequested = true;
    }

    public boolean getIsFastDevice() {
        return deviceType == BLEDeviceType.FAST_DEVICE;
    }

    /**
     * Checks whether coarse and fine location permissions, needed for beacon scanning, are granted
     */
    public boolean hasPermission() {
        // Both location permissions must be granted; startScanning only requests them and does not
        // scan while either is missing.
        return (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    public boolean isBluetoothEnabled() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * Clears loopScheduled so that onResume schedules a fresh loop.
     */
    public void onPause() {
        paused = true;
        loopScheduled = false;
        stopScanning();
    }

    public void onResume() {
        paused = false;
        startScanning();
    }

    public void registerCallback(BluetoothAdapter.LeScanCallback cb) {
        if (callbacks == null) {
            callbacks = new ArrayList<>();
        }
        // Null callbacks are ignored, so the forwarding loop never meets a null entry.
        if (cb != null) {
            callbacks.add(cb);
        }
    }

    public void requestFineLocation() {
        // The context must be an Activity for this cast; the results return to that Activity under
        // request code 24.
        if ((!hasPermission()) && (!permissionRequested)) {
            ActivityCompat.requestPermissions((Activity) context,
                    new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    },
                    24);
            permissionRequested = true;
        }
    }

    public void startScanning() {
        // With the adapter off, this call only requests enabling; the actual scan starts later
        // from the STATE_ON broadcast.
        if (!isBluetoothEnabled()) {
            enableBluetooth();
        } else if (!hasPermission()) {
            requestFineLocation();
        } else if ( (!scanning) && (isBluetoothEnabled()) && (hasPermission()) ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // An empty filter list reports every BLE device; standby scans use low power,
                // otherwise low latency.
                int scanMode = (standby) ? ScanSettings.SCAN_MODE_LOW_POWER : ScanSettings.SCAN_MODE_LOW_LATENCY;
                ScanSettings settings = new ScanSettings.Builder().setScanMode(scanMode).build();
                List<ScanFilter> filters = new ArrayList<>();
                BluetoothLeScanner bluetoothScanner = bluetoothAdapter.getBluetoothLeScanner();
                bluetoothScanner.startScan(filters, settings, scanCallback);
            } else {
                fallbackMode = true;
                bluetoothAdapter.startLeScan(leScanCallback);
            }

            scanning = true;
            lastScanTime = System.currentTimeMillis();
            // Only the first start after loopScheduled is cleared posts the loop; later starts
            // from scanLoop rely on its own reposting, and fast devices get no loop.
            if (!loopScheduled && deviceType != BLEDeviceType.FAST_DEVICE) {
                loopScheduled = true;
                handler.postDelayed(scanLoopRunnable, scanPeriodMs);
            }
            final String msg = "Start BT Scanning - fallback mode = " + fallbackMode + " standby = " + standby;
        }
    }

    /**
     * Does nothing when no scan is running; otherwise it also resets the device classification.
     */
    public void stopScanning() {
        if (scanning) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (bluetoothAdapter != null) {
                    BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
                    if (scanner != null) {
                        scanner.stopScan(scanCallback);
                    }
                }
            } else {
                if (bluetoothAdapter != null) {
                    bluetoothAdapter.stopLeScan(leScanCallback);
                }
            }

            scanning = false;
            deviceType = BLEDeviceType.NOT_DETERMINED;

        }
    }

    /**
     * Sets paused before stopping so that a pending scanLoop or standby restart returns instead of
     * scanning again.
     */
    public void teardown() {
        paused = true;
        loopScheduled = false;
        context.unregisterReceiver(stateReceiver);
        stopScanning();
    }

    /**
     * Removing the last callback stops the scan, since nothing would receive its results.
     */
    public void unregisterCallback(BluetoothAdapter.LeScanCallback cb) {
        if (callbacks != null) {
            callbacks.remove(cb);
        }
        if (callbacks == null || callbacks.isEmpty()) {
            stopScanning();
        }
    }

}
