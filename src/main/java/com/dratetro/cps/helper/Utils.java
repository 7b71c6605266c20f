/*
 * Static helpers for great-circle distance, angle conversion, clamping and wrapped ranges, sorting
 * map entries by value, and reading streams or cache paths. LatLongUtils builds on the distance,
 * rad, deg, abs and mod helpers here.
 */
package com.dratetro.cps.helper;

import android.content.Context;

import com.dratetro.cps.Configuration;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

public class Utils {

    public static double distance(LatLong pos1, LatLong pos2) {
        // Applies the spherical law of cosines on a sphere of radius 6378137 m. The cosine is
        // clamped to [-1, 1] because rounding can push it just past 1 for nearly equal points,
        // where acos would return NaN.
        return Math.acos(clamp(Math.sin(rad(pos1.latitude)) * Math.sin(rad(pos2.latitude))
                            + Math.cos(rad(pos1.latitude)) * Math.cos(rad(pos2.latitude)) * Math.cos(rad(pos2.longitude - pos1.longitude)), -1.0, 1.0))
                       * 6378137.0;
    }

    /**
     * Takes longitude before latitude in each pair, the reverse of the LatLong field order.
     */
    public static double distance(double lon1, double lat1, double lon2, double lat2) {
        return Math.acos(clamp(Math.sin(rad(lat1)) * Math.sin(rad(lat2))
                            + Math.cos(rad(lat1)) * Math.cos(rad(lat2)) * Math.cos(rad(lon2 - lon1)), -1.0, 1.0))
                       * 6378137.0;
    }

    public static double rad(double deg) {
        return deg * Math.PI / 180.0;
    }

    public static double deg(double rad) {
        return rad * 180.0 / Math.PI;
    }

    public static double abs(double i) {
        return i < 0 ? i * -1 : i;
    }

    public static int abs(int i) {
        return i < 0 ? i * -1 : i;
    }

    public static double arithmeticDistance(double i, double j) {
        double k = i - j;
        return k < 0 ? j - i : k;
    }

    public static int arithmeticDistance(int i, int j) {
        int k = i - j;
        return k < 0 ? j - i : k;
    }

    public static double clamp(double v, double min, double max) {
        if (v > max) return max;
        if (v < min) return min;
        return v;

    }

    /**
     * With min<=max the test is inclusive. With min>max the range wraps, and only values strictly
     * outside [max, min] match; for min=350, max=10, value 5 gives true while 180 and 10 give
     * false.
     */
    public static boolean mathIsInRange(double min, double max, double value) {
        if (min <= max) {
            return mathMinMax(min, max, value) == value;
        }
        return mathMinMax(max, min, value) != value;
    }

    public static int mathMinMax(int minimum, int maximum, int value) {
        // Reversed bounds are swapped, so the result is the same for either order.
        if (maximum < minimum) {
            return mathMinMax(maximum, minimum, value);
        }
        return Math.min(maximum, Math.max(minimum, value));
    }

    public static double mathMinMax(double minimum, double maximum, double value) {
        if (maximum < minimum) {
            return mathMinMax(maximum, minimum, value);
        }
        return Math.min(maximum, Math.max(minimum, value));
    }

    public static double norm(double x, double y, double z) {
        return Math.sqrt(x * x + y * y + z * z);
    }

    /**
     * @return positive modulo
     */
    public static int mod(double value, int divisor) {
        // The value is truncated to an int before wrapping, so fractions are lost: -30 with
        // divisor 360 gives -30+360=330, and 359.9 gives 359.
        int result = (int) value;

        // rounding down not up
        result -= divisor * ((int) Math.floor((double) value / (double) divisor));

        result = abs(result);

        return result;
    }

    public static double percentFromLocalBoundaries(double receivedMaxValue,
                                                   double receivedMinValue,
                                                   double receivedValue) {

        // For max 200, min 100 and value 150 the result is 50. Values outside the bounds give
        // results below 0 or above 100, and equal bounds divide by zero.
        double range = receivedMaxValue - receivedMinValue;
        double valueInRange = receivedValue - receivedMinValue;

        double receivedValueAsPercent = ((double) 100 / (double) range) * ((double) valueInRange);

        return receivedValueAsPercent;
    }

    public static <K, V extends Comparable<V>> List<Map.Entry<K, V>> sortByValue(ConcurrentHashMap<K, V> map) {
        // Entries are copied into a new list sorted ascending by value with ByValue. The map
        // itself is left unchanged, and entries with equal values keep their iteration order.
        List<Map.Entry<K, V>> list =
                new ArrayList<>(map.entrySet());
        Collections.sort(list, new ByValue<K, V>());

        return list;
    }

    public static <K, V extends Comparable<V>> List<Map.Entry<K, V>> sortByValue(HashMap<K, V> map) {
        List<Map.Entry<K, V>> list =
                new ArrayList<>(map.entrySet());
        Collections.sort(list, new ByValue<K, V>());

        return list;
    }

    public static String stream2string(InputStream inputStream) {
        // The \A delimiter matches only at the start of input, so the single token is the whole
        // stream; an empty stream returns an empty string.
        Scanner s = new Scanner(inputStream, "UTF-8").useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    public static String getCacheDBPath(Context context) {
        return context.getCacheDir().getAbsolutePath() + "/" + Configuration.DATABASE_NAME;
    }

    private static class ByValue<K, V extends Comparable<V>> implements Comparator<Map.Entry<K, V>> {

        @Override
        public int compare(Map.Entry<K, V> o1, Map.Entry<K, V> o2) {
            return (o1.getValue()).compareTo(o2.getValue());
        }
    }

}
