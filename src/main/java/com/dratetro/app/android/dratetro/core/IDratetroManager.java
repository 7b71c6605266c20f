/*
 * Declares the contract of the app's central manager. It covers Bluetooth and BLE status, the
 * current processing state, position, floor, tag and pin, and access to the positioning and
 * proximity objects. It also covers opening a guide by URI and calculating routes between tags or
 * coordinates, whose results come back through an OnRouteIsPrepared callback.
 */
package com.dratetro.app.android.dratetro.core;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.dratetro.app.android.dratetro.base.data.Frontend;
import com.dratetro.app.android.dratetro.core.cache.DataHub;
import com.dratetro.app.android.dratetro.core.data.Tag;
import com.dratetro.app.android.dratetro.core.routing.OnRouteIsPrepared;
import com.dratetro.app.android.dratetro.core.ui.ADratetroLifecycleController;
import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.interfaces.ICps;
import com.dratetro.cps.listener.ProximityController;

import io.reactivex.Observer;

public interface IDratetroManager {
    /**
     * Broadcast.StateChanged carries these values as its old and new state extras.
     */
    enum State {
        INITIALISING,
        GETTING_DATA,
        DATA_AVAILABLE,
        MAP_AVAILABLE
    }

    /**
     * CacheMaintenance reads this value and skips its UI work while the app is in BACKGROUND.
     */
    enum AndroidState {
        INITIALIZING,
        FOREGROUND,
        BACKGROUND
    }

    boolean isBluetoothAdapterEnabled();
    boolean isBLEEnabled();

    State getCurrentState();
    /**
     * May be null; CacheMaintenance then uses -1 as the current building and parent IDs, so no
     * building it removes matches them.
     */
    @Nullable Tag getCurrentTag();
    LatLong getPosition();
    int getCurrentFloor();
    @Nullable Uri getCurrentPin();
    ICps getCps();
    ProximityController getProximityController();

    /**
     * guideObserver may be null.
     */
    void openGuide(
        final Uri uri,
        @Nullable final Observer<Frontend.Guide> guideObserver,
        final ADratetroLifecycleController.Callback downloadNotification
    );
    ADratetroLifecycleController getLifecycleController();

    @Deprecated
    DataHub getDataHub();

    void calculateRoute(String destinationTagID, OnRouteIsPrepared callbacks);
    void calculateRoute(LatLong destination, int destinationFloor, OnRouteIsPrepared callbacks);
    void calculateRoute(String startTagID, String destinationTagID, OnRouteIsPrepared callbacks, int routingFlavour);
    void calculateRoute(LatLong currentLocation, int floor, String tagId, final OnRouteIsPrepared callback, int routingFlavour);
    void calculateRoute(String tagId, OnRouteIsPrepared callback, int routingFlavour);
    double getEstimatedDistanceFromTag2Tag(String startTagID, String destinationTagID);
}
