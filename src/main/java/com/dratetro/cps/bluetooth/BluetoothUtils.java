/*
 * Reads fields out of raw BLE advertisement bytes. isIBeacon looks for the byte pair 2, 21 at one
 * of four starting offsets. Each getter finds that offset again through startByte and reads major,
 * minor, transmit power or a 16-byte UUID at a fixed distance from it. Callers should check
 * isIBeacon first, because startByte falls back to offset 5 when no pair is found.
 */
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
    /**
     * Evaluated during class initialisation, so Configuration.loggingBaseContext must already be
     * set when this class is first used.
     */
    public static final UUID dratetroUUID = UUID.fromString(Configuration.loggingBaseContext.getString(R.string.conf_beaconscanner_uuid));
    private static final String logTag = BluetoothUtils.class.getSimpleName();
    private static final char[] hexDigits = "0123456789ABCDEF".toCharArray();

    /**
     * Turns each byte into two uppercase hex digits, high nibble first. For example, byte -1 masks
     * to 255, and both nibbles are 15, giving "FF".
     */
    private static String toHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];

        for(int i = 0; i < bytes.length; ++i) {
            int byteValue = bytes[i] & 255;
            chars[i * 2] = hexDigits[byteValue >>> 4];
            chars[i * 2 + 1] = hexDigits[byteValue & 15];
        }

        return new String(chars);
    }

    // Where the iBeacon prefix starts, as isIBeacon finds it: 5 after a flags block, 2 without one.
    // The fields lie at fixed distances from it.
    private static int startByte(byte[] scanData) {
        for(int startByte = 2; startByte <= 5; ++startByte) {
            if ((scanData[startByte + 2] & 255) == 2 && (scanData[startByte + 3] & 255) == 21) {
                return startByte;
            }
        }
        return 5;
    }

    /**
     * Needs at least start+22 bytes, or the array read throws.
     */
    public static Integer getMajor(byte[] scanData) {
        int start = startByte(scanData);
        // Big-endian: bytes 1 and 2 give 1*256+2 = 258.
        int major = (scanData[start + 20] & 255) * 256 + (scanData[start + 21] & 255);
        String debugmajor = "Major \t" + major;
        return major;
    }

    public static Integer getMinor(byte[] scanData) {
        int start = startByte(scanData);
        int minor = (scanData[start + 22] & 255) * 256 + (scanData[start + 23] & 255);
        String debugminor = "Minor \t" + minor;
        return minor;
    }

    public static Integer getTxPower(byte[] scanData) {
        int start = startByte(scanData);
        String debug = (int)scanData[start + 24] + "";
        // Not masked, so the byte is read as signed and the result can be negative.
        return (int)scanData[start + 24];
    }

    public static String getUUIDString(byte[] scanData) {
        byte[] uuidBytes = new byte[16];
        System.arraycopy(scanData, startByte(scanData) + 4, uuidBytes, 0, 16);
        String hexString = toHex(uuidBytes);
        // Cuts the 32 hex characters into groups of 8-4-4-4-12.
        return hexString.substring(0, 8) + "-" + hexString.substring(8, 12) + "-" + hexString.substring(12, 16) + "-" + hexString.substring(16, 20) + "-" + hexString.substring(20, 32);
    }

    public static boolean isIBeacon(byte[] scanData) {
        boolean patternFound = false;

        // Reads indices up to 8, so scanData needs at least 9 bytes.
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
