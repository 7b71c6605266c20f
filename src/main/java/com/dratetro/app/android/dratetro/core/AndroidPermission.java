/*
 * Wraps runtime permission checks and requests for a fixed set of Android permissions. Each
 * constant derives its own request code from its position and asks the system through
 * ActivityCompat. It answers either from a live self-check or from the arrays delivered to a
 * permission-result callback. The static areGranted helpers combine several constants: one reads
 * callback results, and the other batches every missing permission into a single request.
 */
package com.dratetro.app.android.dratetro.core;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum AndroidPermission {
    NONE(""),
    WRITE_EXTERNAL(Manifest.permission.WRITE_EXTERNAL_STORAGE),
    CAMERA(Manifest.permission.CAMERA);

    private final String permissionName;

    AndroidPermission(final String permissionName) {
        this.permissionName = permissionName;
    }

    /**
     * Codes are 6253 plus the constant's position: NONE gets 6253, WRITE_EXTERNAL 6254 and CAMERA
     * 6255.
     */
    private int getRequestCode() {
        return 6253 + ordinal();
    }

    public void request(final Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{permissionName}, getRequestCode());
    }

    public boolean isGranted(final Fragment fragment, final int requestCode, final String[] permissions, final int[] grantResults) {
        return isGranted(fragment, requestCode, permissions, grantResults, false);
    }

    /**
     * Returns granted if the live check already passes, or if this permission appears in the
     * callback's permissions array with a GRANTED result at the same index. The request code only
     * matters when the flag is true. Example: with permissions {CAMERA} and grantResults
     * {PERMISSION_GRANTED}, CAMERA gives true even though the live check said no.
     */
    public boolean isGranted(final Fragment fragment, final int requestCode, final String[] permissions, final int[] grantResults, final boolean requestCodeMustHaveOurRequestCode) {
        // Passing false keeps this check from issuing a new request while a result is being
        // handled.
        boolean isGranted = isGranted(fragment.getActivity(), false);
        final int index = Arrays.asList(permissions).indexOf(permissionName);
        isGranted |= index >= 0 && grantResults[index] == PackageManager.PERMISSION_GRANTED;
        if (requestCodeMustHaveOurRequestCode) {
            isGranted &= requestCode == getRequestCode();
        }
        return isGranted;
    }

    public boolean isGranted(final Fragment fragment) {
        return isGranted(fragment.getActivity());
    }

    /**
     * Asks the system when the permission is not granted, so a false return means a request has
     * just been started and the answer arrives later through the result callback.
     */
    public boolean isGranted(final Activity activity) {
        return isGranted(activity, true);
    }

    public boolean isGranted(final Activity activity, final boolean request) {
        boolean isGranted = ContextCompat.checkSelfPermission(activity, permissionName) == PackageManager.PERMISSION_GRANTED;
        if (!isGranted && request) {
            request(activity);
        }
        return isGranted;
    }

    /**
     * ANDs every listed constant through the four-argument isGranted, so the request code is never
     * checked here; an empty list gives true.
     */
    public static boolean areGranted(final Fragment fragment, final int requestCode, final String[] permissions, final int[] grantResults, final AndroidPermission... permissionList) {
        boolean areGranted = true;
        for (final AndroidPermission permission: permissionList) {
            areGranted &= permission.isGranted(fragment, requestCode, permissions, grantResults);
        }
        return areGranted;
    }

    /**
     * NONE and permissions that are already granted are skipped, and everything else goes out in
     * one request under the base code 6253. True comes back only when nothing had to be asked for.
     */
    public static boolean areGranted(final Fragment fragment, final AndroidPermission... permissionList) {
        final List<String> permissionToRequest = new ArrayList<>();
        final Activity activity = fragment.getActivity();
        for (final AndroidPermission permission: permissionList) {
            if (permission != AndroidPermission.NONE && !permission.isGranted(activity, false)) {
                permissionToRequest.add(permission.permissionName);
            }
        }
        if (!permissionToRequest.isEmpty()) {
            ActivityCompat.requestPermissions(activity, permissionToRequest.toArray(new String[0]), 6253);
        }
        return permissionToRequest.isEmpty();
    }
}
