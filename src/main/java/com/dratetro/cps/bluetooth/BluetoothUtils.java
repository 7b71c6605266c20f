package com.dratetro.cps.bluetooth;

import com.dratetro.R;
import com.dratetro.cps.Configuration;

import java.util.UUID;

/**
 * <p>
 * BluetoothUtils - Helper class to parse key values for
 * iBeacon data.
 *
 */

public class BluetoothUtils {
    public static final UUID dratetroUUID = UUID.fromString(Configuration.loggingBaseContext.getString(R.string.conf_beaconscanner_uuid));
    private static final String logTag = BluetoothUtils.class.getSimpleName();
    private static final char[] hexDigits = "0123456789ABCDEF".toCharArray();

    private static String toHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];

        for(int i = 0; i < bytes.length; ++i) {
            int byteValue = bytes[i] & 255;
            chars[i * 2] = hexDigits[byteValue >>> 4];
            chars[i * 2 + 1] = hexDigits[byteValue & 15];
        }

        return new String(chars);
    }

    public static Integer getMajor(byte[] scanData) {
        int major = (scanData[25] & 255) * 256 + (scanData[26] & 255);
        String debugmajor = "Major \t" + major;
        return major;
    }

    public static Integer getMinor(byte[] scanData) {
        int minor = (scanData[27] & 255) * 256 + (scanData[28] & 255);
        String debugminor = "Minor \t" + minor;
        return minor;
    }

    public static Integer getTxPower(byte[] scanData) {
        String debug = (int)scanData[29] + "";
        return (int)scanData[29];
    }

    public static String getUUIDString(byte[] scanData) {
        byte[] uuidBytes = new byte[16];
        System.arraycopy(scanData, 9, uuidBytes, 0, 16);
        String hexString = toHex(uuidBytes);
        return hexString.substring(0, 8) + "-" + hexString.substring(8, 12) + "-" + hexString.substring(12, 16) + "-" + hexString.substring(16, 20) + "-" + hexString.substring(20, 32);
    }

    public static boolean isIBeacon(byte[] scanData) {
        boolean patternFound = false;

        for(int startByte = 2; startByte <= 5; ++startByte) {
            if ((scanData[startByte + 2] & 255) == 2 && (scanData[startByte + 3] & 255) == 21) {
                patternFound = true;
                break;
            }
        }

        if (!patternFound) {
            String beaconHex = "Not an iBeacon. Data: " + toHex(scanData);
        }

        return patternFound;
    }
}
