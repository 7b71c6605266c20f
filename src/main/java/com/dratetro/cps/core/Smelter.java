package com.dratetro.cps.core;

import com.dratetro.cps.Configuration;
import com.dratetro.cps.abstracts.ACpsPlugin;
import com.dratetro.cps.abstracts.APositionSmelter;
import com.dratetro.cps.bluetooth.Beacon;
import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.helper.LatLongUtils;
import com.dratetro.cps.interfaces.ICps;
import com.dratetro.cps.interfaces.ICpsConnector;
import com.dratetro.cps.interfaces.ICpsPluginConnector;
import com.dratetro.cps.interfaces.IDebuggable;
import com.dratetro.cps.interfaces.IOnPositionCallback;
import com.dratetro.cps.plugins.NetworkPosition;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fuses what the plugins report into one position, bearing, floor and relative height.
 * <p>
 * Each plugin has a {@link DevicePosition} (its own smoothed position, inaccuracy and validity).
 * A new fix of a valid positioner is fused into the current position like a Kalman update on each
 * axis: the current inaccuracy first grows with the time since the last fix (walking speed), then
 * the new fix weighs in by its inaccuracy. While a deadline is running (after a reinitialisation)
 * or without a position, a fix is taken as it is. A step moves the position by its length along the
 * current bearing. GNSS fixes are ignored while outside positions are disabled.
 */
public class Smelter {

    /** Walking speed (m/s) at which an unconfirmed position becomes less certain. */
    private static final double MOVEMENT_SPEED = 1.5;

    /** Growth of the inaccuracy per step, as a share of the step length. */
    private static final double STEP_UNCERTAINTY = 0.1;

    /** Height change (m) that a floor change must show when a barometer is available. */
    private static final double MIN_FLOOR_HEIGHT_CHANGE = Beacon.AVG_FLOOR_HEIGHT / 2;

    private final Core core;

    private final Map<Integer, DevicePosition> positioners = new ConcurrentHashMap<>();
    private final Map<Integer, ICpsPluginConnector> connectors = new ConcurrentHashMap<>();
    /** positioners whose last fix has not been fused yet */
    private final Set<Integer> pendingFixes = new HashSet<>();
    private int nextPositionerId = 0;

    private LatLong currentPosition = null;
    private double inaccuracy = APositionSmelter.DEFAULT_INACCURACY;
    private long lastFusionMillis = 0;
    private double bearing = 0;
    private Integer floor = 0;
    private IOnPositionCallback.PositionType positionType = IOnPositionCallback.PositionType.IS_FORCED_POSITION;

    private long deadlineMillis = 0;

    private boolean wifiMovementLockEnabled = true;

    private boolean barometerAvailable = false;
    private Float referencePressure = null;
    private Float lastPressure = null;
    private double relativeHeight = 0;

    private boolean floorDialogShown = false;

    private IDebuggable debuggableObject = null;

    public Smelter(Core core) {
        this.core = core;
    }

    // ---------------------------------------------------------------- positioners

    /**
     * Registers a positioner for the plugin, starting at the current position.
     *
     * @return its id
     */
    public synchronized int createNewDevicePositioner(ACpsPlugin plugin) {
        int id = nextPositionerId++;
        DevicePosition positioner = new DevicePosition(currentPosition, plugin, getCpsPluginConnector(id));
        if (!wifiMovementLockEnabled) {
            positioner.disableWifiMovementLock();
        }
        positioners.put(id, positioner);
        return id;
    }

    public synchronized ICpsPluginConnector getCpsPluginConnector(int id) {
        ICpsPluginConnector connector = connectors.get(id);
        if (connector == null) {
            connector = new PluginConnector(this, core);
            connectors.put(id, connector);
        }
        return connector;
    }

    public synchronized void removeOldDevicePositioner(int id) {
        positioners.remove(id);
        connectors.remove(id);
        pendingFixes.remove(id);
    }

    public synchronized void setValidPosition(int id) {
        DevicePosition positioner = positioners.get(id);
        if (positioner != null) {
            positioner.setPositionValid();
            fuse(id, positioner);
        }
    }

    public synchronized void setInvalidPosition(int id) {
        DevicePosition positioner = positioners.get(id);
        if (positioner != null) {
            positioner.setPositionInvalid();
        }
        pendingFixes.remove(id);
    }

    // ---------------------------------------------------------------- positions

    public synchronized void addNewBeaconPosition(int id, LatLong position, double deviation) {
        DevicePosition positioner = positioners.get(id);
        if (positioner == null || position == null) {
            return;
        }
        positioner.addNewBeaconPosition(position, deviation);
        pendingFixes.add(id);
        fuse(id, positioner);
    }

    public synchronized void addNewWifiPosition(int id, LatLong position) {
        DevicePosition positioner = positioners.get(id);
        if (positioner == null || position == null) {
            return;
        }
        if (positioner.getCurrentPosition() == null) {
            // the positioner's own smoothing needs a previous position
            positioner.insertNewPositionAndDeviation(position, positioner.getInaccuracy());
        } else {
            positioner.addNewWifiPosition(position);
        }
        if (wifiMovementLockEnabled && !hadRecentWifiMovement()) {
            // The movement controller says the device did not move: keep the position.
            return;
        }
        pendingFixes.add(id);
        fuse(id, positioner);
    }

    public synchronized void addNewWifiRttPosition(int id, LatLong position, float deviation) {
        DevicePosition positioner = positioners.get(id);
        if (positioner == null || position == null) {
            return;
        }
        positioner.addNewWifiPosition(position, deviation);
        pendingFixes.add(id);
        fuse(id, positioner);
    }

    public synchronized void insertNewPositionAndDeviation(int id, LatLong position, double deviation) {
        DevicePosition positioner = positioners.get(id);
        if (positioner == null || position == null) {
            return;
        }
        positioner.insertNewPositionAndDeviation(position, deviation);
        pendingFixes.add(id);
        fuse(id, positioner);
    }

    /**
     * A GNSS fix: stored, and fused once the core marks it valid.
     */
    public synchronized void insertNewPositionAndDeviation(int id, LatLong position, float accuracy, NetworkPosition.PositionType type) {
        DevicePosition positioner = positioners.get(id);
        if (positioner == null || position == null) {
            return;
        }
        positioner.insertNewPositionAndDeviation(position, accuracy);
        pendingFixes.add(id);
    }

    public synchronized void insertBearing(int id, double bearing) {
        DevicePosition positioner = positioners.get(id);
        if (positioner != null) {
            positioner.insertBearing(bearing);
        }
        this.bearing = bearing;
    }

    /**
     * A step: moves the current position by distance meters along bearing.
     */
    public synchronized void insertBearingAndDistance(int id, double distance, double bearing) {
        if (currentPosition == null) {
            return;
        }
        currentPosition = LatLongUtils.getPosFromBearingAndDistance(currentPosition, distance, bearing);
        inaccuracy = inaccuracy + STEP_UNCERTAINTY * distance;
        positionType = IOnPositionCallback.PositionType.IS_STEP_DETECTED_LOCATION;
        DevicePosition positioner = positioners.get(id);
        if (positioner != null) {
            positioner.insertNewPositionAndDeviation(currentPosition, inaccuracy);
            positioner.insertBearing(bearing);
        }
    }

    /**
     * Takes the positioner's pending fix into the current position if the positioner is valid.
     */
    private void fuse(int id, DevicePosition positioner) {
        if (!pendingFixes.contains(id) || !positioner.hasValidPosition()) {
            return;
        }
        pendingFixes.remove(id);
        LatLong fix = positioner.getCurrentPosition();
        double fixInaccuracy = Math.max(positioner.getInaccuracy(), 0.1);
        ICps.Plugins source = positioner.getOwningPluginName();
        if (fix == null) {
            return;
        }
        if (source == ICps.Plugins.NETWORK_POSITION && Configuration.IS_OUTSIDE_POSITION_DISABLED) {
            return;
        }

        long now = System.currentTimeMillis();
        if (currentPosition == null || now < deadlineMillis) {
            currentPosition = fix;
            inaccuracy = fixInaccuracy;
        } else {
            double elapsedSeconds = Math.max(0, now - lastFusionMillis) / 1000.0;
            double grown = inaccuracy + MOVEMENT_SPEED * elapsedSeconds;
            double variance = grown * grown;
            double fixVariance = fixInaccuracy * fixInaccuracy;
            double gain = variance / (variance + fixVariance);
            currentPosition = new LatLong(
                    currentPosition.latitude + gain * (fix.latitude - currentPosition.latitude),
                    currentPosition.longitude + gain * (fix.longitude - currentPosition.longitude));
            inaccuracy = Math.sqrt((1 - gain) * variance);
        }
        lastFusionMillis = now;
        positionType = typeOf(source);
    }

    private static IOnPositionCallback.PositionType typeOf(ICps.Plugins source) {
        if (source == null) {
            return IOnPositionCallback.PositionType.IS_INDOOR_LOCATION;
        }
        switch (source) {
            case NETWORK_POSITION:
                return IOnPositionCallback.PositionType.IS_GPS_LOCATION;
            case ULTRASONIC:
                return IOnPositionCallback.PositionType.IS_ULTRASONIC_LOCATION;
            case WIFI_RTT:
                return IOnPositionCallback.PositionType.IS_WIFI_RTT_LOCATION;
            case STEP_DETECTION:
                return IOnPositionCallback.PositionType.IS_STEP_DETECTED_LOCATION;
            default:
                return IOnPositionCallback.PositionType.IS_INDOOR_LOCATION;
        }
    }

    public synchronized void forceCurrentPosition(LatLong position) {
        currentPosition = position;
        inaccuracy = APositionSmelter.DEFAULT_INACCURACY;
        lastFusionMillis = System.currentTimeMillis();
        positionType = IOnPositionCallback.PositionType.IS_FORCED_POSITION;
        for (DevicePosition positioner : positioners.values()) {
            positioner.forceCurrentPosition(position);
        }
        pendingFixes.clear();
    }

    /**
     * For the given number of seconds, new fixes are taken as they are.
     */
    public synchronized void setDeadline(int seconds) {
        deadlineMillis = System.currentTimeMillis() + seconds * 1000L;
    }

    public synchronized void resetPositionType() {
        positionType = IOnPositionCallback.PositionType.IS_FORCED_POSITION;
    }

    // ---------------------------------------------------------------- Wi-Fi movement

    public synchronized void hadWifiMovement(int id) {
        DevicePosition positioner = positioners.get(id);
        if (positioner != null) {
            positioner.hadWifiMovement();
        }
    }

    public synchronized void disableWifiMovementLock() {
        wifiMovementLockEnabled = false;
        for (DevicePosition positioner : positioners.values()) {
            positioner.disableWifiMovementLock();
        }
    }

    /**
     * True without a Wi-Fi movement controller, else if it saw a movement within
     * {@link APositionSmelter#WIFILOCK_TIMEOUT}.
     */
    private boolean hadRecentWifiMovement() {
        boolean hasMovementController = false;
        for (DevicePosition positioner : positioners.values()) {
            if (positioner.getOwningPluginName() == ICps.Plugins.WIFI_MOVEMENT_CONTROLLER) {
                hasMovementController = true;
                if (positioner.isWifiLockDisabled()) {
                    return true;
                }
            }
        }
        return !hasMovementController;
    }

    // ---------------------------------------------------------------- floor and height

    /**
     * A clear floor is taken. An ambiguous one is taken if the barometer shows a height change
     * towards it; without a barometer the user is asked (ICpsConnector.showAmbiguousFloorDialog).
     */
    public synchronized void insertNewFloor(int id, int newFloor, boolean ambiguous) {
        if (floor != null && floor == newFloor) {
            return;
        }
        if (!ambiguous) {
            changeFloor(newFloor);
        } else if (barometerAvailable) {
            int direction = floor == null ? 0 : Integer.signum(newFloor - floor);
            if (direction * relativeHeight >= MIN_FLOOR_HEIGHT_CHANGE) {
                changeFloor(newFloor);
            }
        } else if (!floorDialogShown) {
            ICpsConnector connector = core.getConnector();
            if (connector != null) {
                floorDialogShown = connector.showAmbiguousFloorDialog(new ICpsConnector.AmbiguousFloorDialogCallback() {
                    @Override
                    public void onAmbiguousFloorSelected(Integer confirmedFloor) {
                        if (confirmedFloor != null) {
                            core.forceFloor(confirmedFloor);
                        }
                    }

                    @Override
                    public void onDialogClosed() {
                        synchronized (Smelter.this) {
                            floorDialogShown = false;
                        }
                    }
                }, newFloor);
            }
        }
    }

    /**
     * Through the core, so that the beacon positioner uses the floor's beacons.
     */
    private void changeFloor(final int newFloor) {
        Core.executor.execute(() -> core.forceFloor(newFloor));
    }

    public synchronized void forceFloor(int floor) {
        this.floor = floor;
        for (DevicePosition positioner : positioners.values()) {
            positioner.forceFloor(floor);
        }
        // heights are relative to the current floor
        referencePressure = lastPressure;
        relativeHeight = 0;
    }

    public synchronized void setBarometerAvailable(boolean available) {
        this.barometerAvailable = available;
    }

    /**
     * @param pressure air pressure in hPa
     */
    public synchronized void insertPressure(float pressure) {
        lastPressure = pressure;
        if (referencePressure == null) {
            referencePressure = pressure;
        }
        // international barometric formula
        relativeHeight = 44330.0 * (1.0 - Math.pow(pressure / referencePressure, 1.0 / 5.255));
    }

    public synchronized void resetPressureRelativity() {
        referencePressure = null;
        relativeHeight = 0;
    }

    // ---------------------------------------------------------------- output

    public synchronized LatLong getCurrentPosition() {
        return currentPosition;
    }

    public synchronized double getBearing() {
        return bearing;
    }

    public synchronized double getInaccuracy() {
        return inaccuracy;
    }

    public synchronized Integer getFloor() {
        return floor;
    }

    public synchronized double getRelativeHeight() {
        return relativeHeight;
    }

    public synchronized IOnPositionCallback.PositionType getCurrentPositionType() {
        return positionType;
    }

    /**
     * @return the position of the plugin's positioner, or null if it is not loaded
     */
    public synchronized LatLong getPositionOfPositionProvider(ICps.Plugins plugin) {
        for (DevicePosition positioner : positioners.values()) {
            if (positioner.getOwningPluginName() == plugin) {
                return positioner.getCurrentPosition();
            }
        }
        return null;
    }

    public synchronized void writeToDebuggingBridge(IDebuggable debuggable) {
        this.debuggableObject = debuggable;
    }

    public synchronized IDebuggable getDebuggableObject() {
        return debuggableObject;
    }
}
