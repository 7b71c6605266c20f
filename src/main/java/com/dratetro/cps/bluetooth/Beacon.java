package com.dratetro.cps.bluetooth;

import com.dratetro.cps.abstracts.Positionable;
import com.dratetro.cps.bluetooth.distance.IBeaconDistance;
import com.dratetro.cps.bluetooth.distance.StandardDistancer;
import com.dratetro.cps.filter.JKalman;
import com.dratetro.cps.helper.BeaconDataHelper;
import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.interfaces.ICpsConnector;
import com.dratetro.cps.jama.Matrix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Class containing Data of Bluetooth iBeacon
 */
public class Beacon extends Positionable {
    /** Number of RSSI values kept in the history */
    public static final int HISTORYSIZE = 5;
    /**
     * Default height used until fetched beacon data supplies one.
     */
    public static final float AVG_FLOOR_HEIGHT = 2.5f;

    private static final String logTag = Beacon.class.getSimpleName();

    private final String address;
    private final String uuid;
    private final int major;
    private final int minor;
    private final String name;
    private static IBeaconDistance distancer = null;
    private ICpsConnector.BeaconDataWrapper beaconData = null;

    private int txPower;
    private double rssi;
    private double smoothedRssi;
    private JKalman kalmanFilter;
    private Matrix predictedState;
    private Matrix correctedState;
    private Matrix previousState;
    private Matrix measurement;
    private double proximityRange = 0;
    private double height = AVG_FLOOR_HEIGHT;

    /**
     * Individual list calls are synchronized. Multi-step use such as the trim in update() relies
     * on the synchronized methods.
     */
    private List<Integer> history = Collections.synchronizedList(new ArrayList<Integer>());
    private List<Long> timestamps = Collections.synchronizedList(new ArrayList<Long>());
    private Long lastSeen;
    private LatLong latLong = null;
    private Boolean dataFetched = false;
    private Integer floor = null;
    private double fcc = 3.0d;
    private String deviceType = "";
    private BeaconDataHelper beaconDataHelper;


    /**
     * Construct new Beacon with uuid, major, minor values from scanData
     * @param scanData Scan Result
     * @param address MacAdress of the device
     * @param rssi Current RSSI Value
     */
    public Beacon(byte[] scanData, String name, String address, int rssi, BeaconDataHelper beaconDataHelper){
        super();
        try {
            // Filter setup must come before update(rssi) below, which runs predict() and correct()
            // on these matrices.
            initFilter();
        } catch (Exception e) {
            String message = "Could not initialize JKalman! : " + e.toString();
        }

        this.address = address;
        this.uuid = BluetoothUtils.getUUIDString(scanData);
        this.major = BluetoothUtils.getMajor(scanData);
        this.minor = BluetoothUtils.getMinor(scanData);
        this.txPower = BluetoothUtils.getTxPower(scanData);
        this.name = name;
        // Seeds history, timestamps and the filter with the first reading. update() does not use
        // beaconDataHelper, so assigning it afterwards is harmless.
        this.update(rssi);
        this.beaconDataHelper = beaconDataHelper;
        updateLastSeen();
    }

    /**
     * The distancer is static, so it is shared by all beacons. It is created lazily, and
     * setDistancer changes it for every instance.
     */
    private static IBeaconDistance getDistancer(){
        if(Beacon.distancer == null)
        {
            setDistancer(new StandardDistancer());
        }
        return Beacon.distancer;
    }

    private void initFilter() throws Exception {
        kalmanFilter = new JKalman(1, 1); // 1 state variable and 1 measurement
        predictedState = new Matrix(1, 1); // predicted state [x]
        correctedState = new Matrix(1, 1); // corrected state [x]
        measurement = new Matrix(1, 1); // measurement [x]
        measurement.set(0, 0, -50);

        // Transition of 1 models the RSSI as constant between updates, so only measurement
        // corrections move the estimate.
        double[][] tr = {{1}};
        kalmanFilter.setTransition_matrix(new Matrix(tr));

        // reasonable covariance matrices
        kalmanFilter.setError_cov_post(kalmanFilter.getError_cov_post().identity());
    }

    private void predict() {
        predictedState = kalmanFilter.Predict();
    }

    /*
        u is a velocity estimate (currently unused)
     */
    private void correct(double z, double u) {
        measurement.set(0, 0, z);

        previousState = correctedState.copy();
        correctedState = kalmanFilter.Correct(measurement);
    }

    private void updateLastSeen() {
        this.lastSeen = System.currentTimeMillis();
    }

    public static void setDistancer(IBeaconDistance newDistancer){
        distancer = newDistancer;
    }

    /**
     * Clear the RSSI history and its timestamps
     */
    public synchronized void clearHistory() {
        this.history.clear();
        this.timestamps.clear();
    }

    /**
     * Fetches at most once. dataFetched is set even when the helper has no record, so a missing
     * beacon is not looked up again. Without a helper, nothing is marked, and later calls retry.
     */
    public void fetchBeaconData() {
        if(!dataFetched) {
            if (this.beaconDataHelper == null) {
                // no beacon data source -> skip!
                return;
            }
            ICpsConnector.BeaconDataWrapper beaconData = this.beaconDataHelper.getBeacon(getUuid(), getMajor(), getMinor());
            if (beaconData != null) {
                this.latLong = beaconData.getLatlong();
                this.floor = beaconData.getFloor();
                this.proximityRange = beaconData.getProximityRange();
                this.height = beaconData.getHeight();
                this.fcc = beaconData.getFcc();
                this.deviceType = beaconData.getDeviceType();
                this.beaconData = beaconData;
            }
            dataFetched = true;
        }
    }

    public String getAddress() {
        return this.address;
    }

    /**
     * Get Distance from Beacon
     * By default the kalman filtered distance is returned
     * @return Distance in Meters
     */
    @Override
    public double getDistance() {
        return getDistanceKalmanFiltered();
    }

    public double getDistanceKalmanFiltered() { return getDistancer().getDistance(correctedState.get(0,0), txPower); }

    /**
     * Get Distance from Beacon - the last 2 history values will be taken
     * @return Distance in Meters
     */
    public double getDistanceSmoothed() {
        return this.getDistanceSmoothed(2);
    }

    /**
     * Get Distance from Beacon - averaged over the latest history values
     * @param smoothBy List Length of History to take
     * @return Distance in Meters
     */
    public double getDistanceSmoothed(int smoothBy) {
        // A count of 0 yields Integer.MAX_VALUE as a "no distance" value.
        // getDistanceSmoothedLastSecond hits this when nothing arrived in the last 1000 ms.
        if (smoothBy == 0) return Integer.MAX_VALUE;

        double sum = 0;

        int historySize = this.getHistory().size();
        int read = 0;

        // Precondition: history holds at least one entry, since the first read happens before any
        // bound check. Reads newest first, e.g. history [-70, -65, -60] with smoothBy 2 averages
        // -60 and -65 to -62.5.
        do {
            int rssiFromHistory = this.getHistory().get(historySize - read - 1);
            sum += (double) rssiFromHistory;
        } while (++read < historySize && read < smoothBy);

        double smoothedRssi = sum;
        if(read>0)
            smoothedRssi = sum / read;
        else
            smoothedRssi = sum;

        return getDistancer().getDistance(smoothedRssi, txPower);
    }

    public double getDistanceSmoothedLastSecond() {
        return this.getDistanceSmoothed(this.numberOfResultsSince(1000));
    }

    public double getFcc() {
        return fcc;
    }

    @Override
    public Integer getFloor() {
        // If no record was found, floor stays null. Later calls then return null without another
        // lookup, because dataFetched is already set.
        if(floor == null) fetchBeaconData();
        return floor;
    }

    @Override
    public double getHeight() {
        if (!dataFetched) {
            this.fetchBeaconData();
        }
        return this.height;
    }

    public List<Integer> getHistory() {
        return this.history;
    }

    public Long getLastSeen() {
        return lastSeen;
    }

    @Override
    public LatLong getLatLong() {
        if (latLong == null && !dataFetched) {
            fetchBeaconData();
        }
        return latLong;
    }

    public int getMajor() {
        return this.major;
    }

    public int getMinor() {
        return this.minor;
    }

    public String getName() {
        return this.name;
    }

    public double getProximityRange() {
        return proximityRange;
    }

    public double getRssi() {
        return this.rssi;
    }

    public ICpsConnector.BeaconDataWrapper getSelfBeaconDataWrapper() {
        return beaconData;
    }

    public double getTxPower() {
        return txPower;
    }

    /**
     * Generate identifier from major, minor and uuid
     * Good to store a beacon in collections
     * @return major + ";" + minor + uuid
     */
    @Override
    public String getUniqueIdentifier() {
        // Example: major 1, minor 2, uuid "abc" gives "1;2abc".
        return this.getMajor() + ";" + this.getMinor() + this.getUuid();
    }

    /**
     * Average interval between updates since the oldest history entry
     * @return Milliseconds per update
     */
    public synchronized double getUpdateFrequency() {
        // Precondition: at least one timestamp exists. The span runs from the oldest kept
        // timestamp to now, cast to int milliseconds.
        long timestamp = timestamps.get(0);
        long now = System.currentTimeMillis();

        int lengthms = (int)(now - timestamp);

        return getUpdateFrequency(lengthms);
    }

    public String getUuid() {
        return this.uuid;
    }

    public boolean isFloating() {
        if (!dataFetched) fetchBeaconData();
        return deviceType != null && deviceType.equals("floating");
    }

    public boolean isInDB() {
        return getLatLong() != null;
    }

    public boolean isRelative() {
        if (!dataFetched) fetchBeaconData();
        return deviceType != null && deviceType.equals("relative");
    }

    /**
     * Counts timestamps strictly newer than now minus msec. The result is at most HISTORYSIZE.
     */
    public synchronized int numberOfResultsSince(int msec) {
        int result = 0;
        long now = System.currentTimeMillis() - msec;
        for (Long l : timestamps) {
            if (l > now) {
                result++;
            }
        }
        return result;
    }

    public void setRssi(double rssi) {
        this.rssi = rssi;
        this.smoothedRssi = rssi;
    }

    public void setTxPower(int txPower) {
        this.txPower = txPower;
    }

    @Override
    public String toString() {
        return "BEACON " + this.address + ":" + this.uuid + ":" + this.major + ":" + this.minor;
    }

    public synchronized void update(int rssi) {
        // ---------- clear beacon history if nothing was seen for 5 seconds

        if (this.numberOfResultsSince(5000) < 1) {
            // After 5 s without a reading, old values are dropped so readings from before the gap
            // are not averaged with new ones. On the first call from the constructor, timestamps
            // is empty, so this always runs.
            smoothedRssi = 0;
            clearHistory();;
        }

        // ---------- store raw rssi
        setRssi((double) rssi);

        // ---------- append to history
        if (this.history.size() >= HISTORYSIZE) {
            // Drops the oldest entry from both lists together so history and timestamps stay
            // index-aligned and hold at most HISTORYSIZE (5) entries.
            this.history.remove(0);
            this.timestamps.remove(0);
        }
        this.history.add(rssi);
        this.timestamps.add(System.currentTimeMillis());

        // ---------- kalman filter rssi
        predict();
        // The filter sees the raw RSSI. The second argument is ignored by correct().
        correct((double)rssi,0);

        updateLastSeen();
    }

    /**
     * Average interval between updates of the beacon
     * @param length Length of the "history"-slide in MS
     * @return Milliseconds per update
     */
    public double getUpdateFrequency(int length) {
        // Example: 2000 ms with 4 results gives 500 ms per update. A zero count gives Infinity, or
        // NaN when length is also 0.
        double freq = (double) length / (double) this.numberOfResultsSince(length);
        return freq;
    }

}
