/*
 * Turns batches of scanned beacons into position and floor reports for one
 * IBeaconPositionCallback. processBeacons receives each batch and filters it through
 * isBeaconACandidate. It then runs determineFloor, which reports a floor only after a stable run
 * of hits. Next, calculatePosition either averages several candidates or accepts a single beacon
 * once the same one has persisted. Thresholds, the forced floor and the device type are static, so
 * they are shared by every instance and changed by setIsFastDevice, setIsSlowDevice and
 * forceFloor. Each report goes through triggerCallback.
 */
package com.dratetro.cps.bluetooth;

import android.content.Context;
import android.os.Build;

import com.dratetro.cps.abstracts.Positionable;
import com.dratetro.cps.database.BeaconDBHelper;
import com.dratetro.cps.helper.DebugObject;
import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.helper.Utils;
import com.dratetro.cps.interfaces.IBeaconPositionCallback;
import com.dratetro.cps.interfaces.IBeaconProximityCallback;
import com.dratetro.cps.interfaces.IBeaconScanCallback;
import com.dratetro.cps.interfaces.IDebuggable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class Positioner implements IBeaconScanCallback {
    public static final double BEACONS_MAX_DISTANCE = 15.0;
    /**
     * A beacon must have been seen within this many milliseconds to count: 5000 by default, 2801
     * after setIsFastDevice.
     */
    private static int recentWindowMillis = 5000;
    /**
     * The least number of results inside BEACONS_RESULTS_SINCE that a beacon needs to qualify: 1
     * by default, 2 on fast devices.
     */
    private static int minResults = 1;
    private static Positioner Instance;
    private final BeaconDBHelper dbHelper;
    private final IBeaconPositionCallback positionCallback;
    /**
     * SLOW_DEVICE widens the smoothing window in isBeaconACandidate from 2000 to 5000 ms.
     */
    private static BluetoothLEProvider.BLEDeviceType deviceType = BluetoothLEProvider.BLEDeviceType.NOT_DETERMINED;
    /**
     * Set by forceFloor. Positioning candidates must be on this floor or floating, and
     * determineFloor reports only floors that differ from it.
     */
    private static int forcedFloor = 0;
    private final int[] scanCounts;
    private long lastUpdateTime;
    private final ArrayList<IBeaconProximityCallback> proximityCallbacks;
    /**
     * Public and mutable; setIsFastDevice lowers it to 2801.
     */
    public static int BEACONS_RESULTS_SINCE = 5000;
    public static final int BEACON_FLOORCHECK_SAME_BEACON_HITS = 9;
    public static final int BEACON_FLOORCHECK_SAME_BEACON_HITS_BAROMETER_AVAILABLE = 15;
    public static final double BEACON_MAX_DIST_FOR_FLOORCHANGE = 3.5;
    /**
     * Counts consecutive single-candidate batches of the same beacon, capped at 6.
     * calculatePosition uses it together with lastUniqueIdentifier.
     */
    private int sameCandidateCount;
    private String lastUniqueIdentifier;
    /**
     * lastFloorBeacon and floorHitCount track how many consecutive determineFloor calls chose the
     * same beacon or floor, capped at 9.
     */
    private Beacon lastFloorBeacon;
    private int floorHitCount;

    public Positioner(Context context, IBeaconPositionCallback ibps) {
        sameCandidateCount = 0;
        lastUniqueIdentifier = null;
        lastFloorBeacon = null;
        floorHitCount = 0;
        this.scanCounts = new int[3];
        this.lastUpdateTime = 0L;
        this.proximityCallbacks = new ArrayList();
        // getInstance returns the most recently constructed Positioner, and null before any has
        // been constructed.
        Instance = this;
        this.positionCallback = ibps;
        this.dbHelper = new BeaconDBHelper(context);
    }

    /**
     * Needs a non-empty list, because get(0) is read. With a null reference, the first sorted
     * entry becomes the centre and its own distance is used, and the loop skips it. Otherwise the
     * centre is the reference and the first entry's distance is measured to it.
     */
    private void refinePosition(List<Positionable> candidates, LatLong referenceLatLong, int iterations) {
        Collections.sort(candidates);
        HashMap<String, Object> debuggingObject = new HashMap<>();
        LatLong center = referenceLatLong;
        double sumDistances = 0.0;
        double sumLatitudes = 0.0;
        double sumLongitudes = 0.0;
        int startIndex = 0;
        Positionable closest = candidates.get(0);
        double distanceToClosest;
        if (referenceLatLong == null) {
            distanceToClosest = closest.getDistance();
            center = closest.getLatLong();
            startIndex = 1;
        } else {
            distanceToClosest = Utils.distance(closest.getLatLong(), referenceLatLong);
        }

        // The +90 and +180 offsets cancel against latOffset and lonOffset, so each sum term is the
        // beacon's coordinate difference from the centre times its weight.
        double baseLatitude = 90.0 + center.latitude;
        double baseLongitude = 180.0 + center.longitude;
        double furthestDistance = candidates.get(candidates.size() - 1).getDistance();
        debuggingObject.put("beacon_pos0", center);
        debuggingObject.put("beacon_dist0", distanceToClosest);
        double localPercent = Utils.percentFromLocalBoundaries(furthestDistance, 0.0, distanceToClosest);
        double referenceDistance = localPercent / 100.0 * distanceToClosest;
        // the running distance sum starts with the distance of the first entry
        sumDistances = distanceToClosest;

        for(int index = startIndex; index < candidates.size(); ++index) {
            Positionable positionable = candidates.get(index);
            double dist = positionable.getDistance();
            double beaconToReferenceDist = Utils.distance(center, positionable.getLatLong());
            LatLong beaconLatLong = positionable.getLatLong();
            double latOffset = beaconLatLong.latitude + 90.0;
            double lonOffset = beaconLatLong.longitude + 180.0;
            double percentFromPrevious = Utils.percentFromLocalBoundaries(beaconToReferenceDist, referenceDistance * 0.9, dist);
            double weight = 1.0 - percentFromPrevious / 100.0;
            sumLatitudes += (latOffset - baseLatitude) * weight;
            sumLongitudes += (lonOffset - baseLongitude) * weight;
            sumDistances += dist;
            debuggingObject.put("beacon_pos" + index, beaconLatLong);
            debuggingObject.put("beacon_dist" + index, dist);
        }

        double adjustmentFactor = 1.0;
        // A small reference distance damps the shift. For example, 0.07 falls under 0.08 and gives
        // 0.55, while anything from 0.1 up keeps 1.0.
        if (referenceDistance < 0.06) {
            adjustmentFactor = 0.3;
        } else if (referenceDistance < 0.08) {
            adjustmentFactor = 0.55;
        } else if (referenceDistance < 0.1) {
            adjustmentFactor = 0.75;
        }

        // Divides by the full list size, including an entry the loop skipped, so a skipped centre
        // still dilutes the average shift.
        double latitude = center.latitude + sumLatitudes / (double)candidates.size() * adjustmentFactor;
        double longitude = center.longitude + sumLongitudes / (double)candidates.size() * adjustmentFactor;
        LatLong newCenter = new LatLong(latitude, longitude);
        double averageDistance = sumDistances / (double)candidates.size();
        DebugObject obj = new DebugObject();
        obj.setDebuggingObject(debuggingObject);
        obj.setType(IDebuggable.DEBUG_TYPE.BLE_IBEACON_MAPPOSITION);
        // A debug object is sent on every iteration, not only the last.
        this.positionCallback.onNewDebuggingObject(obj);
        // Each extra iteration recentres on the previous result. Only the final pass reports a
        // position; calculatePosition asks for one pass.
        if (iterations > 1) {
            this.refinePosition(candidates, newCenter, iterations - 1);
            String debug = "###ITERATION " + iterations + " LATLONG: " + newCenter;
        } else {
            this.triggerCallback(newCenter, averageDistance, null, null, candidates.size());
            StringBuilder debug = new StringBuilder("#####TRIGGERED CB WITH DEVIATION OF: " + averageDistance + "" + "#####NEW POSITION: " + newCenter + "" + "#####BEACONS#####\n");

            for(Positionable positionable : candidates) {
                if (positionable instanceof Beacon) {
                    Beacon beacon = (Beacon)positionable;
                    debug.append("BeaconDataWrapper ").append(beacon.getMinor()).append(" uf last ").append(recentWindowMillis / 1000).append("").append(beacon.getUpdateFrequency(recentWindowMillis)).append("").append("overall: ").append(beacon.getUpdateFrequency()).append(" Distance: ").append(beacon.getDistance()).append("\n");
                }
            }

            debug.toString();
        }

    }

    private void triggerSingleBeaconPosition(Positionable beacon) {
        // Ignored beyond 7.5 m. The deviation grows with distance: 2.0 m reports 30.0.
        if (beacon.getLatLong() != null && beacon.getDistance() < 7.5) {
            String debugString = "Got new current Position from single BeaconDataWrapper:" + beacon.getLatLong().latitude + " - " + beacon.getLatLong().longitude;
            // Flags an update when the beacon sits on a floor other than the forced one and is
            // within 3.5 m.
            boolean locationChanged = !Integer.valueOf(forcedFloor).equals(beacon.getFloor()) && beacon.getDistance() < 3.5;
            this.triggerCallback(beacon.getLatLong(), (double)15.0 * beacon.getDistance(), null, locationChanged, 1);
        }

    }

    public static Positioner getInstance() {
        return Instance;
    }

    /**
     * floorCheck true is the positioning test: 0 < distance < 15, on the forced floor or floating,
     * not relative. floorCheck false is the floor-detection test: under 3.5 m, not floating, not
     * relative. Both also require the beacon to be recent, in the database and to have enough
     * results.
     */
    public static boolean isBeaconACandidate(Beacon beacon, boolean floorCheck) {
        int distDesimationCount;
        if (deviceType == BluetoothLEProvider.BLEDeviceType.SLOW_DEVICE) {
            distDesimationCount = 5000;
        } else {
            distDesimationCount = 2000;
        }

        // Smooths over the results from the last 5000 ms on slow devices and the last 2000 ms
        // otherwise.
        double distance = beacon.getDistanceSmoothed(beacon.numberOfResultsSince(distDesimationCount));
        long beaconLastSeen = beacon.getLastSeen();
        long minTimeToRecentInclusive = System.currentTimeMillis() - (long)recentWindowMillis;
        if (beaconLastSeen >= minTimeToRecentInclusive && beacon.isInDB() && beacon.numberOfResultsSince(BEACONS_RESULTS_SINCE) >= minResults) {
            if (floorCheck) {
                if (distance < 15.0 && distance > 0.0 && (beacon.getFloor() == forcedFloor || beacon.isFloating()) && !beacon.isRelative()) {
                    return true;
                }
            } else if (distance < 3.5 && !beacon.isFloating() && !beacon.isRelative()) {
                return true;
            }
        }

        return false;
    }

    public void addProximityCallback(IBeaconProximityCallback callback) {
        this.proximityCallbacks.add(callback);
    }

    public void calculatePosition(List<Positionable> beacons) {
        // Several candidates always give a position and reset the single-beacon streak. An empty
        // list changes nothing.
        if (beacons.size() > 1) {
            if (Build.VERSION.SDK_INT >= 21) {
                this.refinePosition(beacons, null, 1);
            } else {
                this.multilaterateWeightedAverage(beacons);
            }

            this.lastUniqueIdentifier = null;
            this.sameCandidateCount = 0;
        } else if (beacons.size() == 1 && this.sameCandidateCount > 5 && beacons.get(0).getUniqueIdentifier().equals(this.lastUniqueIdentifier)) {
            this.triggerSingleBeaconPosition(beacons.get(0));
        } else if (beacons.size() == 1 && beacons.get(0).getUniqueIdentifier().equals(this.lastUniqueIdentifier)) {
            this.lastUniqueIdentifier = beacons.get(0).getUniqueIdentifier();
            this.sameCandidateCount = Math.min(6, this.sameCandidateCount + 1);
        } else if (beacons.size() == 1) {
            this.lastUniqueIdentifier = beacons.get(0).getUniqueIdentifier();
            this.sameCandidateCount = 0;
        }

    }

    public void debugBeacons(HashMap<String, Beacon> beacons) {
        StringBuilder debug = new StringBuilder("Beacons in the last " + 5000 + " msec:\n");

        for (Beacon beacon : beacons.values()) {
            if (beacon.isInDB() && beacon.numberOfResultsSince(5000) >= 1) {
                debug.append(beacon.getMajor()).append(":").append(beacon.getMinor()).append(" Floor: ").append(beacon.getFloor()).append(" Results: ").append(beacon.numberOfResultsSince(5000)).append(" Dist: ").append(beacon.getDistance()).append("\n");
            }
        }

        debug.toString();
    }

    /**
     * Candidates come from the floor-detection test, so none are floating. The nearest one by
     * Kalman-filtered distance decides the floor.
     */
    public void determineFloor(HashMap<String, Beacon> allBeacons) {
        ArrayList<Beacon> beaconsHelper = new ArrayList(allBeacons.values());
        ArrayList<Beacon> candidates = new ArrayList(beaconsHelper.size());
        double nearestKnownDistance = Double.MAX_VALUE;
        double furthestKnownDistance = 0.0;

        for (Beacon beacon : beaconsHelper) {
            if (isBeaconACandidate(beacon, false)) {
                candidates.add(beacon);
                nearestKnownDistance = Math.min(nearestKnownDistance, beacon.getDistanceKalmanFiltered());
                furthestKnownDistance = Math.max(furthestKnownDistance, beacon.getDistanceKalmanFiltered());
            }
        }

        // Half the spread of candidate distances: nearest 1.0 and furthest 3.0 give 1.0. A beacon
        // on another floor closer than this to the chosen one makes the floor ambiguous.
        double relativeDistanceSpan = (furthestKnownDistance - nearestKnownDistance) * 0.5;
        candidates.sort(Comparator.comparingDouble(Beacon::getDistanceKalmanFiltered));
        Beacon closestBeacon = null;
        double closestDistance = (double)-1.0F;
        boolean floorAmbiguous = false;
        boolean floorChanged = false;

        for (Beacon beacon : candidates) {
            if (!beacon.isFloating()) {
                // Stays 5.0 when there is no other candidate. Otherwise it ends as the gap to the
                // last beacon compared, plus 5 if that beacon shares the floor.
                double distance = (double)5.0F;
                floorAmbiguous = false;

                for (Beacon candidate : candidates) {
                    if (!beacon.equals(candidate) && !candidate.isFloating()) {
                        distance = Math.abs(beacon.getDistanceKalmanFiltered() - candidate.getDistanceKalmanFiltered());
                        if (!beacon.getFloor().equals(candidate.getFloor()) && distance < relativeDistanceSpan) {
                            floorAmbiguous = true;
                            break;
                        }

                        if (beacon.getFloor().equals(candidate.getFloor())) {
                            distance += 5.0;
                        }
                    }
                }

                // Same beacon or same floor as last time extends the run, and anything else
                // restarts it at 0. Calls with no candidate leave the run untouched.
                if (beacon.equals(this.lastFloorBeacon) || this.lastFloorBeacon != null && beacon.getFloor().equals(this.lastFloorBeacon.getFloor())) {
                    if (this.floorHitCount < 9) {
                        ++this.floorHitCount;
                    }
                } else {
                    this.floorHitCount = 0;
                }

                this.lastFloorBeacon = beacon;
                // The beacon's own threshold; a gap larger than it counts as a floor change.
                closestDistance = beacon.getFcc();
                if (distance > closestDistance) {
                    floorChanged = true;
                }

                closestBeacon = beacon;
                break;
            }
        }

        String selectedFloorStr = "DETERMINED FLOOR: " + (closestBeacon == null ? null : closestBeacon.getFloor()) + " ambiguous: " + floorAmbiguous + "" + closestDistance + " beaconhits: " + this.floorHitCount;
        // Reports only a floor other than the forced one, only when changed or ambiguous, and only
        // once nine consecutive hits have built up. The position and deviation are null.
        if (closestBeacon != null && closestBeacon.getFloor() != forcedFloor && (floorChanged || floorAmbiguous) && (this.floorHitCount == 9)) {
            selectedFloorStr = "SELECTED FLOOR: " + closestBeacon.getFloor() + " ambiguous: " + floorAmbiguous + "" + closestDistance;
            this.triggerCallback(null, null, closestBeacon.getFloor(), floorAmbiguous, candidates.size());
        }

    }

    public void forceFloor(Integer floor) {
        forcedFloor = floor;
    }

    /**
     * Inverse-distance weighted mean. Distances 1 and 3 give weights 1 and 1/3, so the nearer
     * beacon contributes 75%.
     */
    protected LatLong multilaterateWeightedAverage(List<Positionable> beacons) {
        double totalWeight = 0.0;
        double preciseLatitude = 0.0;
        double preciseLongitude = 0.0;
        double preciseDistance = 0.0;

        for (Positionable beacon : beacons) {
            preciseLatitude += beacon.getLatLong().latitude / beacon.getDistance();
            preciseLongitude += beacon.getLatLong().longitude / beacon.getDistance();
            // Adds 1 per beacon, so the reported deviation is count / totalWeight, the harmonic
            // mean of the distances. For distances 1 and 3 it is 2 / (4/3) = 1.5.
            preciseDistance += beacon.getDistance() / beacon.getDistance();
            totalWeight += (double)1.0F / beacon.getDistance();
        }

        LatLong calculatedFinalLatLong = new LatLong(preciseLatitude / totalWeight, preciseLongitude / totalWeight);
        this.triggerCallback(calculatedFinalLatLong, preciseDistance / totalWeight, null, false, beacons.size());
        return calculatedFinalLatLong;
    }

    @Override
    public void processBeacons(HashMap<String, Beacon> scanResults) {
        try {
            ArrayList<Positionable> beaconsForPositioning = new ArrayList<>(16);

            // A null batch does nothing. The floor runs before the position, so within one batch a
            // floor report comes before a position report.
            if (scanResults != null) {
                for (Beacon beacon : scanResults.values()) {
                    if (isBeaconACandidate(beacon, true)) {
                        beaconsForPositioning.add(beacon);
                    }
                }

                this.debugBeacons(scanResults);
                this.determineFloor(scanResults);
                String debugMessage = "##Number of current candidates: " + beaconsForPositioning.size() + " out of " + scanResults.size();
                this.calculatePosition(beaconsForPositioning);
                this.lastUpdateTime = System.currentTimeMillis();
            }
        } catch (Exception ex) {
            String error = ex.toString();
        }

    }

    public void removeProximityCallback(IBeaconProximityCallback callback) {
        this.proximityCallbacks.remove(callback);
    }

    /**
     * Changes static thresholds shared by every instance: a 2801 ms recency and result window, and
     * at least 2 results.
     */
    public void setIsFastDevice() {
        deviceType = BluetoothLEProvider.BLEDeviceType.FAST_DEVICE;
        recentWindowMillis = 2801;
        BEACONS_RESULTS_SINCE = 2801;
        minResults = 2;
    }

    public void setIsSlowDevice() {
        deviceType = BluetoothLEProvider.BLEDeviceType.SLOW_DEVICE;
    }

    /**
     * Position reports pass a null floor, and floor reports pass a null position and deviation.
     */
    public void triggerCallback(LatLong pos, Double deviation, Integer floor, Boolean updateRequired, Integer cntBeacons) {
        this.positionCallback.onNewBeaconPosition(pos, deviation, floor, updateRequired, cntBeacons);
    }
}
