/*
 * Tracks the device location through Android's LocationManager and forwards fixes to the base
 * plugin's onEvent. launchPlugin obtains the LocationManager and calls startLocationUpdates. That
 * registers this object as listener on the GPS provider, and on the network and then the passive
 * provider while no cached fix has been found, recording which provider supplied the cached fix. A
 * cached fix is reported once at launch, flagged TRUE. Later fixes arrive in onLocationChanged,
 * which forwards only qualifying GPS fixes, flagged FALSE. onPause and teardown remove the
 * listener, and onResume registers it again through startLocationUpdates, which reads the
 * locationManager assigned in launchPlugin.
 */
package com.dratetro.cps.plugins;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.dratetro.cps.abstracts.ACpsPlugin;
import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.interfaces.ICps;

import java.lang.reflect.InvocationTargetException;

public class NetworkPosition extends ACpsPlugin implements LocationListener {
    private static final String TAG = NetworkPosition.class.getSimpleName();

    /**
     * Null until launchPlugin runs; teardown and onPause check it before removing the listener.
     */
    private LocationManager locationManager = null;
    /**
     * These three flags start true and are overwritten with the providers' enabled state on each
     * startLocationUpdates call.
     */
    private boolean gpsEnabled = true;
    private boolean networkEnabled = true;
    private boolean passiveEnabled = true;
    /**
     * Holds the cached fix found by startLocationUpdates, then whatever each onLocationChanged
     * call delivers.
     */
    private Location lastLocation = null;
    /**
     * Names the provider whose cached fix is in lastLocation; UNKNOWN when none of the three had
     * one.
     */
    private PositionType positionType = PositionType.UNKNOWN;

    /**
     * Decides whether location should replace currentBestLocation; a missing current fix means
     * yes. By time, more than 6000 ms newer wins and more than 6000 ms older loses. Otherwise
     * accuracy decides, where a smaller radius is better: more accurate wins; newer and not less
     * accurate wins; newer, at most 200 worse and from the same provider wins. Example: current
     * accuracy 10, new 150, 2000 ms newer, same provider: delta 140 is not above 200, so true.
     * With new accuracy 250 the delta is 240 and the result is false.
     */
    protected boolean isBetterLocation(Location location,
                                       Location currentBestLocation) {
        boolean mIsContainAccuracy = true;
        if (currentBestLocation == null) {
            return mIsContainAccuracy;
        }

        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > 1000 * 6;
        boolean isSignificantlyOlder = timeDelta < -1000 * 6;
        boolean isNewer = timeDelta > 0;
        if (isSignificantlyNewer) {
            return mIsContainAccuracy;
        } else if (isSignificantlyOlder) {
            return false;
        }

        // The int cast truncates toward zero, so a difference of 0.9 counts as 0: neither more nor
        // less accurate.
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;

        boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

        if (isMoreAccurate) {
            return mIsContainAccuracy;
        } else if (isNewer && !isLessAccurate) {
            return mIsContainAccuracy;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return mIsContainAccuracy;
        }
        return false;
    }

    /**
     * Compares provider names without failing on null; two null names count as the same provider.
     */
    private boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * The Boolean tells cached from live fixes: launchPlugin passes TRUE and onLocationChanged
     * passes FALSE.
     */
    private void reportPosition(LatLong pos, float f, PositionType positionType, Boolean bl) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        super.onEvent(pos, f, positionType, bl);
    }

    @Override
    public ICps.Plugins pluginName() {
        return ICps.Plugins.NETWORK_POSITION;
    }

    @Override
    public void teardown() {

        String msg = "Plugin " + pluginName() + " was torn down.";
        if (locationManager != null) {
            // removeUpdates is called only while both location permissions are granted.
            if (ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager.removeUpdates(this);
            }
        }


    }

    @Override
    protected void launchPlugin() {
        String msg = "Plugin " + pluginName() + " was loaded.";
        locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        startLocationUpdates();
        // Reports the cached fix found by startLocationUpdates once, tagged with the provider in
        // positionType. With no cached fix, nothing is reported until onLocationChanged delivers
        // one.
        if (lastLocation != null) {
            try {
                this.reportPosition(new LatLong(lastLocation.getLatitude(), lastLocation.getLongitude()), lastLocation.getAccuracy(), positionType, Boolean.TRUE);
            } catch (IllegalAccessException | InvocationTargetException exception) {
                exception.getMessage();
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Stored before the null check, so a null callback also clears lastLocation.
        lastLocation = location;
        if (location != null) {
            // Only GPS fixes carrying accuracy, altitude and speed are reported
            try {
                // Fixes whose provider name is not the literal "gps" are stored in lastLocation
                // but not reported.
                if (location.hasAccuracy() && location.hasAltitude() && location.hasSpeed() && location.getProvider().equals("gps")) {
                    LatLong nLoc = new LatLong(location.getLatitude(), location.getLongitude());
                    this.reportPosition(nLoc, location.getAccuracy(), PositionType.GPS, Boolean.FALSE);
                }
            } catch (IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
            }

        }
    }

    private void startLocationUpdates() {
        // Does nothing unless both fine and coarse location permissions are granted.
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            try {
                // The listener below is registered only if at least one of the three providers is
                // enabled.
                gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                passiveEnabled = locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
                String msg = "gps = " + gpsEnabled + " nloc = " + networkEnabled + " passive = " + passiveEnabled;
                if (locationManager != null) {
                    if (gpsEnabled || networkEnabled || passiveEnabled) {

                        // Once any provider is enabled, GPS updates are requested first, at most
                        // every 100 ms and 1 m of movement.
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                                100,
                                1, this);
                        lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        positionType = PositionType.GPS;
                        // Network updates (6000 ms, 5 m) are added only when GPS returned no
                        // cached fix, and positionType then follows the provider that supplied
                        // lastLocation.
                        if (lastLocation == null) {
                            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                                    1000 * 6,
                                    5, this);
                            lastLocation = locationManager
                                    .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                            positionType = PositionType.NETWORK;
                        }
                        // Passive updates are added only when neither GPS nor network had a cached
                        // fix.
                        if (lastLocation == null) {
                            locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER,
                                    1000 * 6,
                                    5, this);
                            lastLocation = locationManager
                                    .getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                            positionType = PositionType.PASSIVE;
                        }
                        if (lastLocation == null) {
                            positionType = PositionType.UNKNOWN;
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception from the provider calls ends setup without rethrowing; fields
                // assigned before the failure keep their values.
                String msg = "failed with exception = " + e.toString();
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onPause() {
        // onResume re-registers through startLocationUpdates, which also refreshes lastLocation
        // and positionType but reports nothing.
        super.onPause();
        if (locationManager != null) {
            if (ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager.removeUpdates(this);
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        startLocationUpdates();
    }

    @Override
    public float version() {
        return 1;
    }

    /**
     * Source of the cached fix reported at launch; live reports always carry GPS.
     */
    public enum PositionType {
        GPS, NETWORK, PASSIVE, UNKNOWN
    }
}
