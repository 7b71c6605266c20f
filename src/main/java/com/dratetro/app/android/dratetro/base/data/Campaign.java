package com.dratetro.app.android.dratetro.base.data;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.dratetro.app.android.dratetro.base.simplification.Instants;
import com.dratetro.base.data.Coordinate;
import com.google.common.base.Preconditions;
import com.google.common.collect.Ordering;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.io.Reader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.threeten.bp.Duration;
import org.threeten.bp.Instant;

/**
 * This class is used for parsing the campaign JSON file.
 */
@Keep
public class Campaign {
    /**
     * Handler for user enter realm triggering cool down.
     */
    private final Handler enterTriggerHandler = new Handler(Looper.getMainLooper());
    /**
     * Handler for user exit realm triggering cool down.
     */
    private final Handler exitTriggerHandler = new Handler(Looper.getMainLooper());
    @Nullable
    private final Integer id;
    @Nullable
    private Uri uri;
    @Nullable
    private Data eventData;
    @Nullable
    private Instant validFrom;
    @Nullable
    private Instant validTo;
    @Nullable
    private RealmType type;
    @Nullable
    private Realm location;
    @Nullable
    private TriggerConfiguration event;
    /**
     * Last time points of campaign being triggered.
     */
    private final List<Instant> triggeredTimes;
    /**
     * Current state of whether this campaign is triggered (enter triggered).
     */
    private boolean campaignCurrentlyTriggered = false;
    @SerializedName("panorama_uri")
    @Nullable
    private String panoramaUri;
    /**
     * Time point when user enters the realm.
     */
    @VisibleForTesting
    Instant enterTime;
    /**
     * Time point when user exits the realm.
     */
    @VisibleForTesting
    Instant exitTime;

    /**
     * Builds from the shared model. Cooldowns are not read from `from`; they come only through the
     * passed event configuration. Trigger history always starts empty here.
     */
    public Campaign(com.dratetro.base.data.Campaign from, @Nullable RealmType type, @Nullable Realm location,
                    @Nullable TriggerConfiguration event) {
        this.id = from.getId();
        // Uri.parse is only reached for a non-null string, so an event without a URI leaves uri
        // null.
        this.uri = from.getEvent().getUri() != null ? Uri.parse(from.getEvent().getUri()) : null;
        this.eventData = new Data(from.getEvent());
        // Both validity bounds go through Instants mapping; a null result means that side is
        // unbounded in isActive.
        this.validFrom = Instants.Companion.map(from.getConstraints().getDuration().getFrom());
        this.validTo = Instants.Companion.map(from.getConstraints().getDuration().getTo());
        this.type = type;
        this.location = location;
        this.event = event;
        this.panoramaUri = from.getEvent().getPanoramaUri();
        this.triggeredTimes = new ArrayList<>();
    }

    private Campaign(@Nullable Integer id, @Nullable Uri uri, @Nullable Data eventData, @Nullable Instant validFrom,
                     @Nullable Instant validTo, @Nullable RealmType type, @Nullable Realm location, @Nullable TriggerConfiguration event,
                     @Nullable String panoramaUri) {
        this.id = id;
        this.uri = uri;
        this.eventData = eventData;
        this.validFrom = validFrom;
        this.validTo = validTo;
        this.type = type;
        this.location = location;
        this.event = event;
        this.panoramaUri = panoramaUri;
        this.triggeredTimes = new ArrayList<>();
    }

    static Campaign fromJson(Reader from) {
        return getGson().fromJson(from, Campaign.class);
    }

    /**
     * Gson uses this no-args constructor, so the handlers and triggeredTimes are set up for parsed
     * instances too. Fields missing from the JSON stay null, and a missing id keeps isActive
     * false.
     */
    public Campaign() {
        this(null, null, null, null, null, null, null, null, null);
    }

    /**
     * Removes callbacks and messages from the Handler(s) when the user enters the realm.
     *
     * @param isTriggered whether the user enters the realm
     * @param instant     time point of the trigger
     */
    private void checkSchedules(Instant instant, boolean isTriggered) {
        if (isTriggered) {
            exitTriggerHandler.removeCallbacksAndMessages(null);
        }
    }

    public static Campaign fromJson(String string) {
        return getGson().fromJson(string, Campaign.class);
    }

    /**
     * Returns an fitting gson object according the the data of this class.
     *
     * @return gson object parsing this class
     */
    private static Gson getGson() {
        // A new Gson is built on every call. Instants are read as epoch seconds and Durations as
        // milliseconds, so "cooldown": 30000 becomes 30 seconds.
        GsonBuilder gsonBuilder = new Gson().newBuilder();
        gsonBuilder.registerTypeAdapter(Uri.class,
                (JsonDeserializer<Uri>) (json, typeOfT, context) -> Uri.parse(json.getAsString()));
        gsonBuilder.registerTypeAdapter(Instant.class,
                (JsonDeserializer<Instant>) (json, typeOfT, context) -> Instant.ofEpochSecond(json.getAsLong()));
        gsonBuilder.registerTypeAdapter(Duration.class,
                (JsonDeserializer<Duration>) (json, typeOfT, context) -> Duration.ofMillis(json.getAsLong()));
        // Realm is abstract, so the subtype is picked by which key is present. Keys are checked in
        // the order uuid, position, range, so an object with both uuid and range becomes a Beacon.
        gsonBuilder.registerTypeAdapter(Realm.class, new JsonDeserializer<Realm>() {
            /**
             * Gson invokes this call-back method during deserialization when it encounters a field of the
             * specified type.
             *
             * <p>In the implementation of this call-back method, you should consider invoking
             * {@link JsonDeserializationContext#deserialize(JsonElement, Type)} method to create objects
             * for any non-trivial field of the returned object. However, you should never invoke it on the
             * the same type passing {@code json} since that will cause an infinite loop (Gson will call your
             * call-back method again).
             *
             * @param json     The Json data being deserialized
             * @param typeOfT  The type of the Object to deserialize to
             * @param context
             * @return a deserialized object of the specified type typeOfT which is a subclass of {@code T}
             * @throws JsonParseException if json is not in the expected format of {@code typeofT}
             */
            @Override
            public Realm deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                    throws JsonParseException {
                // A plain Gson without this adapter, so deserializing a subtype does not call back
                // into this method.
                Gson gson = new Gson();
                // This shall simulates the jackson annotation: JsonTypeInfo.Id.NAME with JsonSubTypes
                if (json.isJsonObject()) {
                    JsonObject jsonObject = json.getAsJsonObject();
                    if (jsonObject.has("uuid")) {
                        // If the json is for Beacon, jsonObject should contain the key - uuid
                        return gson.fromJson(json, Realm.Beacon.class);
                    } else if (jsonObject.has("position")) {
                        // If the json is for GeoFence, jsonObject should contain the key - position
                        return gson.fromJson(json, Realm.GeoFence.class);
                    } else if (jsonObject.has("range")) {
                        // If the json is for Area, jsonObject should contain the key - range
                        return gson.fromJson(json, Realm.Area.class);
                    }
                }
                // A non-object, or an object with none of the three keys, gives a null location.
                return null;
            }
        });
        return gsonBuilder.create();
    }

    private Instant getLastTriggerTime() {
        // The empty check matters because Ordering.max throws on an empty list. nullsFirst ranks
        // null entries lowest, so any real Instant wins.
        return triggeredTimes.isEmpty() ? null : Ordering.natural().nullsFirst().max(triggeredTimes);
    }

    /**
     * Returns the cool down period of current trigger walking to(enter) or from(exit) the realm.
     *
     * @param isTriggered If the trigger is from exit(false) or enter(true)
     * @return cool down duration
     */
    @VisibleForTesting
    Duration getCoolDown(boolean isTriggered) {
        // A missing configuration at any level counts as zero cooldown, so hasDwelt is satisfied
        // at once.
        if (isTriggered) {
            if (this.event == null || this.event.enter == null || this.event.enter.cooldown == null) {
                return Duration.ZERO;
            }
            return this.event.enter.cooldown;
        } else {
            if (this.event == null || this.event.exit == null || this.event.exit.cooldown == null) {
                return Duration.ZERO;
            }
            return this.event.exit.cooldown;
        }
    }

    public TriggerConfiguration getEvent() {
        return event;
    }

    /**
     * Exit cooldown in milliseconds.
     */
    public long getExitCooldown() {
        return getCoolDown(false).toMillis();
    }

    @Nullable
    public Integer getID() {
        return id;
    }

    @Nullable
    public String getPanoramaUri() {
        return panoramaUri;
    }

    /**
     * Remaining exit cooldown since entering, in milliseconds, or 0 if never entered. It goes
     * negative once elapsed: a 60 s cooldown entered 90 s ago gives -30000.
     */
    public long getShortestExitTimeout() {
        if (enterTime == null) return 0;
        return getCoolDown(false).minus(Duration.between(enterTime, Instant.now())).toMillis();
    }

    /**
     * Returns if user has been in the realm long enough (dwelt in the realm), according to the cool down period
     * set.
     *
     * @param time      current time
     * @param enterRealm if the trigger is triggered for entering the realm or not
     * @return whether the user has dwelt in the realm
     */
    @VisibleForTesting
    boolean hasDwelt(Instant time, boolean enterRealm) {
        // Entering compares time since the last exit with the enter cooldown, and exiting compares
        // time since the last enter with the exit cooldown. With no earlier opposite event it is
        // true. Equal counts as dwelt: a 10 s cooldown with exit 10 s earlier gives true.
        if (enterRealm) {
            if (exitTime == null) return true;
            return getCoolDown(Boolean.TRUE).compareTo(Duration.between(exitTime, time)) <= 0;
        } else {
            if (enterTime == null) return true;
            return getCoolDown(Boolean.FALSE).compareTo(Duration.between(enterTime, time)) <= 0;
        }
    }

    /**
     * Needs a non-null id and a currentTime strictly between validFrom and validTo. An instant
     * equal to either bound is inactive, and a null bound is open.
     */
    public boolean isActive(Instant currentTime, boolean enterRealm) {
        boolean isActive = this.id != null && (this.validFrom == null || this.validFrom.isBefore(currentTime));
        isActive = isActive && (this.validTo == null || this.validTo.isAfter(currentTime));
        return isActive && hasDwelt(currentTime, enterRealm);
    }

    @VisibleForTesting
    boolean isInPast(Instant time, @NonNull List<Instant> lastTimes) {
        // lastTimes must be non-empty, or Ordering.max throws. True when the latest entry is at or
        // after time.
        Instant lastTime = Ordering.natural().nullsFirst().max(lastTimes);
        return lastTime != null && (lastTime.isAfter(time) || lastTime.equals(time));
    }

    /**
     * Triggers the task after wait time and updates the campaign status according to the enter situation.
     *
     * @param wait       The timeout period to wait for
     * @param task       The task to perform when dwelt for enough time
     * @param enterRealm If the trigger is triggered for entering the realm or not
     */
    public synchronized void schedule(long wait, Runnable task, boolean enterRealm) {
        // A repeated enter while triggered, or an exit while not triggered, is ignored, so
        // timestamps and posts change only on a state switch.
        if (enterRealm == campaignCurrentlyTriggered) {
            // If the enter status set is the same as current status, do nothing
            return;
        }
        // Records the enter or exit time first; hasDwelt and getShortestExitTimeout read these
        // values.
        updateTimes(enterRealm);
        if (enterRealm) {
            // enter realm
            exitTriggerHandler.removeCallbacksAndMessages(null);
            enterTriggerHandler.postDelayed(task, wait);
            campaignCurrentlyTriggered = Boolean.TRUE;
        } else if (campaignCurrentlyTriggered) {
            // exit realm
            enterTriggerHandler.removeCallbacksAndMessages(null);
            exitTriggerHandler.postDelayed(task, wait);
            campaignCurrentlyTriggered = Boolean.FALSE;
        }
    }

    /**
     * Only configuration fields are replaced. Handlers, trigger state, triggeredTimes, enterTime
     * and exitTime are kept. Different ids throw IllegalArgumentException, and two null ids count
     * as equal.
     */
    public Campaign update(Campaign new_data) {
        Preconditions.checkArgument(Objects.equals(this.id, new_data.id), "Campaign must have the same ID");
        this.uri = new_data.uri;
        this.eventData = new_data.eventData;
        this.validFrom = new_data.validFrom;
        this.validTo = new_data.validTo;
        this.type = new_data.type;
        this.location = new_data.location;
        this.event = new_data.event;
        this.panoramaUri = new_data.panoramaUri;
        return this;
    }

    /**
     * Uses the wall clock, not a time passed in by the caller.
     */
    public void updateTimes(boolean enterRealm) {
        if (enterRealm) {
            // User just entered the realm.
            this.enterTime = Instant.now();
        } else {
            // User just exited the realm.
            this.exitTime = Instant.now();
        }
    }

    @Keep
    public enum RealmType {
        Beacon, Geofence, Area
    }

    @SuppressWarnings("unused")
    @Keep
    public static abstract class Realm {
        @Keep
        public static final class Beacon extends Realm {
            String uuid;
            Long major;
            Long minor;
            Double range;

            public Beacon(com.dratetro.base.data.Campaign.Trigger.Realm.Beacon from) {
                uuid = from.getUuid();
                major = from.getMajor();
                minor = from.getMinor();
                range = from.getRange();
            }
        }


        @Keep
        public static final class GeoFence extends Realm {
            Integer floor;
            /**
             * The List of latitude and longitude
             */
            List<MyLatLon> position;

            /**
             * The int floor is boxed. Coordinates are copied into a new list sized to the input.
             */
            public GeoFence(int floor, @NotNull List<Coordinate> point) {
                this.floor = floor;
                this.position = new ArrayList<>(point.size());
                for (Coordinate entry : point) {
                    this.position.add(new MyLatLon(entry.getLat(), entry.getLng()));
                }
            }
        }

        @Keep
        static final class Area extends Realm {

            Integer floor;
            Double lat;
            Double lng;
            Double range;
        }
    }

    @SuppressWarnings("unused")
    @Keep
    public static class TriggerConfiguration {

        /**
         * Both CoolDown objects are always present, but their cooldown stays null until set;
         * getCoolDown treats null as zero.
         */
        public CoolDown enter = new CoolDown();
        public CoolDown exit = new CoolDown();

        /**
         * Enter and exit values from the shared model are taken as milliseconds.
         */
        public TriggerConfiguration(com.dratetro.base.data.Campaign.CoolDown from) {
            enter.cooldown = Duration.ofMillis(from.getEnter());
            exit.cooldown = Duration.ofMillis(from.getExit());
        }

        @Keep
        public static class CoolDown {
            public Duration cooldown;
        }
    }

    @Keep
    protected static class Data {
        String data;
        String fallbackData;
        String name;
        Type type;

        public Data(com.dratetro.base.data.Campaign.Event from) {
            this.name = from.getName();
            this.data = from.getData();
            this.fallbackData = from.getFallback();
            // AUDIO maps to AUDIO and URI maps to WEB; every other event type becomes NONE.
            switch (from.getType()) {
                case AUDIO:
                    this.type = Type.AUDIO;
                    break;
                case URI:
                    this.type = Type.WEB;
                    break;
                default:
                    this.type = Type.NONE;
                    break;
            }
        }

        @Keep
        protected enum Type {
            NONE, WEB, AUDIO
        }
    }

    @Keep
    protected static class MyLatLon {
        Double lat;
        Double lng;

        public MyLatLon(double lat, double lng) {
            this.lat = lat;
            this.lng = lng;
        }
    }

}
