package com.dratetro.cps.interfaces;

import com.dratetro.cps.helper.LatLong;

/**
 * Interface to integrate CPS into apps
 * Pass an instance of the connector to CPS using @see {@link ICps.Factory#getInstance(Context, ICpsConnector)}
 * This instance (see singleton @see {@link Cps}) will be passed to all plugins using android purposes e.g. {@link com.dratetro.cps.plugins.WifiMeasurer} or {@link com.dratetro.cps.plugins.BluetoothLEScanner}
 */
public abstract interface ICpsConnector {

    /**
     * Implements the reading access to Bluetooth data during fingerprinting.
     * NULL-VALUES ARE NOT ALLOWED. Every parameter MUST be set to a certain value.
     */
    public static class BeaconDataWrapper {
        /**
         * These fields are written only by the constructors and there are no setters, so a
         * wrapper's values stay as constructed.
         */
        private String uuid;
        private String deviceType;
        private int major;
        private int minor;
        private LatLong latlong;
        private int floor;
        private double proximityRange;
        private double height;
        private double fcc;

        /**
         * Constructor.
         *
         * @param uuid               Identifier of beacon. Crucial during fingerprinting phase.
         * @param major              Identifier of beacon. Crucial during fingerprinting phase.
         * @param minor              Identifier of beacon. Crucial during fingerprinting phase.
         * @param latlong            Current position of the beacon. Should be defined exactly once (on fingerprinting phase).
         * @param floor              Current floor of the beacon. Must be defined during fingerprinting. Otherwise floor detection is not working properly.
         * @param proximityRange     Estimated distance to the current position.
         * @param height             The height of mobile device from the floor in meter.
         * @param fcc                Foot calibration coefficient
         * @param deviceType         The type of the device. Examples are: bracelet, mobilephone, living room, etc... Not crucial.
         */
        public BeaconDataWrapper(String uuid, Integer major, Integer minor, LatLong latlong, int floor, double proximityRange, double height, double fcc, String deviceType) {
            // major and minor arrive as boxed Integer but are stored in int fields. Passing null
            // throws NullPointerException here, not later.
            this.uuid = uuid;
            this.major = major;
            this.minor = minor;
            // The LatLong reference is stored as passed, not copied.
            this.latlong = latlong;
            this.floor = floor;
            this.proximityRange = proximityRange;
            this.height = height;
            this.fcc = fcc;
            this.deviceType = deviceType;
        }

        /**
         * Constructor.
         *
         * @param uuid           Identifier of beacon. Crucial during fingerprinting phase.
         * @param major          Identifier of beacon. Crucial during fingerprinting phase.
         * @param minor          Identifier of beacon. Crucial during fingerprinting phase.
         * @param latitude       Current position of the beacon. Should be defined exactly once (on fingerprinting phase).
         * @param longitude      Current position of the beacon. Should be defined exactly once (on fingerprinting phase).
         * @param floor          Current floor of the beacon. Must be defined during fingerprinting. Otherwise floor detection is not working properly.
         * @param proximityRange Estimated distance to the current position.
         * @param height         The height of mobile device from the floor in meter.
         * @param fcc            Foot calibration coefficient
         * @param deviceType     The type of the device. Examples are: bracelet, mobilephone, living room, etc... Not crucial.
         */
        public BeaconDataWrapper(String uuid, Integer major, Integer minor, double latitude, double longitude, int floor, double proximityRange, double height, double fcc, String deviceType) {
            // Same as the constructor above, but it builds the position from separate coordinates
            // into a new LatLong.
            this.uuid = uuid;
            this.major = major;
            this.minor = minor;
            this.latlong = new LatLong(latitude, longitude);
            this.floor = floor;
            this.proximityRange = proximityRange;
            this.height = height;
            this.fcc = fcc;
            this.deviceType = deviceType;
        }

        /**
         * Constructor for private usage only during localization.
         * Transmission of beacon information is done in the plugin "WifiMeasurer"
         *
         * @param uuid           Identifier of beacon.
         * @param major          Identifier of beacon.
         * @param minor          Identifier of beacon.
         * @param floor          Current floor of the beacon.
         * @param proximityRange Estimated distance to the current position.
         */
        public BeaconDataWrapper(String uuid, Integer major, Integer minor, int floor, double proximityRange) {
            // No position, height, calibration or device type is given here, so fixed values fill
            // them: position (0, 0), height 2.5 m, fcc 1 and an empty device type. Readers of the
            // wrapper cannot tell these from real values.
            this.uuid = uuid;
            this.major = major;
            this.minor = minor;
            this.latlong = new LatLong(0, 0);
            this.floor = floor;
            this.proximityRange = proximityRange;
            this.height = 2.5;
            this.fcc = 1;
            this.deviceType = "";
        }

        public String getUuid() {
            return uuid;
        }

        /**
         * The value was unboxed in the constructor, so this is always a plain int.
         */
        public int getMajor() {
            return major;
        }

        public int getMinor() {
            return minor;
        }

        public LatLong getLatlong() {
            return latlong;
        }

        /**
         * Returns a boxed Integer although the field is an int, so the result is never null.
         * Unlike getMajor and getMinor, it needs unboxing when compared with ==.
         */
        public Integer getFloor() {
            return floor;
        }

        public double getProximityRange() {
            return proximityRange;
        }

        public double getHeight() {
            return height;
        }

        public double getFcc() {
            return fcc;
        }

        public String getDeviceType() {
            return deviceType;
        }

    }

    /**
     * Implements the reading access to WiFi-Hotspot data during fingerprinting.
     * NULL-VALUES ARE NOT ALLOWED. Every parameter MUST be set to a certain value.
     */
    public static class WifiDataWrapper {
        /**
         * As in BeaconDataWrapper, these fields are set only by the constructors and have no
         * setters.
         */
        private String bssid;
        private double avgSignalLevel;
        private LatLong latlong;
        private int floor;
        private double height;

        /**
         * Constructor.
         *
         * @param bssid          Identifier for the WiFi-Hotspot. Typically: mac address. Must be defined during fingerprinting phase. Otherwise wifi-localization is not working properly.
         * @param avgSignalLevel Average signal level. Typical values are in the range of [-100, 0]. Define 0 if wifi receiver is (normally within a mobile phone)
         * @param latlong        Latitude and Longitude. Is invalid at runtime-access, but crucial for fingerprinting.
         * @param floor          floor of wifi-hotspot. Is invalid at runtime-access, but crucial for fingerprinting.
         * @param height         Height from the floor in meter. Typical value is 2.5
         */
        public WifiDataWrapper(String bssid, double avgSignalLevel, LatLong latlong, int floor, double height) {
            // The latlong reference is kept as passed. floor and height are stored with no range
            // check.
            this.bssid = bssid;
            this.avgSignalLevel = avgSignalLevel;
            this.latlong = latlong;
            this.floor = floor;
            this.height = height;
        }

        /**
         * Constructor.
         *
         * @param bssid          Identifier for the WiFi-Hotspot. Typically: mac address. Must be defined during fingerprinting phase. Otherwise wifi-localization is not working properly.
         * @param avgSignalLevel Average signal level. Typical values are in the range of [-100, 0]. Define 0 if wifi receiver is (normally within a mobile phone)
         * @param latitude       Latitude is invalid at runtime-access, but crucial for fingerprinting.
         * @param longitude      Longitude is invalid at runtime-access, but crucial for fingerprinting.
         * @param floor          floor of wifi-hotspot. Is invalid at runtime-access, but crucial for fingerprinting.
         * @param height         Height from the floor in meter. Typical value is 2.5
         */
        public WifiDataWrapper(String bssid, double avgSignalLevel, double latitude, double longitude, int floor, double height) {
            this.bssid = bssid;
            this.avgSignalLevel = avgSignalLevel;
            // Same as the constructor above, but it builds a new LatLong from the separate
            // coordinates.
            this.latlong = new LatLong(latitude, longitude);
            this.floor = floor;
            this.height = height;
        }

        public String getBssid() {
            return bssid;
        }

        /**
         * Returns the average signal level from the constructor unchanged, typically -100 to 0. No
         * separate confidence value is computed; a stronger signal is a value closer to 0.
         */
        public double getConfidence() {
            return avgSignalLevel;
        }

        public LatLong getLatlong() {
            return latlong;
        }

        public int getFloor() {
            return floor;
        }

        public double getHeight() {
            return height;
        }
    }

    /**
     * This is the CPS Beacon Interface which must be used within {@link com.dratetro.cps.plugins.BluetoothLEScanner}.
     * Implementation is done via the {@link com.dratetro.cps.Cps#setConnector(ICpsConnector)} method
     *
     * @return list of beacons, should return null if beacons have not been set
     */
    BeaconDataWrapper[] getBeaconData();

    /**
     * This is the CPS Hotspot Interface which must be used within {@link com.dratetro.cps.plugins.WifiPosition}.
     * Implementation is done via the {@link com.dratetro.cps.Cps#setConnector(ICpsConnector)} method
     *
     * @return list of hotspot, should return null if Hotspot have not been set
     */
    WifiDataWrapper[] getHotspotData();

    /**
     * Implementation is done via the {@link com.dratetro.cps.Cps#setConnector(ICpsConnector)} method
     * You can notify the CPS instance that a floor is found, but still ambiguous.
     * If you call this method, CPS will stop all actions until a callback is send,
     * which indicates that the floor was selected
     *
     * @param cpsCallbackHandler handles the callback to tell which floor was select
     * @param floorHeightDelta   height delta of the floor
     * @return is true, if the floor was found (i.e. correct), this indicates CPS that the correct
     * floor was found, even if this floor is different from the actual floor.
     */
    boolean showAmbiguousFloorDialog(AmbiguousFloorDialogCallback cpsCallbackHandler, int floorHeightDelta);

    /**
     * To be notified with the callback, implement this interface and pass it into the connect method
     */
    interface AmbiguousFloorDialogCallback {
        /**
         * When we determine a particular the user can see on the dialog,
         * call this to confirm that floor
         *
         * @param confirmedFloor the confirmed floor
         */
        void onAmbiguousFloorSelected(Integer confirmedFloor);

        /**
         * When the dialog is closed, call this to let the CPS
         * know that it can resume
         */
        void onDialogClosed();
    }
}
