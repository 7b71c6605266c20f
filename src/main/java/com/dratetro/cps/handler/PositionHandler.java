package com.dratetro.cps.handler;

import android.content.Context;
import android.os.Looper;
import android.os.Process;

import com.dratetro.cps.Cps;
import com.dratetro.cps.bluetooth.Beacon;
import com.dratetro.cps.core.Core;
import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.interfaces.ICps;
import com.dratetro.cps.interfaces.IOnPositionCallback;
import com.dratetro.cps.listener.PositionController;
import com.dratetro.cps.listener.ProximityController;

import java.util.LinkedList;
import java.util.Map;

/**
 * The PositionHandler runs as its own thread and notifies its registered
 * PositionControllers and ProximityControllers of new positions. <br>
 * The PositionHandler is a singleton.
 *
 */
public class PositionHandler implements Runnable {

    private static final String TAG = PositionHandler.class.getSimpleName();
    private static PositionHandler instance = null;
    private final LinkedList<PositionController> positionControllers = new LinkedList<>();
    private final LinkedList<ProximityController> proximityControllers = new LinkedList<>();
    /**
     * Both flags are static and volatile: other threads write them through pause(), unpause() and
     * teardown(), and the loop in run() reads them.
     */
    private volatile static boolean running;
    private volatile static boolean paused;
    private volatile Core core = null;

    /**
     * Looper.prepare() throws if the calling thread already has a Looper, so it runs only when
     * none exists. The core is created and started before the handler is returned.
     */
    private PositionHandler(Context context) {

        paused = false;
        running = true;

        if (Looper.myLooper() == null)
            Looper.prepare();

        core = new Core(context);
        core.start();
    }

    /**
     * descriptions drives the loop, so type and latestValues need at least as many entries. Every
     * value is compared and then stored, so the stored values always end up matching the latest
     * call. The result is true if any single comparison reports true.
     */
    private boolean putAndCompareValues(PositionController positionController, String[] descriptions, Class<?>[] type, Object... latestValues) {
        boolean result = false;
        for (int i = 0; i < descriptions.length; i++) {
            result |= positionController.compareToValue(descriptions[i], latestValues[i], type[i]);
            positionController.put(descriptions[i], latestValues[i]);
        }
        return result;
    }

    /**
     * Both checks must pass. The elapsed time must be strictly greater than the interval for the
     * controller's update speed. For example, with a 1000 ms interval and the last update 900 ms
     * ago, the result is false even if a value changed. The values are stored only once the time
     * check passes, so a change that comes too early is handed on by a later pass.
     */
    private boolean shouldUpdate(PositionController positionController, String[] descriptions, Class<?>[] type, Object... latestValues) {

        boolean timeCheck = (System.currentTimeMillis() - positionController.getLastUpdated()) > Cps.UpdateSpeed.getInterval(positionController.getUpdateSpeed());
        return timeCheck && putAndCompareValues(positionController, descriptions, type, latestValues);
    }

    /**
     * Nothing happens for a null map or an empty controller list. Controllers that are not
     * beacon-data updateable are skipped, and null entries are removed.
     */
    private synchronized void updateProximityControllers(final Map<String, Beacon> trilaterableBeaconsMap) {
        if (trilaterableBeaconsMap == null || proximityControllers.size() == 0)
            return;

        for (int index = 0; index < proximityControllers.size(); index++) {

            ProximityController proximityController = proximityControllers.get(index);

            if (proximityController == null) {
                removeProximityControllerAt(index);
            } else if (!proximityController.isBeaconDataUpdateable()) {
                continue;
            } else {
                proximityController.updateEventsByBeaconDistance(trilaterableBeaconsMap);
            }
        }
    }

    /**
     * Only called from run() when the core has no position. In that case bearing and height are
     * reported on their own, because onPositionChanged would otherwise carry them.
     */
    private synchronized void notifyBearingChanged(final double bearingDegrees) {

        if (positionControllers.size() == 0)
            return;

        for (int i = 0; i < positionControllers.size(); i++) {

            PositionController currentListener = positionControllers.get(i);

            if (currentListener == null) {
                removePositionControllerAt(i);
            } else {
                if (shouldUpdate(currentListener, new String[]{"bearingDesc"}, new Class<?>[]{Double.class}, bearingDegrees))
                    currentListener.onBearingChanged(bearingDegrees);
            }

        }
    }

    /**
     * Notifies all currently registered {@link PositionController}s with the given relative height.
     * {@link PositionController} interested in this value has to implement
     * {@link PositionController#onHeightChanged(double)}.
     *
     * @param heightInMeters Get the delta height of user (on same global floor) in meters
     */
    private synchronized void notifyHeightChanged(final double heightInMeters) {

        if (positionControllers.size() == 0)
            return;

        for (int i = 0; i < positionControllers.size(); i++) {

            PositionController currentListener = positionControllers.get(i);

            if (currentListener == null) {
                removePositionControllerAt(i);
            } else {
                if (shouldUpdate(currentListener, new String[]{"relativeHeightDesc"}, new Class<?>[]{Double.class}, heightInMeters))
                    currentListener.onHeightChanged(heightInMeters);
            }

        }
    }

    /**
     * Notifies all currently registered {@link PositionController}s with the given {@link LatLong}.
     * {@link PositionController} interested in this value has to implement
     * {@link PositionController#onPositionChanged(LatLong, double, double, double, Integer, IOnPositionCallback.PositionType)}.
     *
     * @param latLong          Geographical coordinate
     * @param bearing          BearingDegrees in decimal degrees
     * @param relativeHeight   Height (on same global floor) in meters
     * @param inaccuracy       Inaccuracy radius in meters
     * @param floor            Floor in building or null
     * @param currentPositionType Source of location data
     */
    private synchronized void notifyPositionChanged(final LatLong latLong, final double bearing, final double relativeHeight, final double inaccuracy, final Integer floor, IOnPositionCallback.PositionType currentPositionType) {

        if (positionControllers.size() == 0)
            return;

        for (int i = 0; i < positionControllers.size(); i++) {

            PositionController currentListener = positionControllers.get(i);

            if (currentListener == null) {
                removePositionControllerAt(i);
            } else {
                // The keys, types and values are paired by position. currentPositionType goes to
                // the callback but is not part of the comparison.
                if (shouldUpdate(currentListener, new String[]{"currentPositionDesc", "bearingDesc", "relativeHeightDesc", "inaccuracyDesc", "positionTypeDesc"}, new Class<?>[]{LatLong.class, Double.class, // bearing
                        Double.class, // relative height
                        Double.class, // inaccuracy
                        Integer.class // floor
                }, latLong, bearing, relativeHeight, inaccuracy, floor))
                    currentListener.onPositionChanged(latLong, bearing, relativeHeight, inaccuracy, floor, currentPositionType);


            }

        }
    }

    /**
     * Returns the singleton instance, creating it on first use.
     *
     * @param mctx Application Context Object
     * @return PositionHandler Instance
     */
    public static PositionHandler getPositionHandler(final Context mctx) {

        // The Context is used only when no instance exists, and later calls return the existing
        // one whatever is passed. After teardown() the next call builds a new handler and a new
        // core.
        return (PositionHandler.instance == null) ? PositionHandler.instance = new PositionHandler(mctx) : PositionHandler.instance;
    }

    private synchronized void removePositionControllerAt(final int index) {
        positionControllers.remove(index);
    }

    private synchronized void removeProximityControllerAt(final int index) {
        proximityControllers.remove(index);
    }

    public void disableOutsidePosition(boolean disable) {
        if (core != null) core.disableOutsidePosition(disable);
    }

    public void downloadRadioStationsWithIdentifier(String bleUuid) {
        if (core != null)
            core.downloadRadioStationsWithIdentifier(bleUuid);
    }

    public void forceFloor(int floor) {
        if (core != null) core.forceFloor(floor);
    }

    /**
     * The core is updated first so that its getters already reflect the override. Controllers are
     * then notified at once on the caller's thread with IS_FORCED_POSITION, rather than on the
     * next loop pass.
     */
    public void forcePositionOverride(final LatLong newPosition, boolean measureEnvironment) {
        if (core != null) {
            core.forcePositionOverride(newPosition, measureEnvironment);
            notifyPositionChanged(newPosition, core.getBearing(), core.getRelativeHeight(), core.getInaccuracy(), core.getFloor(), IOnPositionCallback.PositionType.IS_FORCED_POSITION);
        }
    }

    public void forceTelocateServerAddress(String newAddress) {
        if (core != null)
            core.forceTelocateServerAddress(newAddress);
    }

    public Core getCore() {
        return core;
    }

    public synchronized boolean isRegistered(PositionController positionController) {
        return positionControllers.contains(positionController);
    }

    /**
     * Setting the flag makes run() block in wait() on its next pass until unpause() is called.
     */
    public void pause() {
        paused = true;
        if (core != null) core.pausePlugins();
    }

    public synchronized void registerBeaconListener() {
    }

    public synchronized void registerPositionChangeListener(final PositionController positionController) {
        positionControllers.add(positionController);
    }

    /**
     * The controller's own PositionController is registered too, and the core is injected before
     * the controller joins the list that updateProximityControllers walks.
     */
    public synchronized void registerProximityController(final ProximityController proximityController) {
        registerPositionChangeListener(proximityController.getPositionController());
        proximityController.injectCore(getCore());
        proximityControllers.add(proximityController);
    }

    public void resetPositionType() {
        if (core != null)
            core.resetPositionType();
    }

    public void resetPressureRelativity() {
        if (core != null)
            core.resetPressureRelativity();
    }

    @Override
    public void run() {

        // Polling loop. While running and not paused, it reads the core about every 75 ms and
        // notifies controllers.
        Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);

        try {
            while (PositionHandler.running && core != null) {

                if (!paused) {

                    // The sleep comes before each poll, which caps the rate at about 1000 / 75 ≈
                    // 13 polls per second.
                    Thread.sleep(75);

                    Core currentCore = core;
                    if (currentCore != null) {

                        LatLong latLong = currentCore.getCurrentPosition();

                        if (latLong != null) {
                            notifyPositionChanged(latLong, currentCore.getBearing(), currentCore.getRelativeHeight(), currentCore.getInaccuracy(), currentCore.getFloor(), currentCore.getPositionType());

                            if (proximityControllers.size() > 0) {
                                // Beacon distances are passed on only while the Bluetooth LE
                                // scanner plugin is active.
                                if (currentCore.getActivePlugins().contains(ICps.Plugins.BLUETOOTH_LE_SCANNER)) {
                                    updateProximityControllers(currentCore.getAllScannedBeacons());
                                }
                            }
                        } else {
                            notifyHeightChanged(currentCore.getRelativeHeight());
                            notifyBearingChanged(currentCore.getBearing());
                        }
                    }

                } else {
                    // wait() must hold this object's monitor. unpause() wakes it with notify()
                    // under the same monitor. The wait repeats while paused and running.
                    synchronized (this) {
                        while (paused && PositionHandler.running && core != null) wait();
                    }
                }

                // Interruption is checked once per pass. teardown() clears running, which ends the
                // loop.
                if (Thread.currentThread().isInterrupted())
                    teardown();
            }
        } catch (InterruptedException e) {
            // An interrupt during sleep() or wait() lands here and ends the thread through the
            // same teardown.
            teardown();
        }
    }

    /**
     * Clearing core turns the null-checking methods into no-ops. Clearing instance lets
     * getPositionHandler start over.
     */
    public void teardown() {
        if (core != null) {
            core.teardown();
            core = null;
        }
        synchronized (this) {
            running = false;
            notify();
        }
        PositionHandler.instance = null;
    }

    public void unpause() {
        // The flag is cleared and notify() is called under the monitor that run() waits on.
        synchronized (this) {
            paused = false;
            notify();
        }
        if (core != null) core.unpausePlugins();
    }

    public synchronized void unregisterAllPositionChangeListeners() {
        while (!positionControllers.isEmpty())
            unregisterPositionChangeListener(positionControllers.getFirst());
    }

    public synchronized void unregisterAllProximityController() {
        while (!proximityControllers.isEmpty())
            unregisterProximityController(proximityControllers.getFirst());
    }

    public synchronized void unregisterPositionChangeListener(final PositionController positionController) {
        positionControllers.remove(positionController);
    }

    public synchronized void unregisterProximityController(final ProximityController proximityController) {
        proximityControllers.remove(proximityController);
    }

}
