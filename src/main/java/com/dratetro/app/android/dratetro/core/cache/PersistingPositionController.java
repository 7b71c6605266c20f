/*
 * Keeps the latest user position across app restarts by storing it in preferences. The constructor
 * restores the last stored location and registers with the positioning system if one exists. Every
 * activity resume registers again if needed, every activity pause saves the position, and position
 * updates save at most once per 30 seconds.
 */
package com.dratetro.app.android.dratetro.core.cache;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.dratetro.app.android.dratetro.base.data.Frontend;
import com.dratetro.app.android.dratetro.base.persistence.Preferences;
import com.dratetro.app.android.dratetro.core.DratetroManager;
import com.dratetro.cps.abstracts.SavingPositionController;
import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.interfaces.ICps;
import com.dratetro.cps.interfaces.IOnPositionCallback;

import org.threeten.bp.Instant;
import org.threeten.bp.temporal.ChronoUnit;

public class PersistingPositionController extends SavingPositionController implements Application.ActivityLifecycleCallbacks {

    private final Context context;

    public PersistingPositionController(Context context) {
        this.context = context;

        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(this);

        Frontend.Location latestPosition = Preferences.APP_STATE_LAST_POSITION.getLocation(context);
        if (latestPosition != null) {
            this.setLatestPosition(new LatLong(latestPosition));
        }

        // The positioning system may not exist yet at construction. onActivityResumed retries the
        // registration.
        ICps cps = DratetroManager.getInstance().getCps();
        if (cps != null) {
            cps.registerPositionController(this);
        }
    }

    private void saveLastPosition() {
        LatLong latestPosition = getLatestPosition();
        // The floor is stored together with the coordinates so that it is restored as well.
        Preferences.APP_STATE_LAST_POSITION.setValue(
                context,
                new Frontend.Location(
                        latestPosition.latitude,
                        latestPosition.longitude,
                        this.getFloor()
                )
        );
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityResumed(Activity activity) {

        ICps cps = DratetroManager.getInstance().getCps();

        // The isRegistered check avoids registering twice when activities resume repeatedly.
        if (cps != null && !cps.isRegistered(this)) {
            cps.registerPositionController(this);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        saveLastPosition();
    }

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}

    @Override
    public void onPositionChanged(LatLong newPosition, double bearing, double relativeHeight, double inaccuracy, Integer floor, IOnPositionCallback.PositionType positionType) {
        Instant lastPositionUpdate = getLastPositionUpdate();
        // For example, if the last update was at t=0 s, a call at t=20 s does not save, while a
        // call at t=31 s does. The save runs before super.onPositionChanged, so it writes whatever
        // getLatestPosition held before this call.
        if (lastPositionUpdate == null || lastPositionUpdate.plus(30, ChronoUnit.SECONDS).isBefore(Instant.now())) {
            saveLastPosition();
        }
        super.onPositionChanged(newPosition, bearing, relativeHeight, inaccuracy, floor, positionType);
    }
}
