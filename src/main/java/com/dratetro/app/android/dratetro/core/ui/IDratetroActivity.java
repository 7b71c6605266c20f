/*
 * Declares the callbacks an activity receives through DratetroLifecycleController, alongside those
 * it inherits from QRDecodedCallback and OnTagResolved.
 */
package com.dratetro.app.android.dratetro.core.ui;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.dratetro.app.ConTag;
import com.dratetro.app.android.dratetro.core.OnTagResolved;
import com.dratetro.app.android.dratetro.core.data.Tag;
import com.dratetro.cps.Cps;
import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.interfaces.IDebuggable;
import com.dratetro.cps.interfaces.IOnPositionCallback;

/**
 * Implementations must also extend Activity, since DratetroLifecycleController casts between the
 * two. getStartedWithPinTag is not forwarded by the controller.
 */
public interface IDratetroActivity extends QRDecodedCallback, OnTagResolved {

    void applyCustomisation(Tag customisation);

    void atAuthenticationFailed();

    void atMarkLocation();

    void atPinTagScanned(Uri uri);

    void atSetDestination();

    void atUnknownTagScanned();

    void bearingChanged(double newBearing);

    void clearTagsFromPreferences();

    void forceNewPosition(LatLong newPos, int newFloor);

    boolean getStartedWithPinTag();

    /**
     * One of the two methods that return a value; the controller passes its result back unchanged.
     */
    boolean isNavigationActive();

    void onAccountActivated(boolean wasSuccessful);

    void onAccountActivation();

    void onDebuggableObject(IDebuggable debuggable);

    void onFloorChanged(int floor);

    void onGuideChange(@NonNull Tag guide);

    /**
     * The final modifiers on interface parameters bind nothing: implementations may declare those
     * parameters with or without final.
     */
    void onPositionChanged(LatLong position, final double bearing, Cps.UpdateSpeed updateSpeed, final double inaccuracy, IOnPositionCallback.PositionType positionType);

    /**
     * Still forwarded by DratetroLifecycleController, unlike the ConTag overload below.
     */
    @Deprecated
    void onScannedNFCTag();

    void onScannedNFCTag(ConTag conTag);

    /**
     * Deprecated, yet the controller still forwards every call to it.
     */
    @Deprecated
    void onTagScanned(boolean isLongLoading);

    void relativeHeightChanged(double relativeHeight);

    /**
     * The controller passes position on as it is, so its range is up to the implementation.
     */
    void selectItem(final int position);

    void stopNavigation();

    void tryTriggerFloorUpdateEvent();
}
