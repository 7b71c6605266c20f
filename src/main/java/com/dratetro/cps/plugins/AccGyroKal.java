/*
 * Feeds accelerometer readings into a six-state, three-measurement Kalman filter. The sensor
 * listener keeps the newest and previous sample of the accelerometer, gyroscope and magnetometer.
 * A Timer thread, started one second after load and then run every samplePeriod milliseconds,
 * predicts and then corrects the filter with the accelerometer values. The listener and the timer
 * share the accelerometer arrays, and both lock on the accelerometer array itself. load must run
 * before teardown, which unregisters the listener and cancels the timer.
 */
package com.dratetro.cps.plugins;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.dratetro.cps.abstracts.ACpsPlugin;
import com.dratetro.cps.filter.JKalman;
import com.dratetro.cps.interfaces.ICps;
import com.dratetro.cps.jama.Matrix;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 * Implements a kalman filter over the accelerometer readings.
 * 
 */
public class AccGyroKal extends ACpsPlugin {

	/***********************
	 * Beginning of private related code.
	 **********************/
	private static final String logTag = AccGyroKal.class.getSimpleName();

	/**
	 * Static, so every instance shares the manager last set by load.
	 */
	private static SensorManager sensorManager;

	JKalman kalman;

	private double bias = 0.0f;

	private float[] gyroscope = new float[] { 0f, 0f, 0f };
	private float[] prev_gyroscope = new float[] { 0f, 0f, 0f };
	private float[] magnetic = new float[] { 0f, 0f, 0f };
	private float[] prev_magnetic = new float[] { 0f, 0f, 0f };
	private float[] accelerometer = new float[] { 0f, 0f, 0f };
	private float[] prev_accelerometer = new float[] { 0f, 0f, 0f };

	/**
	 * Serves for handling the sensor signals. Whenever one of the listened values changes, this
	 * method processes the event, provoking updates of measure values.
	 * */
	public SensorEventListener mySensorEventListener = new SensorEventListener() {

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			String msg = "Sensor:" + sensor.getName() + " has changed accuracy to " + accuracy;
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			doNotify();
			switch (event.sensor.getType()) {
			case Sensor.TYPE_ACCELEROMETER:
				// The array reference never changes, only its contents, so it stays a stable lock
				// shared with the timer task.
				synchronized (accelerometer) {
					System.arraycopy(accelerometer, 0, prev_accelerometer, 0, 3);
					System.arraycopy(event.values, 0, accelerometer, 0, 3);
				}
				break;

			case Sensor.TYPE_GYROSCOPE:
				// The gyroscope and magnetometer arrays are not locked; the timer task does not
				// read them.
				System.arraycopy(gyroscope, 0, prev_gyroscope, 0, 3);
				System.arraycopy(event.values, 0, gyroscope, 0, 3);
				break;

			case Sensor.TYPE_MAGNETIC_FIELD:
				System.arraycopy(magnetic, 0, prev_magnetic, 0, 3);
				System.arraycopy(event.values, 0, magnetic, 0, 3);
				break;
			}
			return;
		}
	};
	Timer timer;
	private static int samplePeriod = 30; // ms
	Matrix predictedState, correctedState, previousState;
	Matrix measurement;

	private void initKalman() throws Exception {
		kalman = new JKalman(6, 3); // 6 state Variables, 3 Measurement
		predictedState = new Matrix(6, 1); // state
		correctedState = new Matrix(6, 1);
		measurement = new Matrix(3, 1); // measurement Matrix

		measurement.set(0, 0, 0);
		measurement.set(1, 0, 0);
		measurement.set(2, 0, 0);

		// Each of the first three states gains the matching state three places later on every
		// step, and the last three carry over unchanged; for example, state 0 = 2 and state 3 =
		// 0.5 predict state 0 = 2.5.
		double[][] tr = { { 1, 0, 0, 1, 0, 0 }, { 0, 1, 0, 0, 1, 0 }, { 0, 0, 1, 0, 0, 1 },
				{ 0, 0, 0, 1, 0, 0 }, { 0, 0, 0, 0, 1, 0 }, { 0, 0, 0, 0, 0, 1 } };
		kalman.setTransition_matrix(new Matrix(tr));

		kalman.setError_cov_post(kalman.getError_cov_post().identity());
	}

	private void predict() {
		// Predict
		predictedState = kalman.Predict();
	}

	private void updateKalman(double accX, double accY, double accZ, double diffX, double diffY,
			double diffZ) {

		// The measurement accumulates: each call adds samplePeriod (30) plus the reading to the
		// stored value, so accX = 0.5 on two ticks gives 30.5 and then 61.0.
		measurement.set(0, 0, measurement.get(0, 0) + samplePeriod + accX);
		measurement.set(1, 0, measurement.get(1, 0) + samplePeriod + accY);
		measurement.set(2, 0, measurement.get(2, 0) + samplePeriod + accZ);

		// Copied before Correct replaces correctedState, so the change in state 0 can be taken
		// afterwards; the zero matrix from initKalman makes the first copy possible.
		previousState = correctedState.copy();

		// Correct
		correctedState = kalman.Correct(measurement);

		String msg = "[xvelo]" + (previousState.get(0, 0) - correctedState.get(0, 0));
	}

	/***********************
	 * Beginning of public interfaces code.
	 **********************/

	@Override
	protected void launchPlugin() {
		String msg = "Plugin " + pluginName() + " was loaded.";
		load(SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	public float version() {
		return 1f;
	}

	public void load(int interval) {
		String msg = "Context = " + ctx;
		// Initialize Kalman class
		try {
			// A failed initialisation is only printed, and the sensors and the timer are still
			// started.
			initKalman();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Initialize sensors
		sensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
		// Each of the three sensor types must exist on the device, because get(0) on an empty
		// sensor list throws.
		sensorManager.registerListener(mySensorEventListener,
				sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0),
				SensorManager.SENSOR_DELAY_FASTEST);
		sensorManager.registerListener(mySensorEventListener,
				sensorManager.getSensorList(Sensor.TYPE_GYROSCOPE).get(0),
				SensorManager.SENSOR_DELAY_FASTEST);
		sensorManager.registerListener(mySensorEventListener,
				sensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD).get(0),
				SensorManager.SENSOR_DELAY_FASTEST);

		timer = new Timer();
		// Waits 1000 ms, then runs every 30 ms on the Timer's own thread.
		timer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				// Predict the next state
				predict();

				// Calculate diff
				double[] diff_acc = new double[] { 0, 0, 0 };
				// Prediction comes first and the correction runs inside the lock, so the filter
				// sees a consistent pair of current and previous readings.
				synchronized (accelerometer) {
					diff_acc[0] = prev_accelerometer[0] - accelerometer[0];
					diff_acc[1] = prev_accelerometer[1] - accelerometer[1];
					diff_acc[2] = prev_accelerometer[2] - accelerometer[2];

					// Update Kalman with new data
					updateKalman(accelerometer[0], accelerometer[1], accelerometer[2], diff_acc[0],
							diff_acc[1], diff_acc[2]);
				}
			}
		}, 1000, samplePeriod);
	}

	@Override
	public ICps.Plugins pluginName() {
		return ICps.Plugins.KALMAN_GYROSCOPE;
	}

	@Override
	public void teardown() {
		String msg = "Plugin " + pluginName() + " was torn down.";
		// The sensor listener is removed and the timer is cancelled here.
		sensorManager.unregisterListener(mySensorEventListener);
		// The timer is null if load never ran; sensorManager has no such check, so teardown
		// expects a prior load.
		if (timer != null) {
			timer.cancel();
		}
	}
}
