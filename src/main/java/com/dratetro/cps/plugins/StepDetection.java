/*
 * Detects walking steps from motion sensors and reports each step length through the base plugin's
 * onEvent. load registers a gyroscope listener and, only if that succeeded, a linear acceleration
 * listener, then starts a timer that calls sampleStep every 33 ms. The sensor callback low-pass
 * filters acceleration into filteredValues and keeps a window of recent gyroscope readings to set
 * hadNoGyroMovement. The timer thread reads these values, pushes the filtered z value into a
 * six-slot ring buffer, and reports a step when a peak is found, rotation is low and the timeout
 * has passed.
 */
package com.dratetro.cps.plugins;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.dratetro.cps.abstracts.ACpsPlugin;
import com.dratetro.cps.filter.LowpassFilter;
import com.dratetro.cps.interfaces.ICps;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayDeque;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class StepDetection extends ACpsPlugin {

    public static final double STEP_LENGTH_GOOGLE = 0.97;
    /**
     * Length that sampleStep reports, installed as stepLength by launchPlugin.
     */
    public static final double STEP_LENGTH_CPS = 0.75;
    private static final String TAG = StepDetection.class.getSimpleName();

    /**
     * Static, so it is shared across instances and reassigned by each load; unload uses whichever
     * manager was stored last.
     */
    private static SensorManager sensorManager = null;

    /**
     * Ring buffer of the last six filtered z accelerations; bufferIndex is the slot written next.
     */
    private final double[] accelHistory = new double[6];
    /**
     * Milliseconds between sampleStep calls on the timer thread.
     */
    private final long period = 33;
    private List<Sensor> sensors;
    private double alpha;    // Low-pass filter constant
    /**
     * peak, overload and step_timeout_ms are set by launchPlugin to 3, 5 and 550 and read by
     * sampleStep on every tick.
     */
    private double peak;
    private double overload;
    private int step_timeout_ms;
    private int bufferIndex = 0;
    /* Shared Members between the Threads */
    private double stepLength;
    /**
     * Time of the last reported step; starting at 0 lets the first step pass the timeout check.
     */
    private long lastStepTime = 0;
    private double[] filteredValues = {0, 0, 0};

    // Mengensammeln der Gyro Daten

    private final ArrayDeque<double[]> gyroHistory = new ArrayDeque<>(10);
    /**
     * Reused for every reading, so it is cloned before being queued; otherwise all history entries
     * would share one array.
     */
    private final double[] lastGyro = {0, 0, 0};
    private int roundCount = 0;
    /**
     * Written on the sensor callback thread and read by the timer thread in sampleStep.
     */
    public volatile boolean hadNoGyroMovement = false;
    protected Timer timer;
    /**
     * load sets this to true before registering and clears it once a gyroscope registration
     * succeeds.
     */
    private boolean registrationFailed = false;
    public SensorEventListener mySensorEventListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            switch (event.sensor.getType()) {
                case Sensor.TYPE_LINEAR_ACCELERATION:
                    // Each axis is smoothed with alpha (0.34 from launchPlugin); sampleStep uses
                    // only index 2.
                    filteredValues[0] = LowpassFilter.lowpassFilter(filteredValues[0], event.values[0], alpha);
                    filteredValues[1] = LowpassFilter.lowpassFilter(filteredValues[1], event.values[1], alpha);
                    filteredValues[2] = LowpassFilter.lowpassFilter(filteredValues[2], event.values[2], alpha);
                    break;
                case Sensor.TYPE_STEP_DETECTOR:
                    try {
                        notifyStep(STEP_LENGTH_GOOGLE);
                    } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                        e.getMessage();
                    }
                    break;
                case Sensor.TYPE_GYROSCOPE:
                    lastGyro[0] = event.values[0];
                    lastGyro[1] = event.values[1];
                    lastGyro[2] = event.values[2];
                    // The deque grows past its initial capacity of 10, and the check below trims
                    // it to the latest 20 readings.
                    gyroHistory.add(lastGyro.clone());
                    if (gyroHistory.size() > 20)
                        gyroHistory.removeFirst();
                    hadNoGyroMovement = isGyroStable();
                    break;
            }
            doNotify();
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            String msg = "Sensor:" + sensor.getName() + " has changed accuracy to " + accuracy;
        }
    };

    /**
     * Writes at bufferIndex, then advances it modulo 6, so the seventh sample overwrites the
     * first. Example: with bufferIndex 5 the sample goes to slot 5 and bufferIndex wraps to 0.
     */
    private void pushAccelSample(double accX) {
        accelHistory[bufferIndex % 6] = accX;
        bufferIndex = (bufferIndex + 1) % 6;
    }

    /**
     * Averages every reading in gyroHistory per axis. Rotation counts as stable when the x and y
     * means lie within ±0.75 and the z mean within ±4.5. Example: means (0.2, -0.1, 5.0) fail on z
     * and give false. It is called only right after an add, so i is at least 1. A concurrent
     * modification during the walk counts as unstable.
     */
    private boolean isGyroStable() {
        try {
            double[] m = {0, 0, 0};
            int i = 0;
            for (Iterator<double[]> it = gyroHistory.descendingIterator(); it.hasNext(); ) {
                double[] x = it.next();
                m[0] += x[0];
                m[1] += x[1];
                m[2] += x[2];
                i++;
            }
            m[0] /= i;
            m[1] /= i;
            m[2] /= i;
            return !(m[0] > 0.75 || m[0] < -0.75 || m[1] > 0.75 || m[1] < -0.75 || m[2] > 4.5 || m[2] < -4.5);
        } catch (ConcurrentModificationException e) {
            return false;
        }
    }

    /**
     * The newest sample sits at (bufferIndex - 1) mod 6, and the +6+6 keeps the indices
     * non-negative. For t from 1 to 6 it compares the sample t slots older. A step needs the older
     * value to exceed the newest by more than peak but by less than overload. Example with peak 3
     * and overload 5: older 4.0, newest 0.5 gives 3.5, so true; older 6.0 gives 5.5, so false.
     */
    private boolean hasPeak(double peak, double overload) {
        for (int t = 1; t <= 6; t++) {
            double diff = accelHistory[(bufferIndex - 1 - t + 6 + 6) % 6] - accelHistory[(bufferIndex - 1 + 6) % 6];
            if (diff > peak) {
                diff = accelHistory[(bufferIndex - 1 - t + 6 + 6) % 6] - accelHistory[(bufferIndex - 1 + 6) % 6];
                if (diff < overload) {

                    String msg = "Detected step with t = " + t + ", diff = " + peak + " < " + (accelHistory[(bufferIndex - 1 - t + 6 + 6) % 6] - accelHistory[(bufferIndex - 1 + 6) % 6]);
                    return true;
                }
            }
        }
        return false;

    }

    private void notifyStep(Double length) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        super.onEvent(length);
    }

    /**
     * Copies filteredValues first so the tick works on one snapshot while the sensor thread keeps
     * writing.
     */
    private void sampleStep() {
        long timeMillis = System.currentTimeMillis();
        double[] localValues = new double[3];
        System.arraycopy(filteredValues, 0, localValues, 0, 3);
        pushAccelSample(localValues[2]);
        // All three conditions are needed, and hasPeak runs only once the timeout has passed.
        // Example: last step at 1000 ms, now 1400 ms: 400 is not above 550, so no step even with a
        // peak.
        if (!(timeMillis - lastStepTime > step_timeout_ms && hasPeak(peak, overload) && hadNoGyroMovement)) {
            roundCount++;
            return;
        }
        // Updated before notifying, so the timeout restarts even if onEvent throws.
        lastStepTime = timeMillis;
        try {
            notifyStep(stepLength);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                e.getMessage();
        }
        String msg = "Detected step  in  round = " + roundCount + " @ " + timeMillis;
        roundCount++;

    }

    /**
     * The getters and setters below change thresholds read on the next timer tick; launchPlugin
     * overwrites them with its defaults.
     */
    public double getA() {
        return alpha;
    }

    public void setA(double alpha) {
        this.alpha = alpha;
    }

    public double getOverload() {
        return overload;
    }

    public void setOverload(double overload) {
        this.overload = overload;
    }

    public int getStep_timeout_ms() {
        return step_timeout_ms;
    }

    public void setStep_timeout_ms(int step_timeout_ms) {
        this.step_timeout_ms = step_timeout_ms;
    }

    public double getPeak() {
        return peak;
    }

    public void setPeak(double peak) {
        this.peak = peak;
    }

    public double getStepLength() {
        return stepLength;
    }

    public void setStepLength(double stepLength) {
        this.stepLength = stepLength;
    }

    @Override
    public ICps.Plugins pluginName() {
        return ICps.Plugins.STEP_DETECTION;
    }

    @Override
    public void teardown() {
        String msg = "Plugin " + pluginName() + " was torn down.";
        unload();
    }

    @Override
    public void launchPlugin() {
        String msg = "Plugin " + pluginName() + " was loaded.";
        setA(0.34);
        setPeak(3);
        setOverload(5);
        setStep_timeout_ms(550);
        setStepLength(STEP_LENGTH_CPS);
        // The fastest sensor rate is passed as the registration delay for both sensors.
        load(SensorManager.SENSOR_DELAY_FASTEST);
    }

    /**
     * The parameter is the sensor delay handed to registerListener. A non-null timer means this
     * instance is already loaded, so repeated calls do nothing until unload.
     */
    public void load(int plugins) {
        if (timer != null) {
            return;
        }
        String msg = "Context = " + ctx;


        sensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        // Set before the null check so that a missing SensorManager also counts as a failed
        // registration.
        registrationFailed = true;
        if (sensorManager == null) {
            return;
        }

        sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);

        // Register
        for (int i = 0; i < sensors.size(); i++) {
            if (sensors.get(i).getType() == Sensor.TYPE_GYROSCOPE) {
                if (sensorManager.registerListener(mySensorEventListener, sensors.get(i), plugins, localHandler)) {
                    registrationFailed = false;
                }
            }
        }

        // If registration didn't work, exit here
        if (registrationFailed) {
            return;
        }
        // Acceleration listeners are registered without checking the result; only gyroscope
        // success gates the timer.
        for (int i = 0; i < sensors.size(); i++) {

            if (sensors.get(i).getType() == Sensor.TYPE_LINEAR_ACCELERATION) {
                sensorManager.registerListener(mySensorEventListener, sensors.get(i), plugins, localHandler);
            }
        }
        timer = new Timer("UpdateData", false);
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                sampleStep();
            }
        };

        // The first sampleStep runs immediately, then every period milliseconds.
        timer.schedule(tt, 0,  period);
    }

    /**
     * Only acts when a timer exists, so it also does nothing after a failed load; unregistering
     * covers every sensor of the shared listener.
     */
    public void unload() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
            sensorManager.unregisterListener(mySensorEventListener);
        }
    }

    @Override
    public float version() {
        return 1;
    }


}
