/*
 * Turns orientation and pressure sensor events into bearing and pressure events. The heading is
 * smoothed as a sine/cosine pair and converted back to degrees, and the pressure is smoothed on
 * its own. After every sensor event, dispatchBearing sends the bearing, adding the pressure only
 * if a new pressure reading arrived since the last send. Listeners are registered on localHandler,
 * removed in onPause and registered again through load in onResume.
 */
package com.dratetro.cps.plugins;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.dratetro.cps.abstracts.ACpsPlugin;
import com.dratetro.cps.filter.LowpassFilter;
import com.dratetro.cps.helper.Utils;
import com.dratetro.cps.interfaces.ICps;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

public class Compass extends ACpsPlugin {
    /***********************
     * Beginning of private related code.
     **********************/
    private static final String logTag = Compass.class.getSimpleName();

    private static SensorManager sensorManager;
    private List<Sensor> sensors;

    private double[] accelerometerValues = new double[] {
            0, 0, 0
    };
    private double lastBearing = 0.0;
    private double pressure = 0.0;
    /**
     * Starts at bearing 0: sin 0 = 0 and cos 0 = 1, so computeBearing returns 0 before any
     * reading.
     */
    private double sinSum = Math.sin(lastBearing);
    private double cosSum = Math.cos(lastBearing);

    private static double pressureSmoothing = 0.05;
    private static double bearingSmoothing = 0.3;

    private boolean pressureUpdated = false;

    /**
     * returns the current angle, the device is pointing at in degree
     *
     * @return the bearing in degrees, between 0 and 360
     */
    private double computeBearing() {
        // atan2 yields -180 to 180 degrees after conversion; the documented 0 to 360 range rests
        // on Utils.mod folding negatives, for example -90 into 270.
        return Utils.mod(Math.toDegrees(Math.atan2(sinSum, cosSum)), 360);
    }

    private void dispatchBearing(Double newBearing, Double pressure) throws IllegalAccessException,
            IllegalArgumentException, InvocationTargetException {
        // Sends only when the bearing changed or a pressure reading is pending; an unchanged
        // bearing with no new pressure sends nothing.
        if (newBearing != lastBearing || pressureUpdated) {
            lastBearing = newBearing;

            if (pressureUpdated) {
                super.onEvent(newBearing, pressure);
                // Cleared after sending so that the same pressure is not attached to later
                // bearing-only events.
                pressureUpdated = false;
            } else {
                super.onEvent(newBearing, null);
            }
        }
    }

    /**
     * Smoothing sine and cosine keeps the input continuous across north: 359° and 1° give cosines
     * near 1 and sines of about -0.017 and 0.017, whereas the raw angles would jump by 358.
     */
    private void filterHeading(double angleInDegree) {
        double angleInRad = Math.toRadians(angleInDegree);
        sinSum = LowpassFilter.lowpassFilter(sinSum, Math.sin(angleInRad), bearingSmoothing);
        cosSum = LowpassFilter.lowpassFilter(cosSum, Math.cos(angleInRad), bearingSmoothing);
    }

    public SensorEventListener mySensorEventListener = new SensorEventListener() {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            String msg = "Sensor:" + sensor.getName() + " has changed accuracy to " + accuracy;
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onSensorChanged(SensorEvent event) {
            switch (event.sensor.getType()) {
                case Sensor.TYPE_ORIENTATION:
                    filterHeading(event.values[0]);
                    break;
                case Sensor.TYPE_PRESSURE:
                    // The first reading seeds the value so that smoothing does not start from 0;
                    // for example, a first reading of 1013 hPa is taken as is.
                    if (pressure == 0.0) {
                        pressure = event.values[0];
                    } else {
                        pressure = LowpassFilter.lowpassFilter(pressure, event.values[0], 0.1);
                    }
                    pressureUpdated = true;
                    break;
            }

            try {
                // Runs after every event of either type, and doNotify in finally runs even if
                // dispatch throws.
                dispatchBearing(computeBearing(), pressure);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } finally {
                doNotify();
            }
        }
    };

    /***********************
     * Beginning of public interfaces code.
     **********************/

    @Override
    protected void launchPlugin() {
        String msg = "Plugin " + pluginName() + " was loaded.";
        // 400000 is the sampling period in microseconds, 0.4 s, which load passes to
        // registerListener.
        load(400000);
    }

    /**
     * Registers the listener for the orientation and pressure sensors, if present.
     *
     * @param interval the sensor delay passed to the sensor manager
     */
    @SuppressWarnings("deprecation")
    public void load(int interval) {
        sensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);

        // A missing sensor type is skipped instead of calling get(0) on an empty list.
        if ((sensors = sensorManager.getSensorList(Sensor.TYPE_ORIENTATION)).size() > 0)
            sensorManager.registerListener(mySensorEventListener, sensors.get(0), interval,
                    localHandler);

        if ((sensors = sensorManager.getSensorList(Sensor.TYPE_PRESSURE)).size() > 0)
            sensorManager.registerListener(mySensorEventListener, sensors.get(0), interval,
                    localHandler);
    }

    @Override
    public void teardown() {
        String msg = "Plugin " + pluginName() + " was torn down.";
        sensorManager.unregisterListener(mySensorEventListener);
    }

    @Override
    public ICps.Plugins pluginName() {
        return ICps.Plugins.COMPASS;
    }

    @Override
    public float version() {
        return 1f;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (sensorManager != null && mySensorEventListener != null) {
            sensorManager.unregisterListener(mySensorEventListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registers again both listeners that onPause removed.
        load(400000);
    }
}
