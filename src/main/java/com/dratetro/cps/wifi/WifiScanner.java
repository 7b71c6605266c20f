package com.dratetro.cps.wifi;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.helper.Utils;
import com.dratetro.cps.interfaces.IWifiMeasurementCallback;
import com.dratetro.cps.interfaces.IWifiFingerprintCallback;
import com.dratetro.cps.interfaces.IWifiHandler;

import java.text.DecimalFormat;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Scanner that registers itself as the receiver for scan-result broadcasts and passes each result
 * list to its WifiFingerPrinter. It gets one fingerprint value back per scan through
 * receiveResults.
 */
public class WifiScanner extends BroadcastReceiver implements IWifiHandler {
	 private static final String logTag = WifiScanner.class.getSimpleName();
		private static WifiScanner instance = null;
		private WifiFingerPrinter fingerPrinter = null;
		private LinkedList<Double> rssiHistory = null;
		private Context context = null;
		private LinkedList<IWifiFingerprintCallback> fingerPrintCallbacks = null;
		private LinkedList<IWifiMeasurementCallback> measurementCallbacks = null;
		private WifiManager wifiManager=null;
		private Timer scanTimer = null;

		private boolean scanEnabled = true; // is wifiscanning enabled
		private LatLong measurementPosition=null; // is in "measuremant mode" if proposition is set != null. 
		

		
		/**
		 * Only getInstance calls this. The delegated constructor has already registered without
		 * measurement callbacks. Here fingerPrinter is replaced with one that holds the
		 * callback list.
		 */
		private WifiScanner(Context context, IWifiMeasurementCallback wmc){
			this(context);
			instance = this;
			measurementCallbacks = new LinkedList<IWifiMeasurementCallback>();
			measurementCallbacks.add(wmc);
			
			// replaces the finger printer so that it gets the measurement callbacks
			fingerPrinter = new WifiFingerPrinter(context, this,measurementCallbacks);
		}	
		@SuppressWarnings("unused")
		private void evaluateHistory(){
			final double DISTANCE_FOR_SAMPLE = 0.5;
			final int INTERVAL_TO_SAMPLE = 4;
			
			double maxTotalFp = Double.MIN_VALUE;
			double minTotalFp = Double.MAX_VALUE;
			double totalSumFp = 0;
			for(double totalFp : rssiHistory){
				totalSumFp += totalFp;
				if(totalFp > maxTotalFp) maxTotalFp = totalFp;
				if(totalFp < minTotalFp) minTotalFp = totalFp;
			}			
			double localSumFp = 0;
			// Walks back over at most the last INTERVAL_TO_SAMPLE entries and stops at index
			// 0. With 10 entries it sums indices 9 to 6.
			for(int i = (rssiHistory.size()-1);i >= (rssiHistory.size()-INTERVAL_TO_SAMPLE) && i >= 0; i--){
				localSumFp += rssiHistory.get(i);
			}
			localSumFp = localSumFp/Math.min(INTERVAL_TO_SAMPLE, rssiHistory.size());
			totalSumFp = totalSumFp/rssiHistory.size();
			
			// The history is never empty here, because receiveResults adds before it evaluates.
			// getLast would throw on an empty list.
			double lastFp = rssiHistory.getLast();
			double percentFingerDiffLast = Utils.percentFromLocalBoundaries(maxTotalFp, minTotalFp, rssiHistory.getLast());
			double percentFingerDiffPastX = Utils.percentFromLocalBoundaries(maxTotalFp, minTotalFp, localSumFp);
			double percentFingerDiffTotal = Utils.percentFromLocalBoundaries(maxTotalFp, minTotalFp, totalSumFp);
			
			String printAverage = new DecimalFormat("0.00").format(lastFp);
			String printPercLast = new DecimalFormat("0.00").format(percentFingerDiffLast);
			String printPercPastX = new DecimalFormat("0.00").format(percentFingerDiffPastX);
			String printPercTotal = new DecimalFormat("0.00").format(percentFingerDiffTotal);
			String msg = "last Average is "+printAverage + " last = " + printPercLast + "% last " + INTERVAL_TO_SAMPLE + " avg = "+printPercPastX + "% last 250 avg_total = "+ printPercTotal + "% local_max= " + maxTotalFp + "local_min=" + minTotalFp;
	
		
			// Callbacks fire when the latest fingerprint is above 0.5 and the recent-average
			// percentage is above 20. While a measurement position is set, they fire on every
			// evaluation.
			boolean trigger = (lastFp > DISTANCE_FOR_SAMPLE && percentFingerDiffPastX > 20)  || isMeasurementPoint();
			if(trigger){
				triggerCallback(lastFp, percentFingerDiffPastX);
			}
		}
		
		private void registerScanReceiver(){
			if(measurementCallbacks==null){
				fingerPrinter = new WifiFingerPrinter(context, this);
			} else {
				fingerPrinter = new WifiFingerPrinter(context, this,measurementCallbacks);
			}			
			if(wifiManager.isWifiEnabled()){
				// anyway receiver must be registered.... 
			} 
			// Registration does not depend on the Wi-Fi state. The receiver is registered even
			// when Wi-Fi is off.
			context.registerReceiver(this, new IntentFilter(
					WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		}		
		
		/**
		 * The first scan is requested at once. After that a scan is requested every 200 ms,
		 * starting 150 ms later. A previous Timer is cancelled first, and stopScan cancels the
		 * Timer.
		 */
		private void startPeriodicScan(){
			wifiManager.startScan();
			
			// start new Periodic Thread to refresh the scans..
			if(scanTimer!=null) scanTimer.cancel();
			scanTimer = new Timer();
			scanTimer.scheduleAtFixedRate(new TimerTask() {
				
				@Override
				public void run() {
					wifiManager.startScan();
				}
			}, 150, 200);			
		}
		@TargetApi(18)
		private void startScanApi18(){
			// From API 18 on, scanning also starts with Wi-Fi off if the system keeps scanning
			// always available.
			if(wifiManager.isWifiEnabled()|| wifiManager.isScanAlwaysAvailable()){
				

								
				scanEnabled = true;
				startPeriodicScan();

			}			
		}
		
		private void startScanLegacy(){

			if(wifiManager.isWifiEnabled()){

				scanEnabled = true;
				startPeriodicScan();

			}
		}
		
		/**
		 * The first call builds the instance with wmc as its only measurement callback. Later
		 * calls ignore context and add wmc to the existing list.
		 */
		public static WifiScanner getInstance(Context context, IWifiMeasurementCallback wmc){
			if(instance==null){
				return new WifiScanner(context,wmc);
			} else {
				instance.addWifiMeasurementCallback(wmc);
				return instance;
			}
		}
		
		public void addWifiMeasurementCallback(IWifiMeasurementCallback wmc){
			measurementCallbacks.add(wmc);
		}
		
		public WifiFingerPrinter getWifiFingerPrinter(){
			return this.fingerPrinter;
		}
		
		public boolean isMeasurementPoint(){
			return measurementPosition!=null;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// After stopScan, late results are dropped here.
			if(!scanEnabled) return;
			
				try {
					if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
	
						// While a position is set, each scan is stored as a measurement at that
						// position instead of going to the live fingerprint.
						if (isMeasurementPoint()) {
							fingerPrinter.addAll(wifiManager.getScanResults(), measurementPosition);
						} else {
							fingerPrinter.addAll(wifiManager.getScanResults());
						}
						
					}
				
				} catch (NullPointerException npe) {
					String msg = "Failed to receive the Intent. Skipping. MeasurementMode=" + isMeasurementPoint();
					npe.printStackTrace();
				}
			
		}

		
		/*
		 * (non-Javadoc) This method receives the final fingerprint and appends it to the history.
		 */
		@Override
		public void receiveResults(Double fingerPrint) {
			// Caps the history at 251 entries. At 251 the oldest is removed, leaving 250, and the
			// new value makes 251 again.
			if(rssiHistory.size()>250) rssiHistory.removeFirst();
			rssiHistory.addLast(fingerPrint);
			evaluateHistory();
		}
		
		public void registerWifiFingerPrintCallback(IWifiFingerprintCallback wfc){
			if(fingerPrintCallbacks==null){
				fingerPrintCallbacks = new LinkedList<IWifiFingerprintCallback>();
			}
			fingerPrintCallbacks.add(wfc);
		}

		public void startScan(){
			String msg = "WifiReceiver was started. MeasurementMode=" + isMeasurementPoint();

			// Leaves measurement mode, so later scans feed the live fingerprint history.
			measurementPosition=null;
			if(Build.VERSION.SDK_INT>=18){
				startScanApi18();
			} else{
				startScanLegacy();
			}
			
			
		}
		
		/** Starts the wifi scanning; the scans are tagged with the
		 *  given position
		 * @param currentPos position of the device
		 */
		@SuppressLint("NewApi") public void startScanWithPosition(LatLong currentPos){
			//set the position for the callback method.
			measurementPosition=currentPos;
			String msg = "WifiReceiver was started with given Position " + measurementPosition;

			if(Build.VERSION.SDK_INT>=18){
				startScanApi18();
			} else{
				startScanLegacy();
			}
			
		}
		
		/** Stops the wifi scanner. 
		 */
		public void stopScan(){
			String msg = "WifiReceiver was stopped. MeasurementMode=" + isMeasurementPoint();

			scanEnabled = false;
			if(scanTimer!=null){
				scanTimer.cancel();
				scanTimer = null;
			}
		}
		
		public void triggerCallback(double lastFp, double percentFingerDiffPastX){
			if(fingerPrintCallbacks!=null){
				for(IWifiFingerprintCallback wfc : fingerPrintCallbacks){
					wfc.onNewFingerPrint(lastFp,percentFingerDiffPastX);
				}
			}
		}
		
		/**
		 * Unregisters the broadcast receiver and drops all fingerprint callbacks.
		 */
		public void unregisterWifiFingerPrintCallback(){
			context.unregisterReceiver(this);
			fingerPrintCallbacks = null;
		}
		
		/**
		 * Does not set instance, and leaves measurementCallbacks null. It registers the receiver
		 * at once.
		 */
		public WifiScanner(Context context){
			this.context = context;
			wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			rssiHistory = new LinkedList<Double>();
			registerScanReceiver();			
		}		
	
}
