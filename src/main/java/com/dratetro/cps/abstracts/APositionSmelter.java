package com.dratetro.cps.abstracts;

import com.dratetro.cps.filter.LowpassFilter;
import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.helper.LatLongUtils;
import com.dratetro.cps.helper.Maths;
import com.dratetro.cps.helper.Utils;
import com.dratetro.cps.interfaces.ICps;
import com.dratetro.cps.interfaces.ICpsPluginConnector;
import com.dratetro.cps.interfaces.IPositionComparable;

/**
 * This is the base class for handling of position data insertions.
 * <p/>
 * It is generally inserted into a cpsPlugin in order to
 * have an interface and also to track data over time.
 * <p/>
 * It also tracks the inaccuracy, speed and last timestamp of any insert into
 * this providing location provider.
 */
public abstract class APositionSmelter implements
        IPositionComparable {

    /**
     * Milliseconds since the last wifi movement within which isWifiLockDisabled reports true.
     */
    public static final int WIFILOCK_TIMEOUT = 500;

    public static final double DEFAULT_INACCURACY = 2.5;

    /**
     * The speed threshold after which immediate inaccuracy rises
     */
    private double wifiMovementThreshold = 30;

    /**
     * Milliseconds after the last position before the current speed counts as unknown
     */
    private double speedTimeoutMillis = 1750;

    /**
     * Milliseconds after the last position before the current position counts as invalid
     */
    private double validPositionTimeoutMillis = 2500;

    /**
     * The current bearing in degrees
     */
    private double bearing = 0;

    private boolean bearingSet = false;

    private double inaccuracy = DEFAULT_INACCURACY;

    private LatLong currentPosition;

    private LatLong previousPosition;

    private final ICpsPluginConnector cpsPluginConnector;

    private double currentSpeed = 0;

    /**
     * In Millis
     */
    private long lastPositionTimestamp = 0;

    private long lastStepTimestamp = 0;

    private long lastBeaconTimestamp = 0;

    private boolean wifiMovementLockEnabled = true;

    /**
     * Used to toggle wifi insert disabling while using wifi tracking
     */
    private long lastWifiMovementNanos = System.nanoTime();

    private int stepCount = 0;

    private boolean positionValid = false;

    private boolean providesFloor = false;

    private int floor = 0;

    private ACpsPlugin owner;

    public APositionSmelter(LatLong position, ACpsPlugin owner,
                            ICpsPluginConnector cpsPluginConnector) {
        this.currentPosition = position;
        this.owner = owner;
        this.cpsPluginConnector = cpsPluginConnector;
        // A new smelter starts with the wifi movement lock off.
        disableWifiMovementLock();
    }

    /**
     * Divides by the time since lastPositionTimestamp, so it must run before that timestamp is
     * refreshed. The result is also stored in currentSpeed. Example: 5 m over 1000 ms gives 18
     * km/h.
     */
    private double calculateSpeed(double distanceInMeters) {
        long timestamp = System.currentTimeMillis();
        double diff = timestamp - lastPositionTimestamp;
        double timeInHours = Maths.timeFromMStoH(diff);
        double distanceInKilometers = Maths.distanceInKm(distanceInMeters);
        return currentSpeed = (distanceInKilometers / timeInHours);
    }

    private double calculateSpeedTo(LatLong newPosition) {
        double distance = Utils.distance(currentPosition, newPosition);
        return calculateSpeed(distance);
    }

    private boolean hasPreviousPosition() {
        return previousPosition != null;
    }

    /**
     * Saves the previous position, updates the timestamp and sets the new position
     *
     * @param newPosition
     */
    private void updatePosition(LatLong newPosition) {
        // The previous position is saved and the timestamp refreshed before the current position
        // is replaced. Speed must be computed before this call.
        savePreviousPosition();
        timeUpdateLastPosition();
        this.currentPosition = newPosition;
    }

    private void savePreviousPosition() {
        // A null current position never overwrites the stored previous one.
        if (this.currentPosition != null) {
            this.previousPosition = this.currentPosition;
        }
    }

    public void addNewBeaconPosition(LatLong newBeaconPosition, Double accuracy) {
        String pStr = "BEACON POSITION, " + newBeaconPosition.latitude + ", " + newBeaconPosition.longitude + ", "
                + accuracy;

        StringBuilder sb = new StringBuilder();

        // Age of the last position in milliseconds. The smoothing branches below apply only while
        // it is under 3500.
        long pPosTimestampDeviation = (System.currentTimeMillis() - lastPositionTimestamp);

        // With no current position this value is never compared, and the last branch runs.
        double jumpDistance = 999;

        if (getCurrentPosition() != null) {
            jumpDistance = LatLongUtils.distance(getCurrentPosition(), newBeaconPosition);
        }

        // A jump within the current inaccuracy radius is blended with factor 0.25, a jump under 20
        // m with 0.35. Any larger jump, a stale position or no position at all takes the new
        // position and accuracy unchanged.
        if (getCurrentPosition() != null
                && jumpDistance <= getInaccuracy()
                && pPosTimestampDeviation < 3500) {
            sb.append("New Position within inaccuarcy distance, lowpassing new position by 0.25");
            double lowpassFactor = 0.25;
            inaccuracy = LowpassFilter.lowpassFilter(this.inaccuracy, accuracy, lowpassFactor);
            double newLatitude = LowpassFilter.lowpassFilter(getCurrentPosition().latitude,
                    newBeaconPosition.latitude, lowpassFactor);
            double newLongitude = LowpassFilter.lowpassFilter(getCurrentPosition().longitude,
                    newBeaconPosition.longitude, lowpassFactor);
            newBeaconPosition = new LatLong(newLatitude, newLongitude);
        } else if (getCurrentPosition() != null
                && jumpDistance < 20
                && pPosTimestampDeviation < 3500) {
            sb.append("New Position within area, lowpassing new position by 0.35");
            double lowpassFactor = 0.35;
            inaccuracy = LowpassFilter.lowpassFilter(this.inaccuracy, accuracy, lowpassFactor);
            double newLatitude = LowpassFilter.lowpassFilter(getCurrentPosition().latitude,
                    newBeaconPosition.latitude, lowpassFactor);
            double newLongitude = LowpassFilter.lowpassFilter(getCurrentPosition().longitude,
                    newBeaconPosition.longitude, lowpassFactor);
            newBeaconPosition = new LatLong(newLatitude, newLongitude);
        } else {
            sb.append("New Position has not changed or is far away from old pos, setting current pos to it.");
            this.inaccuracy = accuracy;
        }

        sb.append("  - inaccuracy : " + accuracy).toString();

        // Beacon inserts keep their own timestamp. updatePosition below also refreshes
        // lastPositionTimestamp.
        this.lastBeaconTimestamp = System.currentTimeMillis();

        updatePosition(newBeaconPosition);
    }

    /**
     * Adds a new wifi based position and lowpasses the inaccuracy towards the given value
     *
     * @param newPosition
     * @param absoluteMeters inaccuracy of the new position in meters
     */
    public void addNewWifiPosition(LatLong newPosition, float absoluteMeters) {
        double factor = 0.35;
        inaccuracy = LowpassFilter.lowpassFilter(inaccuracy, absoluteMeters, factor);
        updatePosition(newPosition);
        timeUpdateLastPosition();
    }

    public void addNewWifiPosition(LatLong newPosition) {
        if (newPosition == null) {
            return;
        }

        // Check Deviation, we could have an unexpected jump here
        double bearingToPos = LatLongUtils.getBearing(getCurrentPosition(), newPosition);
        double degreeVariance = LatLongUtils.smallestAngle(bearingToPos, this.bearing);

        // Speed is measured against the old position and timestamp, so this must stay before
        // updatePosition. Example: at 40 km/h with the 30 threshold, inaccuracy grows by 20.
        // Nothing is added without a previous position.
        if (calculateSpeedTo(newPosition) > this.wifiMovementThreshold && this.hasPreviousPosition()) {
            inaccuracy = inaccuracy + (calculateSpeedTo(newPosition) - wifiMovementThreshold) * 2;
        }

        // Half of the deviation between the current bearing and the bearing to the new position is
        // also added.
        inaccuracy = inaccuracy + degreeVariance / 2;

        updatePosition(newPosition);
        timeUpdateLastPosition();

    }

    /**
     * Disables the wifi movement lock
     */
    public void disableWifiMovementLock() {
        wifiMovementLockEnabled = false;
    }

    public void enableWifiMovementLock() {
        wifiMovementLockEnabled = true;
    }

    /**
     * Forces the current position of this Cps Plugin to a new position
     * and resets step count and inaccuracy
     *
     */
    public void forceCurrentPosition(LatLong newPosition) {
        // Resetting stepCount restarts the step-based inaccuracy growth from DEFAULT_INACCURACY.
        updatePosition(newPosition);
        this.stepCount = 0;
        this.inaccuracy = DEFAULT_INACCURACY;
    }

    public void forceFloor(int floor) {
        this.floor = floor;
    }

    public double getBearing() {
        return bearing;
    }

    public ICpsPluginConnector getCpsPluginConnector() {
        return this.cpsPluginConnector;
    }

    public LatLong getCurrentPosition() {
        return currentPosition;
    }

    /**
     * Returns the current calculated Tracking Speed in KM/H, or -1 if it is outdated
     */
    protected double getCurrentSpeed() {
        // Returns -1 once no position has arrived for 1750 ms.
        if (System.currentTimeMillis() - lastPositionTimestamp < speedTimeoutMillis) {
            return currentSpeed;
        }
        return -1;
    }

    /**
     * returns position difference on latitude axis
     * @return
     */
    public double getDx() {
        // Latitude difference, previous minus current; 0 until two positions exist.
        if (currentPosition != null
                && previousPosition != null) {
            return this.previousPosition.latitude - this.currentPosition.latitude;
        } else {
            return 0;
        }
    }

    /**
     * Returns position difference on longitude axis
     * @return
     */
    public double getDy() {
        if (currentPosition != null
                && previousPosition != null) {
            // Longitude difference, previous minus current; 0 until two positions exist.
            return this.previousPosition.longitude - this.currentPosition.longitude;
        } else {
            return 0;
        }
    }

    public Integer getFloor() {
        return floor;
    }

    public double getInaccuracy() {
        return inaccuracy;
    }

    public long getLastInsertBeaconTimestamp() {
        return lastBeaconTimestamp;
    }

    public long getLastInsertStepTimestamp() {
        return lastStepTimestamp;
    }

    public long getLastPositionTimestamp() {
        return lastPositionTimestamp;
    }

    public ACpsPlugin getOwner() {
        return this.owner;
    }

    /**
     * Get PluginName which owns this Smelter
     *
     * @return
     */
    public ICps.Plugins getOwningPluginName() {
        return owner != null ? owner.pluginName() : null;
    }

    public boolean hadBearing() {
        return bearingSet;
    }

    public void hadWifiMovement() {
        lastWifiMovementNanos = System.nanoTime();
    }

    /**
     * Checks if current PositionData is valid
     *
     * @return
     */
    public boolean hasValidPosition() {
        long current = System.currentTimeMillis();
        long diff = current - lastPositionTimestamp;
        // True only if setPositionValid was called and the last position is under 2500 ms old, so
        // validity expires without setPositionInvalid.
        if (diff < this.validPositionTimeoutMillis) {
            return positionValid;
        }
        return false;
    }

    /**
     * Insert a new orientation bearing
     *
     * @param bearing
     */
    public void insertBearing(double bearing) {
        this.bearing = bearing;
        this.bearingSet = true;
    }

    /**
     * Insert new bearing and distance, noticing the last insert and assuming it
     * the new coordinate.
     *
     * @return New Position from Bearing and Distance
     */
    public LatLong insertBearingAndDistance(double bearing, double distance) {
        // The new position is computed from the current one, which must not be null.
        LatLong pos = LatLongUtils.getPosFromBearingAndDistance(this.currentPosition, distance, bearing);
        updatePosition(pos);
        lastStepTimestamp = System.currentTimeMillis();

        timeUpdateLastPosition();
        insertBearing(bearing);
        // insertBearing sets the flag, so it is cleared again; hadBearing then reports only
        // bearings inserted via insertBearing.
        bearingSet = false;
        stepCount++;

        // Increase inaccuracy with the step count while it is below 30 meters
        if (this.inaccuracy < 30) {
            inaccuracy = Math.max(inaccuracy, DEFAULT_INACCURACY + (stepCount * 0.5));
        }

        String posStr = "Smelter updated Position from Bearing and Distance to:" + currentPosition + " "
                + isWifiLockDisabled() + " - " + this.wifiMovementLockEnabled;

        String pStr = "STEP, " + pos.latitude + ", " + pos.longitude + ", " + distance + ", " + bearing;


        return pos;
    }

    /**
     * Insert new inaccuracy
     *
     * @param inaccuracy
     */
    public void insertInaccuracy(double inaccuracy) {
        this.inaccuracy = inaccuracy;
    }

    /**
     * Insert new position and foresee a deviation in meters. Does not lowpass or modify position which means
     * you have to do this with an own way on your own implementation!
     *
     * @param newPos
     * @param inaccuracy -> Deviation in meters
     */
    public void insertNewPositionAndDeviation(LatLong newPos, double inaccuracy) {
        updatePosition(newPos);
        this.inaccuracy = inaccuracy;
    }

    public boolean isFloorProvider() {
        return providesFloor;
    }

    /**
     * Checks, if a wifi movement has occured recently
     *
     * @return
     */
    public boolean isWifiLockDisabled() {
        // Converts nanoseconds to milliseconds. The timestamp is set at construction, so this is
        // true for the first 500 ms.
        long delta = (System.nanoTime() - lastWifiMovementNanos) / 1000000;
        if (delta <= WIFILOCK_TIMEOUT) return true;
        else {
            return false;
        }
    }

    /**
     * Sets current position explicitly INVALID.
     */
    public void setPositionInvalid() {
        this.positionValid = false;
    }

    /**
     * Sets the current position explicitly VALID. Further validity depends on timestamp of last insert
     */
    public void setPositionValid() {
        this.positionValid = true;
    }

    public void setProvidesFloor(boolean providesFloor) {
        this.providesFloor = providesFloor;
    }

    public void timeUpdateLastPosition() {
        this.lastPositionTimestamp = System.currentTimeMillis();
    }

}
