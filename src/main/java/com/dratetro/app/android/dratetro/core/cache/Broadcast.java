/*
 * Wraps in-process broadcasts sent through LocalBroadcastManager. Each nested subclass fixes an
 * action and, where needed, extras on the Intent held by the base. The same object can then either
 * send that Intent or register a receiver with an IntentFilter built from its action and data
 * scheme. Receiver turns a Condition and a Runnable into a BroadcastReceiver, so a listener reacts
 * only when the incoming Intent passes the check. The base constructors are private, so only the
 * nested classes can extend it.
 */
package com.dratetro.app.android.dratetro.core.cache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dratetro.app.android.dratetro.core.IDratetroManager;
import com.google.common.base.Preconditions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Broadcast {

    public static final String KEY_BUILDING_ID          = "BuildingID";
    public static final String KEY_STATE_NEW            = "newState";
    public static final String KEY_MAP_FLOOR_CHANGED    = "floorChanged";

    /**
     * The action string and the extra key are the same value; the no-argument form serves for
     * registering, where no extra is needed.
     */
    public static final class FloorChanged extends Broadcast {
        public FloorChanged(int floor) {
            this();
            intent.putExtra(KEY_MAP_FLOOR_CHANGED, floor);
        }

        public FloorChanged() {
            super(KEY_MAP_FLOOR_CHANGED);
        }
    }

    public static final class StateChanged extends Broadcast {

        /**
         * Both enum values go in as Serializable extras; receivers read the new one under
         * KEY_STATE_NEW.
         */
        public StateChanged(IDratetroManager.State oldState, IDratetroManager.State newState) {
            this();
            intent.putExtra("oldState", oldState);
            intent.putExtra(KEY_STATE_NEW, newState);
        }

        public StateChanged() {
            super("com.dratetro.StateChanged");
        }
    }

    public static final class MapAvailable  extends Broadcast {
        public MapAvailable(long buildingId) {
            super("com.dratetro.Map");
            intent.putExtra(KEY_BUILDING_ID, buildingId);
        }
    }

    public static final class DBUpdateBroadcast extends Broadcast {

        public DBUpdateBroadcast() {
            super("com.dratetro.DBUpdate");
        }

        /**
         * Writes the ID into the Intent this object holds before sending, so each call overwrites
         * the ID of the previous one.
         */
        public final void send(final Context context, final Long buildingID) {
            intent.putExtra(KEY_BUILDING_ID, buildingID);
            super.send(context);
        }
    }

    public static final class DownloadBroadcast extends Broadcast {
        public static final String DEFAULT_ACTION = "com.dratetro.Download";

        public DownloadBroadcast() {
            this(DEFAULT_ACTION);
        }

        public DownloadBroadcast(final String action) {
            super(action);
        }

        public DownloadBroadcast(final Intent intent) {
            super(intent);
        }

        /**
         * With these schemes added, the filter matches only Intents that carry the action and an
         * http or https data URI.
         */
        protected @Override IntentFilter getFilter() {
            final IntentFilter intentFilter = super.getFilter();
            intentFilter.addDataScheme("http");
            intentFilter.addDataScheme("https");
            return intentFilter;
        }

    }

    /**
     * Takes both the action and the data scheme from an existing Intent.
     */
    public final static class Generic extends Broadcast {
        public Generic(final Intent intent) {
            super(intent);
        }
    }

    public static class Receiver extends BroadcastReceiver {

        public interface Condition {
            boolean isMet(final Intent intent);
        }

        private final Condition condition;
        private final Runnable command;

        /**
         * The command runs for each received Intent for which the condition returns true, and for
         * no other.
         */
        public Receiver (final Condition condition, final Runnable command) {
            this.condition = condition;
            this.command = command;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (condition.isMet(intent)) {
                command.run();
            }
        }
    }

    private final static Logger logger = LoggerFactory.getLogger(Broadcast.class);

    private final String action;
    /**
     * Package-private so that nested subclasses can add extras after the base constructor has set
     * it.
     */
    final Intent intent;

    public static void unregisterReceiver(final Context context, final BroadcastReceiver broadcastReceiver) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(broadcastReceiver);

        logger.info("Unregistering receiver '{}'", broadcastReceiver);

        LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);

    }

    /**
     * Filters on the action, and also on the Intent's scheme when it is non-empty. For example, a
     * Generic built from an Intent with a content URI registers for the content scheme too.
     */
    protected IntentFilter getFilter() {
        Preconditions.checkNotNull(intent);

        logger.trace("Constructing IntentFilter for '{}'", this);
        final IntentFilter intentFilter = new IntentFilter(action);
        final String data = intent.getScheme();
        if (!TextUtils.isEmpty(data)) {
            intentFilter.addDataScheme(data);
        }
        return intentFilter;
    }

    /**
     * Receivers registered here get only Intents sent through LocalBroadcastManager in this
     * process, whether from this object or another instance with the same action and scheme.
     */
    public final void register(final Context context, final BroadcastReceiver broadcastReceiver) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(broadcastReceiver);
        Preconditions.checkNotNull(getFilter());

        logger.info("Registering '{}' for broadcast '{}'", broadcastReceiver, this);

        LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, getFilter());
    }

    public final void send(final Context context) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(intent);

        logger.trace("Broadcasting Intent '{}'", intent);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Creates a fresh Intent with only the action set, so the filter built from it carries no
     * scheme.
     */
    private Broadcast(final String action) {
        this.action = action;
        intent = new Intent(action);
    }

    /**
     * Keeps the given Intent itself, so extras a subclass adds later go into the caller's object.
     */
    private Broadcast(final Intent intent) {
        this.action = intent.getAction();
        this.intent = intent;
    }

}
