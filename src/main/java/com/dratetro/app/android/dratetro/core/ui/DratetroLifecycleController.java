/*
 * Relays events to the activity it was built with. Nearly every method casts getActivity() to
 * IDratetroActivity and calls the same-named method with the same arguments, returning the result
 * where there is one. The constructor hands the activity to the superclass and registers this
 * object with the Application for activity lifecycle callbacks. Lifecycle events of every activity
 * in the app therefore arrive here, not only those of the one passed in. The ConTag overload of
 * onScannedNFCTag is the one method with an empty body.
 */
package com.dratetro.app.android.dratetro.core.ui;

import android.app.Activity;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.dratetro.app.ConTag;
import com.dratetro.app.android.dratetro.core.data.Tag;
import com.dratetro.cps.Cps;
import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.interfaces.IDebuggable;
import com.dratetro.cps.interfaces.IOnPositionCallback;

public class DratetroLifecycleController extends ADratetroLifecycleController {
    public DratetroLifecycleController(IDratetroActivity activity) {
        // The argument must be an Activity as well as an IDratetroActivity, otherwise this cast
        // throws ClassCastException.
        super((Activity) activity);
        // Passing this compiles only because the superclass is an
        // Application.ActivityLifecycleCallbacks. From here on the Application holds a reference
        // to this controller.
        getActivity().getApplication().registerActivityLifecycleCallbacks(this);
    }

    /**
     * Each forwarder casts getActivity() back to IDratetroActivity. That holds as long as it
     * returns the activity given to the constructor.
     */
    @Override
    public void applyCustomisation(Tag customisation) {
        ((IDratetroActivity) getActivity()).applyCustomisation(customisation);
    }

    @Override
    public void atAuthenticationFailed() {
        ((IDratetroActivity) getActivity()).atAuthenticationFailed();
    }

    @Override
    public void atMarkLocation() {
        ((IDratetroActivity) getActivity()).atMarkLocation();
    }

    @Override
    public void atPinTagScanned(Uri uri) {
        ((IDratetroActivity) getActivity()).atPinTagScanned(uri);
    }

    @Override
    public void atSetDestination() {
        ((IDratetroActivity) getActivity()).atSetDestination();
    }

    @Override
    public void atUnknownTagScanned() {
        ((IDratetroActivity) getActivity()).atUnknownTagScanned();
    }

    @Override
    public void bearingChanged(double newBearing) {
        ((IDratetroActivity) getActivity()).bearingChanged(newBearing);
    }

    @Override
    public void clearTagsFromPreferences() {
        ((IDratetroActivity) getActivity()).clearTagsFromPreferences();
    }

    /**
     * newPos and newFloor are passed as they are; no range check on the floor happens here.
     */
    @Override
    public void forceNewPosition(LatLong newPos, int newFloor) {
        ((IDratetroActivity) getActivity()).forceNewPosition(newPos, newFloor);
    }

    @Override
    public boolean isNavigationActive() {
        // The only forwarder that returns a value; the activity's answer is passed through
        // unchanged.
        return ((IDratetroActivity) getActivity()).isNavigationActive();
    }

    @Override
    public void onAccountActivated(boolean wasSuccessful) {
        ((IDratetroActivity) getActivity()).onAccountActivated(wasSuccessful);
    }

    @Override
    public void onAccountActivation() {
        ((IDratetroActivity) getActivity()).onAccountActivation();
    }

    @Override
    public void onDebuggableObject(IDebuggable debuggable) {
        ((IDratetroActivity) getActivity()).onDebuggableObject(debuggable);
    }

    @Override
    public void onFloorChanged(int floor) {
        ((IDratetroActivity) getActivity()).onFloorChanged(floor);
    }

    @Override
    public void onGuideChange(@NonNull Tag guide) {
        ((IDratetroActivity) getActivity()).onGuideChange(guide);
    }

    /**
     * There is no filtering or conversion: position, bearing, speed, inaccuracy and position type
     * reach the activity exactly as received.
     */
    @Override
    public void onPositionChanged(LatLong position, final double bearing, Cps.UpdateSpeed updateSpeed, final double inaccuracy, IOnPositionCallback.PositionType positionType) {
        ((IDratetroActivity) getActivity()).onPositionChanged(position, bearing, updateSpeed, inaccuracy, positionType);
    }

    /**
     * Forwards the no-argument overload, which IDratetroActivity marks deprecated.
     */
    @Override
    public void onScannedNFCTag() {
        ((IDratetroActivity) getActivity()).onScannedNFCTag();
    }

    /**
     * An NFC scan reported with a ConTag ends in this empty body and triggers nothing on the
     * activity.
     */
    @Override
    public void onScannedNFCTag(ConTag conTag) {
    }

    @Override
    public void onTagResolved(ConTag tagPos) {
        ((IDratetroActivity) getActivity()).onTagResolved(tagPos);
    }

    /**
     * onTagScanned is deprecated in IDratetroActivity but is still called through here.
     */
    @Override
    public void onTagScanned(boolean isLongLoading) {
        ((IDratetroActivity) getActivity()).onTagScanned(isLongLoading);
    }

    @Override
    public void relativeHeightChanged(double relativeHeight) {
        ((IDratetroActivity) getActivity()).relativeHeightChanged(relativeHeight);
    }

    @Override
    public void selectItem(int position) {
        ((IDratetroActivity) getActivity()).selectItem(position);
    }

    @Override
    public void stopNavigation() {
        ((IDratetroActivity) getActivity()).stopNavigation();
    }

    @Override
    public void tryTriggerFloorUpdateEvent() {
        ((IDratetroActivity) getActivity()).tryTriggerFloorUpdateEvent();
    }
}
