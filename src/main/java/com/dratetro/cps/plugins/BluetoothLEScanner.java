/*
 * Runs Bluetooth LE beacon positioning as a plugin. launchPlugin builds the provider, scanner and
 * positioner, registers the positioner as the scanner's callback, starts scanning and enters a
 * polling loop in which processScan hands the current beacon map to the positioner and reposts
 * itself every 750 ms while not paused. The positioner reports back through onNewBeaconPosition,
 * which forwards the values to the plugin's event mechanism. onPause stops the reposting, onResume
 * restarts a single loop, and teardown stops the loop and drops all three components.
 */
package com.dratetro.cps.plugins;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;

import com.dratetro.cps.abstracts.ACpsPlugin;
import com.dratetro.cps.bluetooth.Beacon;
import com.dratetro.cps.bluetooth.BeaconScanner;
import com.dratetro.cps.bluetooth.BluetoothLEProvider;
import com.dratetro.cps.bluetooth.Positioner;
import com.dratetro.cps.core.Core;
import com.dratetro.cps.helper.BeaconDataHelper;
import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.interfaces.IBeaconPositionCallback;
import com.dratetro.cps.interfaces.ICps;
import com.dratetro.cps.interfaces.IDebuggable;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

/**
 * 
 * Implements a plugin which scans for Bluetooth LE beacons and forwards the resulting positions.
 * 
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BluetoothLEScanner extends ACpsPlugin implements IBeaconPositionCallback {

	private static final String logTag = BluetoothLEScanner.class.getSimpleName();

	private BeaconScanner beaconScanner;
	private BluetoothLEProvider provider;
	private Positioner positioner;

	private boolean paused = false;

	private boolean started = false;

	private void processScan() {
		// Bluetooth being off or a missing component skips this round but does not stop the loop;
		// teardown nulls beaconScanner along with provider, so the short-circuit keeps provider
		// from being touched.
		if (beaconScanner != null && positioner != null && provider.isBluetoothEnabled()) {
			HashMap<String, Beacon> beaconList = beaconScanner.getBeacons();
			if (beaconList != null) {
				positioner.processBeacons(beaconList);
			}
		}

		// paused is the only thing that ends the loop; an unpaused call always schedules another
		// run 750 ms later.
		if (!paused) {
			handler.postDelayed(scanRunnable, 750);
		}
	}

	/**
	 * Created on the constructing thread, so the scan loop runs on that thread's Looper.
	 */
	private final Handler handler = new Handler();

	final Runnable scanRunnable = new Runnable() {
		public void run() {
			processScan();
		}
	};

	private void forwardBeaconPosition(LatLong latLong, Double deviation, Integer floor,
			Boolean floorAmbiguous, Integer candidates) throws IllegalAccessException,
			IllegalArgumentException, InvocationTargetException {
		super.onEvent(latLong, deviation, floor, floorAmbiguous, candidates);
	}

	@Override
	public ICps.Plugins pluginName() {
		return ICps.Plugins.BLUETOOTH_LE_SCANNER;
	}

	@Override
	protected void launchPlugin() {

		try {
			BeaconDataHelper beaconData = getBeaconData();

			provider = new BluetoothLEProvider(tryToAttachCore().getComponentHolder().getContext(),
					localHandler, this);
			beaconScanner = new BeaconScanner(ctx, provider, beaconData);

			positioner = new Positioner(ctx, this);
			// A floor forced while this thread was starting found no positioner, and the positioner's
			// floor is static (left by an earlier instance): start from the floor the core holds.
			positioner.forceFloor(tryToAttachCore().getFloor());

			if (beaconScanner != null) {

				beaconScanner.addScanCallback(positioner);
				beaconScanner.startBeaconScan();
				processScan();
			}

			started = true;
		} catch (Throwable e) {
			tryToAttachCore().unloadPlugins(ICps.Plugins.BLUETOOTH_LE_SCANNER);
		}
	}

	public BeaconDataHelper getBeaconData() {
		Core core = tryToAttachCore();
		if (core != null) {
			return core.getBeaconData();
		}
		return null;
	}

	@Override
	public float version() {
		return 0.2f;
	}

	@Override
	public void teardown() {
		String msg = "Plugin " + pluginName() + " was torn down.";

		super.teardown();
		// paused is set before the callbacks are removed so that processScan no longer reposts
		// itself.
		paused = true;
		handler.removeCallbacks(scanRunnable);

		if (provider != null) {
			provider.teardown();
			provider = null;
		}

		if (beaconScanner != null) {
			beaconScanner.removeScanCallback(positioner);
			beaconScanner = null;
		}

		if (positioner != null) {
			positioner = null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		paused = true;

		if (provider != null) {
			provider.onPause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		paused = false;

		if (provider != null) {
			provider.onResume();
		}

		// Removing any pending run first keeps a single loop alive when a resume follows a pause
		// whose last run is still queued.
		handler.removeCallbacks(scanRunnable);
		processScan();
	}

	public void setIsSlowDevice() {
		if (positioner != null) {
			positioner.setIsSlowDevice();
		}
	}

	public void setIsFastDevice() {
		if (positioner != null) {
			positioner.setIsFastDevice();
		}
	}

	/**
	 * There is no null check, so this is valid only between launch and teardown.
	 */
	public HashMap<String, Beacon> getAllScannedBeacons() {
		return beaconScanner.getBeaconsAll();
	}

	public void forceFloor(Integer floorNumber) {
		// A null floor is ignored; positioner must exist, so call this only after launch.
		if (floorNumber != null) {
			positioner.forceFloor(floorNumber);
		}
	}

	@Override
	public void onNewDebuggingObject(IDebuggable object) {
		super.writeToDebuggingBridge(object);
	}

	@Override
	public void onNewBeaconPosition(LatLong latLong, Double deviation, Integer floor,
			Boolean floorAmbiguous, Integer candidates) {
		try {
			forwardBeaconPosition(latLong, deviation, floor, floorAmbiguous, candidates);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public Core tryToAttachCore() {
		// Returns null when the receiver is not a Core, and getBeaconData passes that null on.
		Object receiverObject = this.receiver;
		if (receiverObject instanceof Core) {
			return (Core) receiverObject;
		} else {
			return null;
		}
	}
}
