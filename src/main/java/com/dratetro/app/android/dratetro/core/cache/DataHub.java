/*
 * DataHub is the app's access point to a cache database opened through SQLCipher. It answers
 * building, tag, floor, beacon, Wi-Fi, colour and module queries with plain SQL. It writes stored
 * tags, pins, floors, proximity data and usage or position statistics. It also turns campaign
 * triggers into proximity events and serves weather to the CPS layer asynchronously. One instance
 * comes from getDataHub, and the static cacheHelper is created lazily by getCacheDatabase; methods
 * that read cacheHelper directly rely on an earlier getCacheDatabase call. Building-image
 * downloads are tracked in memory from addBuildingImageDownload until finishBuildingImageDownload,
 * and the constructor schedules a cache cleanup ten minutes later.
 */
package com.dratetro.app.android.dratetro.core.cache;

import android.annotation.SuppressLint;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Pair;
import android.view.accessibility.AccessibilityManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.dratetro.app.android.dratetro.base.data.Backend;
import com.dratetro.app.android.dratetro.base.data.Campaign;
import com.dratetro.app.android.dratetro.base.persistence.Preferences;
import com.dratetro.app.android.dratetro.base.persistence.database.BaseCacheDatabaseHelper;
import com.dratetro.app.android.dratetro.base.persistence.database.Tables;
import com.dratetro.app.android.dratetro.core.CampaignProvider;
import com.dratetro.app.android.dratetro.core.DratetroManager;
import com.dratetro.app.android.dratetro.core.R;
import com.dratetro.app.android.dratetro.core.StatisticsEngine;
import com.dratetro.app.android.dratetro.core.Utils;
import com.dratetro.app.android.dratetro.core.WeatherProvider;
import com.dratetro.app.android.dratetro.core.data.Tag;
import com.dratetro.app.android.dratetro.core.error.AmbiguousLocationException;
import com.dratetro.app.android.dratetro.core.helper.ByteArrayDate;
import kotlin.Triple;
import com.dratetro.app.android.dratetro.core.persistence.database.CacheDatabaseHelper;
import com.dratetro.app.android.dratetro.core.persistence.database.CacheDatabaseTransferrer;
import com.dratetro.app.android.dratetro.core.persistence.database.DatabaseConstants;
import com.dratetro.app.android.dratetro.core.utils.SimpleObserver;
import com.dratetro.base.data.Coordinate;
import com.dratetro.cps.abstracts.DefaultProximityEvent;
import com.dratetro.cps.helper.LatLong;
import com.dratetro.cps.interfaces.ICps;
import com.dratetro.cps.interfaces.ICpsConnector;
import com.dratetro.cps.interfaces.IWeather;
import com.dratetro.cps.interfaces.IWeatherProvider;
import com.dratetro.cps.interfaces.IWeatherProviderCallback;
import com.dratetro.cps.interfaces.ProximityEventData;
import com.dratetro.cps.proximity.AudioProximityEventData;
import com.dratetro.cps.proximity.BeaconProximityEvent;
import com.dratetro.cps.proximity.GeofenceProximityEvent;
import com.dratetro.cps.proximity.TimeProximityConstraint;
import com.dratetro.cps.proximity.UriProximityEventData;
import com.dratetro.cps.proximity.WeatherProximityConstraint;
import com.dratetro.cps.weather.WeatherData;
import com.google.common.base.Preconditions;

import io.reactivex.Observable;

import java.time.Instant;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseCorruptException;
import net.sqlcipher.database.SQLiteException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.threeten.bp.Clock;

import timber.log.Timber;

/**
 * As an IWeatherProvider, DataHub reports itself as asynchronous, so the CPS layer gets weather
 * through getWeatherDataAsync rather than the synchronous getter.
 */
public class DataHub implements IWeatherProvider {
    /**
     * These values are the keys of the per-building directory map returned by
     * CacheUtils.getCacheDirectories; isBuildingMapDownloaded looks up MAPS in that map.
     */
    public enum DirectoryName {
        MAPS,
        CUSTOMS,
        DESTINATIONS,
        DDL,
        AUDIO,
    }

    /**
     * Types of Maps {@link DataHub#getMapImageType(Long)}.
     */
    public enum MapImageType {
        /**
         * getMapImageType returns ROOM when the stored option is "room" or when none is stored,
         * and CATEGORY for any other stored value.
         */
        CATEGORY,
        ROOM
    }

    /**
     * For each finished load, FirstLevelLoaderCallback calls exactly one of these methods. It
     * calls onCacheResult(null) when a loader is reset, so implementations must accept a null
     * result.
     */
    public interface DataHubCallback<T> {
        void onCacheResult(T cacheResult);

        void onCacheException(Exception exception);
    }

    /**
     * Ordinals of these constants serve as loader indexes; getStoredTags, for example, passes
     * STOREDTAGSLOADER.ordinal().
     */
    public enum Loaders {
        TAGLOADER,
        SEARCHLOADER,
        LOCATION_SEARCHLOADER,
        ROUTING_FLAVORS_LOADER,
        ROUTELOADER,
        DESTINATIONLOADER,
        CATEGORYLOADER,
        BUILDINGSLOADER,
        BUILDINGIMAGELOADER,
        ROOMSLOADER,
        POISLOADER,
        STOREDTAGSLOADER;

        /**
         * values()[index] maps an ordinal back to its constant; with twelve constants, any index
         * outside 0..11 throws ArrayIndexOutOfBoundsException.
         */
        protected static Loaders get(int index) {
            return values()[index];
        }
    }

    protected enum ExpectedData {
        COMPLETE_BUILDING,
        tba;
        /**
         * Maps an ordinal back to its constant; only 0 and 1 are valid, and any other index throws
         * ArrayIndexOutOfBoundsException.
         */
        public static ExpectedData get(int index) { return values()[index]; }
    }

    private static final Logger logger = LoggerFactory.getLogger(DataHub.class);

    /**
     * Holds the single instance handed out by getDataHub.
     */
    private static DataHub instance = null;
    /**
     * Static, so one helper is shared by every DataHub call in the process. getCacheDatabase
     * creates it and resetCacheDatabase replaces it. getBuildingModules, getFloors,
     * getHighestFloor, getLowestFloor and updateBuildingAccessTime read it directly, so
     * getCacheDatabase must have run before them.
     */
    private static CacheDatabaseHelper cacheHelper;
    /**
     * Twelve Loaders constants plus one gives 13.
     */
    private final int loaderCount = Loaders.values().length + 1;

    /**
     * Keyed by callback ID or loader ID. FirstLevelLoaderCallback tries the bundle's "callbackID"
     * first and the loader ID second; unregisterCallback removes entries.
     */
    private final HashMap<Integer, DataHubCallback<Cursor>> callbacks;
    /**
     * getDratetroLoaderCallback removes an entry as it returns it, so each stored loader is handed
     * out at most once.
     */
    private final HashMap<Integer, DratetroLoader> dratetroLoaders;

    private final Context appContext;
    private final BitmapLRUCache bitmapCache;
    /**
     * Advanced only by generateHashKey; the key derived from it wraps, but the counter itself
     * keeps growing.
     */
    private static int callbackCounter = 0;
    /**
     * Maps a building ID to the System.currentTimeMillis() value at which its image download
     * started. A key is present only between addBuildingImageDownload and
     * finishBuildingImageDownload.
     */
    private static final ConcurrentHashMap<Long, Long> buildingImageDownloads = new ConcurrentHashMap<>();
    private CacheDatabaseTransferrer transferrer;
    /**
     * Set while updateViewsOnCacheDatabase is copying views, so a nested call returns without
     * starting a second transfer.
     */
    private boolean updatingViews = false;
    private static final Map<Integer, Campaign> campaigns = new HashMap<>();


    /**
     * logApiCall accepts only these method names and throws IllegalArgumentException for any
     * other.
     */
    ArrayList<String> supportedApiMethods = new ArrayList<String>() {{
        add("Search");
        add("LoadPOIDetails");
    }};

    /**
     * Built in the constructor with a null init listener, so nothing is told when the engine
     * finishes initialising.
     */
    private final TextToSpeech textToSpeech;

    /**
     * Routes a finished DratetroLoader result to the DataHubCallback registered in callbacks. The
     * dataHub field is not set by the constructor, so it has to be assigned before any load
     * finishes.
     */
    private final class FirstLevelLoaderCallback extends LoaderCallback {
        DataHub dataHub;
        @Override
        public void onLoadFinished(DratetroLoader loader, LoaderResult result) {
            Bundle bundle = loader.getBundle();
            int callbackID;
            DataHubCallback callback;
            // Results are routed only when the loader's bundle carries a "callbackID" entry; the
            // ID in the bundle takes precedence over the loader's own ID.
            if (bundle != null && bundle.containsKey("callbackID")) {
                callbackID = bundle.getInt("callbackID");
                callback = dataHub.callbacks.get(callbackID);
                if (callback != null) {
                    // A result carries either an exception or data, and the callback receives only
                    // one of the two.
                    if (result.getException() != null) {
                        callback.onCacheException(result.getException());
                    } else {
                        callback.onCacheResult(result.getData());
                    }
                }else {
                    // Fallback lookup by loader ID. On this path only the data is delivered and
                    // any exception in the result is not forwarded. A missing callback raises
                    // NullPointerException, which the catch swallows.
                    try{
                        callback = dataHub.callbacks.get(loader.getId());
                        callback.onCacheResult(result.getData());
                    }catch(NullPointerException | IllegalStateException e){
                        // Since the loader is only called once the fragment inflated the list,
                        // maybe another fragment / activity is now in FrontStack, which cannot handle
                        // the loadCallback any more, so do nothing.
                        logger.warn("Callback is already gone, maybe the app was in background?");
                    }
                }
            } else{
                // Without a bundle or a "callbackID" key, the result is dropped and only logged.
                logger.error("No callback found!");
            }
        }
        @Override
        public void onLoaderReset(Loader<LoaderResult> loader) {
            logger.trace("Resetting Loader");
            // On reset, the callback is found by loader ID only, not by the bundle's callbackID.
            // It gets null so it can let go of a previous cursor.
            DataHubCallback callback = dataHub.callbacks.get(loader.getId());
            if(callback != null) {
                callback.onCacheResult(null);
            }
        }

        /**
         * Passes null for both arguments of the LoaderCallback constructor.
         */
        protected FirstLevelLoaderCallback() {
            super( null, null);
        }
    }

    /**
     * The constructor runs only through getDataHub, so ctx is the context from the first call.
     */
    private DataHub(final Context ctx) {
        appContext = ctx;
        callbacks = new HashMap<>();
        dratetroLoaders = new HashMap<>();
        bitmapCache = new BitmapLRUCache();
        // 10 * 60 * 1000 = 600,000 ms, so the cleanup is enqueued ten minutes after construction.
        // The Handler inside binds to the calling thread's Looper, so construction must happen on
        // a thread that has one.
        postCleanupDelayed(10 * 60 * 1000L);
        textToSpeech = new TextToSpeech(ctx, null);
    }

    /**
     * Records the start time; a second call for the same building overwrites the earlier start and
     * resets the measured duration.
     */
    public final synchronized void addBuildingImageDownload(long bid) {
        logger.trace("starting building image {}", bid);
        buildingImageDownloads.put(bid, System.currentTimeMillis());
    }

    /**
     * Inserts a building_has_map row with a null map_floor, so the floor and its name are known
     * before any map bytes are stored.
     */
    public final void addFloor(long bid, int floor, String floorName) {
        logger.trace("Adding floor '{}' to building '{}'", floor, bid);
        ContentValues contentValues = new ContentValues();
        contentValues.put("building_id", bid);
        contentValues.put("floor", floor);
        contentValues.put("map_floor", (byte[])null);
        contentValues.put("floor_name", floorName);
        // getCacheDatabase() creates cacheHelper when it is still null, so by the next line the
        // direct cacheHelper reference points to that same helper.
        getCacheDatabase().getWritableDatabase().insertWithOnConflict("building_has_map", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
        cacheHelper.getWritableDatabase().insertWithOnConflict("building_has_map", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns null when the table does not exist or has no row for the building.
     */
    private String lookupBuildingName(String tableName, String buildingIdColumnName, String buildingNameColumnName, Long buildingID) {
        SQLiteDatabase database = getCacheDatabase().getReadableDatabase();
        String result = null;

        Cursor cursor;
        if (CacheUtils.doesTableExists(database, tableName)) {
            // SQLite treats @gid as a named parameter, and the single selectionArgs entry binds it
            // to the building ID. The query is distinct and limited to "1", so only the first
            // matching name is read.
            cursor = database.query(true, tableName, new String[]{buildingNameColumnName}, buildingIdColumnName + " = @gid", new String[]{buildingID.toString()}, null, null, null, "1");
            if (cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex(buildingNameColumnName));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Returns the option_value of one building feature, taking the first row when several exist.
     * It returns null when no row exists or the query throws SQLiteException, and the colour
     * getters then fall back to app resources.
     */
    @Nullable
    private String getBuildingFeature(@NonNull Long buildingID, @NonNull DatabaseConstants.BuildingFeatureName featureName) {
        SQLiteDatabase db = getCacheDatabase().getReadableDatabase();
        String color;
        try {
            Cursor cursor = db.query(true, "building_has_features", new String[]{"option_value"}, "building_id = ? AND option_name = ?", new String[]{buildingID.toString(), featureName.toString()}, null, null, null, null);
            color = null;
            if (cursor.moveToFirst()) {
                color = cursor.getString(cursor.getColumnIndex("option_value"));
            }
            cursor.close();
        } catch (SQLiteException e) {
            logger.info("No customisation color defined in database", e);
            color = null;
        }
        return color;
    }

    /**
     * Returns null when the tag has no node row or the query throws SQLiteException.
     * AmbiguousLocationException is not caught and reaches the caller.
     */
    @Nullable
    private LatLong getTagLocation(Tag tag, SQLiteDatabase db) {
        Preconditions.checkNotNull(tag);
        logger.trace("Looking up the location of tag '{}'", tag);
        LatLong latLong = null;

        try {
            // The join matches on node_id and building_id together, so a tag is paired only with a
            // node from its own building.
            Cursor cursor = db.rawQuery("SELECT lon,lat FROM tag INNER JOIN " +
                    "nodes ON (tag.node_id = nodes.node_id AND " +
                    "tag.building_id = nodes.building_id) " +
                    "WHERE tag.id = ? " + "LIMIT 1", new String[]{tag.getTagID()});
            if (cursor.getCount() > 1) {
                // Clean up before throwing the exception.
                cursor.close();
                throw new AmbiguousLocationException("More than one Node for tag " + tag.getTagID());
            }
            if (cursor.moveToFirst()) {
                double lat = cursor.getDouble(cursor.getColumnIndex("lat"));
                double lon = cursor.getDouble(cursor.getColumnIndex("lon"));
                latLong = new LatLong(lat, lon);
            }
            cursor.close();
        } catch (SQLiteException e) {
            // Ignored
            logger.info("SQLIteException while looking up the location of a tag", e);
        }
        return latLong;
    }

    /**
     * The table argument is used only for the existence check. The SQL must contain exactly one
     * parameter, which is bound to bid, and the result comes from column attr of the first row.
     */
    private String queryBuildingValue(Long bid, String table, String sql, String attr) {
        String result = null;

        SQLiteDatabase database = getCacheDatabase().getReadableDatabase();
        Cursor cursor;

        if (CacheUtils.doesTableExists(database, table)) {
            cursor = database.rawQuery(sql, new String[]{String.valueOf(bid)});
            if (cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex(attr));
            }
            cursor.close();
        }
        return result;
    }



    /**
     * loadAndApplyProximityJson passes this method as a supplier, so the readable database is
     * opened only when the campaign provider asks for it.
     */
    private SQLiteDatabase getReadableCacheDatabase() {
        return getCacheDatabase().getReadableDatabase();
    }



    public static int generateHashKey() {
        // (1 << 29) - 1 is 536,870,911. Because of the pre-increment, the first call returns 1,
        // and a counter value of 536,870,911 yields 0, so keys cycle through 0..536,870,910.
        int callbackID = ++callbackCounter % ((1 << 29) - 1);
        logger.trace("Generating a Loader with callbackID = {}", callbackID);
        return callbackID;
    }

    /**
     * The context from the first call is kept for the lifetime of the instance; ctx is ignored on
     * later calls.
     */
    public static DataHub getDataHub(Context ctx) {
        if(instance == null) {
            instance = new DataHub(ctx);
        }
        return instance;
    }

    /**
     * Declared to throw Exception so it can be used as an RxJava filter predicate. Campaigns
     * marked accessible-only pass when the accessibility-notification preference is on or a system
     * accessibility service is enabled; all other campaigns pass.
     */
    private boolean isCampaignAccessible(com.dratetro.base.data.Campaign campaign) throws Exception {
        if(campaign.getConstraints().getAccessibleOnly())
            return Preferences.ACCESSIBILITY_NOTIFICATIONS.getBoolean(appContext)
                    || ((AccessibilityManager)appContext.getSystemService(Context.ACCESSIBILITY_SERVICE)).isEnabled();
        return true;
    }

    /**
     * Hands the "CLEANUP_DBCACHE" action to CacheMaintenance as queued work. postCleanupDelayed
     * schedules this from the constructor.
     */
    private void scheduleDbCacheCleanup() {
        Intent i = new Intent("CLEANUP_DBCACHE", null, appContext, CacheMaintenance.class);
        CacheMaintenance.enqueueWork(appContext, i);
    }

    /**
     * logs the metrics of the respective API-Call
     * @param amName the API-Method-Name ("Search", "LoadPOIDetails")
     * @param messages a List of Parameters, which need to be logged (all with paramName and paramValue)
     * @throws JSONException failing to add the params
     */
    private void logApiCall(String amName, LinkedList<Pair<String, ?>> messages) throws JSONException, IllegalArgumentException {
        // Both checks run before any JSON is built or anything is written. String.join needs API
        // 26, so older devices get a message without the method list.
        if (!supportedApiMethods.contains(amName)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                throw new IllegalArgumentException("So far, only the API Methods " + String.join(";", supportedApiMethods) + " are supported. Please check implementation");
            }else {
                throw new IllegalArgumentException("This API Method is currently not supported. Please check implementation");
            }
        }
        // An empty parameter list is rejected even for a supported method.
        if (messages.size() == 0) {
            throw new IllegalArgumentException("Failed to add Inapp-Statistic Fragment, because the Params are wrong!");
        }
        JSONObject overallObj = new JSONObject();
        // The record holds the current tag's building ID, the method name, a timestamp and a
        // params array of {param_name, param_value} objects.
        overallObj.put("building_id", DratetroManager.getInstance().getCurrentTag().getBuildingID());
        overallObj.put("api_method", amName);
        // The timestamp is in seconds either way. On older devices, dividing milliseconds by 1000L
        // truncates, so 12,345 ms becomes 12.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            overallObj.put("timestamp", Instant.now().getEpochSecond());
        }else {
            overallObj.put("timestamp", System.currentTimeMillis() / 1000L);
        }

        JSONArray params = new JSONArray();
        for (Pair<String, ?> joinedParam: messages) {
            JSONObject param = new JSONObject();
            param.put("param_name", joinedParam.first);
            param.put("param_value", joinedParam.second);
            params.put(param);
        }
        overallObj.put("params", params);
        // The threeten Instant in UTC gives interaction_time an ISO-8601 string and gives the
        // in-memory JSON its later timestamp.
        org.threeten.bp.Instant now = org.threeten.bp.Instant.now(Clock.systemUTC());
        ContentValues cv = new ContentValues(2);
        cv.put("parameter", overallObj.toString());
        cv.put("interaction_time", now.toString());
        // overallObj was already serialised into cv on an earlier line, so this put changes only
        // the in-memory object. The stored parameter keeps the earlier timestamp.
        overallObj.put("timestamp", now.getEpochSecond());
        // The insert happens only when usage statistics are enabled; validation and JSON building
        // run either way, so their exceptions still reach callers. The table is created before
        // each insert.
        if (Preferences.STATISTICS_USAGE.getBoolean(appContext)) {
            Tables.Statistics.AppUsage.INSTANCE.create(getCacheDatabase().getWritableDatabase());
            getCacheDatabase().getWritableDatabase().insertWithOnConflict(Tables.Statistics.AppUsage.INSTANCE.getTableName(), null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        }

    }

    /**
     * The Handler binds to the current thread's Looper and runs scheduleDbCacheCleanup once,
     * timing milliseconds later.
     */
    private void postCleanupDelayed(final long timing) {
        Handler h = new Handler();
        h.postDelayed(this::scheduleDbCacheCleanup, timing);
    }

    public final synchronized void finishBuildingImageDownload(long bid) {
        // remove returns null when no download was recorded for bid, and then nothing is logged.
        // If the start was at 1,000 ms and now is 1,250 ms, the logged duration is 250 ms.
        Long start = buildingImageDownloads.remove(bid);
        if (start != null) {
            logger.trace("Duration for download of building image {}: {}ms", bid, System.currentTimeMillis() - start);
        }
    }

    public ICpsConnector.BeaconDataWrapper[] getBeaconData(Long bid) {
        Cursor cursor;
        SQLiteDatabase db = getCacheDatabase().getReadableDatabase();
        String[] COLUMNS  = new String[]{"bssid", "lat", "lon", "major", "minor", "floor", "geofence_distance", "height",  "fcc", "devicetype"};
        // bid is concatenated into the clause. A null bid gives "building_id = null", which
        // matches no row in SQL and yields an empty array.
        String where = "building_id = " + bid + " AND type = 'BLE'";

        cursor = db.query("building_has_ap", COLUMNS, where, null, null, null, null);

        // The array is sized to the row count, and cursor.getPosition() indexes it, so rows fill
        // slots 0..n-1 in cursor order.
        ICpsConnector.BeaconDataWrapper[] result = new ICpsConnector.BeaconDataWrapper[cursor.getCount()];

        while (cursor.moveToNext()) {
            result[cursor.getPosition()] = new ICpsConnector.BeaconDataWrapper (cursor.getString(cursor.getColumnIndex("bssid")),
                    cursor.getInt(cursor.getColumnIndex("major")),
                    cursor.getInt(cursor.getColumnIndex("minor")),
                    new LatLong(cursor.getDouble(cursor.getColumnIndex("lat")), cursor.getDouble(cursor.getColumnIndex("lon"))),
                    cursor.getInt(cursor.getColumnIndex("floor")),
                    cursor.getDouble(cursor.getColumnIndex("geofence_distance")),
                    cursor.getDouble(cursor.getColumnIndex("height")),
                    cursor.getDouble(cursor.getColumnIndex("fcc")),
                    cursor.getString(cursor.getColumnIndex("devicetype")));
        }
        cursor.close();
        return result;
    }

    public String getBuildingAddress(Long buildingID) {
        String address = null;
        SQLiteDatabase db = getCacheDatabase().getReadableDatabase();
        // Builds a two-line address: street and number, then postal code and city. In SQL, ||
        // returns NULL when any part is NULL, so one missing field makes the whole address null.
        final String sqlQuery = "SELECT (thoroughfare || ' ' || thoroughfare_no || '\n' || postalcode || ' ' || city ) AS  address FROM address JOIN building ON (address.id = building.address_id) WHERE building.id = " + buildingID;
        try {
            Cursor cursor = db.rawQuery(sqlQuery, null);
            if (cursor.moveToFirst()) {
                address = cursor.getString(cursor.getColumnIndex("address"));
            }
            cursor.close();
        } catch (SQLiteException e) {
            // Ignored
            logger.info("SQLIteException while looking up the building address", e);
        }
        return address;
    }

    public Integer getBuildingCount(@NonNull Long buildingID) {
        int count = 0;
        Cursor cursor;
        SQLiteDatabase db = getCacheDatabase().getReadableDatabase();
        // COUNT(*) always returns exactly one row, so the count branch is the normal path; null
        // comes back only when no row is produced.
        cursor = db.rawQuery("SELECT COUNT(*) FROM building_has_region WHERE building_id = ?",new String[] { buildingID.toString()});

        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
            cursor.close();
            return count;
        }
        else
        {
            return null;
        }
    }

    public String getBuildingDistance(Long buildingID) {

        String distanceString = null;
        SQLiteDatabase db = getCacheDatabase().getReadableDatabase();
        LatLong latestPosition = DratetroManager.getInstance().getPosition();
        // When no position is known, the distance is measured from latitude 0, longitude 0.
        if(latestPosition == null){
            latestPosition = new LatLong(0,0);
        }

        // Build sql string.
        String sqlQuery = "SELECT distance(lat, lon, " + latestPosition.latitude + ", " + latestPosition.longitude + ") as distance";
        // distance() is not an SQLite built-in, so the cache database connection must supply it.
        // Coordinates and the building ID are concatenated into the SQL as text, and
        // Utils.getDistanceString formats the numeric result.
        sqlQuery = sqlQuery + " FROM address JOIN building ON (address.id = building.address_id) WHERE building.id = " + buildingID;

        try {
            Cursor cursor = db.rawQuery(sqlQuery, null);
            if (cursor.moveToFirst()) {
                distanceString = Utils.getDistanceString(cursor.getDouble(cursor.getColumnIndex("distance")));
            }
            cursor.close();
        } catch (SQLiteException e) {
            // Ignored
            logger.info("SQLIteException while looking up the building address", e);
        }
        return distanceString;
    }

    public String getBuildingDistance(Long buildingID, LatLong latestPosition) {
        String distanceString = null;
        SQLiteDatabase db = getCacheDatabase().getReadableDatabase();

        if (CacheUtils.doesTableExists(db, "guide_list")) {
            // @lat, @lon and @gid are bound positionally from selectionArgs, in that order.
            // guide_list._id is matched against the building ID.
            Cursor cursor = db.rawQuery("SELECT distance(lat, lon, @lat, @lon) as distance FROM guide_list JOIN address ON (guide_list.address_id = address.id) WHERE guide_list._id = @gid;",
                    new String[]{String.valueOf(latestPosition.latitude), String.valueOf(latestPosition.longitude), String.valueOf(buildingID)});
            if (cursor.moveToFirst()) {
                distanceString = Utils.getDistanceString(cursor.getDouble(cursor.getColumnIndex("distance")));
            }
            cursor.close();
        }

        // Falls back to the address-based lookup when guide_list is missing or has no row. That
        // lookup measures from DratetroManager's current position, not from latestPosition.
        if (distanceString == null) {
            distanceString = getBuildingDistance(buildingID);
        }
        return distanceString;
    }

    /**
     * Returns -1 when the tag has no row or the query throws SQLiteException or
     * IllegalArgumentException. A null database falls back to the readable cache handle, and the
     * finally block closes the cursor on every path.
     */
    public final long getBuildingID(@NonNull Tag tagID, @Nullable SQLiteDatabase database) {
        if (database == null) {
            database = getCacheDatabase().getReadableDatabase();
        }


        long bID;
        Cursor cursor = null;
        bID = -1;
        try {
            cursor = database.query("tag", new String[]{"building_id"}, "id = ?", new String[]{tagID.getTagID()}, null, null, null);
            if (cursor.moveToFirst()) {
                bID = cursor.getLong(cursor.getColumnIndex("building_id"));
            }
            logger.trace("BuildingID of {} is {}", tagID, bID);
        } catch (SQLiteException | IllegalArgumentException e) {
            // ignore
            logger.warn("Failed to get building ID", e);
        }finally {
            if (cursor != null){
                cursor.close();
            }
        }
        return bID;

    }

    /**
     * Same lookup as getBuildingID, but through the writable handle and catching only
     * SQLiteException; it returns -1 when the tag has no row.
     */
    public final long getBuildingIDFromSecondLevel(Tag tagID) {
        long bID;
        bID = -1;
        try {
            Cursor cursor = getCacheDatabase().getWritableDatabase().query("tag", new String[]{"building_id"}, "id = ?", new String[]{tagID.getTagID()}, null, null, null);
            if (cursor.moveToFirst()) {
                bID = cursor.getLong(cursor.getColumnIndex("building_id"));
            }
            cursor.close();
            logger.trace("BuildingID of {} is {}", tagID, bID);
        } catch (SQLiteException e) {
            logger.warn("Failed to get building ID");
        }
        return bID;

    }

    public ByteArrayDate getBuildingImage(long buildingID, int size) {
        logger.trace("Getting building image synchronously");
        // Looks up the bitmap cache by the logo file path derived from building ID and size, so no
        // database access happens here.
        return bitmapCache.get(CacheUtils.getLogoFilePath(buildingID, size, appContext));
    }

    /**
     * Always throws RuntimeException; the ordinal() call before the throw has no effect on the
     * result.
     */
    @Deprecated
    public final void getBuildingImageWithSize(LoaderManager manager, DataHubCallback<Cursor> callback,
                                               long buildingID, int size, int callbackID) {
        logger.info("Getting building image of building {}", buildingID);
        Loaders.BUILDINGIMAGELOADER.ordinal();
        throw new RuntimeException("This is obsolete and should not be used!");

    }

    /**
     * Returns one Triple of (name, params, menu_icon) per row, in sortkey order, or an empty list
     * on SQLiteException. It reads cacheHelper directly, so getCacheDatabase must have run first.
     */
    public ArrayList<Triple<String, String, String>> getBuildingModules(Long buildingID) {
        ArrayList<Triple<String, String, String>> moduleInfo = new ArrayList<>();
        SQLiteDatabase db = cacheHelper.getReadableDatabase();

        Cursor cursor;
        String sqlQuery = "SELECT name, params, menu_icon FROM building_has_modules WHERE building_id = " + buildingID + " ORDER BY sortkey";
        try {
            cursor = db.rawQuery(sqlQuery, null);
            while (cursor.moveToNext()) {
                String module = cursor.getString(cursor.getColumnIndex("name"));
                String params = cursor.getString(cursor.getColumnIndex("params"));
                String moduleIcon = cursor.getString(cursor.getColumnIndex("menu_icon"));
                moduleInfo.add(new Triple<>(module, params, moduleIcon));
            }
            cursor.close();
        } catch (SQLiteException e) {
            // Ignored
            logger.info("SQLIteException while looking up modules of building " + buildingID, e);
        }

        return moduleInfo;
    }

    /**
     * tagdetails is tried first; guide_list is used only when that gives no name.
     */
    public String getBuildingName(Long buildingID) {
        String lookupResult = lookupBuildingName("tagdetails", "building_id", "building_name", buildingID);

        if (lookupResult == null) {
            lookupResult = lookupBuildingName("guide_list", "_id", "name", buildingID);
        }

        return lookupResult;
    }

    /**
     * A parent is returned only when exactly one row exists; zero rows or several rows give -1.
     * Any exception, including one from an unopened database, also gives -1.
     */
    public long getBuildingParentID(long buildingID) {
        long result = -1;
        try {
            SQLiteDatabase db = getCacheDatabase().getReadableDatabase();
            Cursor cursor = db.query("building_has_parentbuilding", new String[]{"parentbuilding_id"}, "building_id = ?", new String[]{"" + buildingID}, null, null, null);
            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
                result = cursor.getLong(cursor.getColumnIndex("parentbuilding_id"));
            }
            cursor.close();
        } catch (Exception e) {
            logger.warn("DB hast not been initialized, yet");
        }
        return result;
    }

    public HashSet<ICps.Plugins> getCPSPluginsFromBuilding(long buildingId) {
        Cursor cursor;
        SQLiteDatabase db = getCacheDatabase().getReadableDatabase();
        HashSet<ICps.Plugins> plugins = new HashSet<>();
        //  step detection is on unless the building disables it
        plugins.add(ICps.Plugins.STEP_DETECTION);

        // buildingId is concatenated into the clause. Each row is an option_name/option_value pair
        // read as an int, and only the values 1 (enable) and 0 (stepDetection off) have an effect.
        cursor = db.query("building_has_features", new String[]{"option_name", "option_value"}, "building_id = " + buildingId, null, null, null, null);

        if (!cursor.moveToFirst()) {
            // no features stored for this building, so there are no further plugins to load
            cursor.close();
            return plugins;
        }
        // Example: rows ble=1, wifi=1, stepDetection=0 give BLUETOOTH_LE_SCANNER, WIFI_POSITION
        // and WIFI_MEASURER, without STEP_DETECTION. Because the set is a HashSet, duplicate rows
        // add nothing.
        do {
            // iterate over plugin features
            String optionName = cursor.getString(cursor.getColumnIndex("option_name"));
            int optionValue = cursor.getInt(cursor.getColumnIndex("option_value"));
            // add the plugins you want
            if (optionValue == 1 && optionName.equals("ble")) {
                plugins.add(ICps.Plugins.BLUETOOTH_LE_SCANNER);
            } else if (optionValue == 1 && optionName.equals("gnss")) {
                plugins.add(ICps.Plugins.NETWORK_POSITION);
            } else if (optionValue == 1 && optionName.equals("ultrasonic")) {
                plugins.add(ICps.Plugins.ULTRASONIC);
            } else if (optionValue == 1 && optionName.equals("wifi")) {
                plugins.add(ICps.Plugins.WIFI_POSITION);
                plugins.add(ICps.Plugins.WIFI_MEASURER);
            } else if (optionValue == 1 && optionName.equals("rtt")) {
                plugins.add(ICps.Plugins.WIFI_RTT);
            } else if (optionValue == 0 && optionName.equals("stepDetection")) {
                plugins.remove(ICps.Plugins.STEP_DETECTION);
            }
        } while (cursor.moveToNext());

        cursor.close();
        return plugins;
    }

    /**
     * The integrity check runs only when the helper is first created in the process or after
     * resetCacheDatabase.
     */
    public final CacheDatabaseHelper getCacheDatabase() {
        if (cacheHelper == null) {
            cacheHelper = new CacheDatabaseHelper(appContext);

            // check the database for corruption
            try {
                // This call opens the database. A corrupt file or a NullPointerException deletes
                // the file and recreates the helper. An IllegalStateException recreates the helper
                // but keeps the file.
                cacheHelper.getReadableDatabase().isDatabaseIntegrityOk();
            } catch (SQLiteDatabaseCorruptException | NullPointerException e) {
                BaseCacheDatabaseHelper.Companion.deleteCacheDatabase(appContext);
                cacheHelper = new CacheDatabaseHelper(appContext);
            } catch (IllegalStateException e) {
                cacheHelper = new CacheDatabaseHelper(appContext);
            }
        }

        return cacheHelper;
    }

    /**
     * Removes and returns the loader stored under callbackID, or null if none is stored; a second
     * call with the same ID returns null.
     */
    protected DratetroLoader getDratetroLoaderCallback(int callbackID) {
        logger.info("Removed DratetroLoaderCallback with ID {}", callbackID);
        return dratetroLoaders.remove(callbackID);
    }

    public final String getDescription(Tag tagID) {
        String description = null;
        try {
            // tag_has_attributes is a key-value table; the "description" row of the tag is read,
            // limited to one. The result is null when absent or on SQLiteException.
            Cursor cursor = getCacheDatabase().getReadableDatabase().query("tag_has_attributes", new String[]{"attribute_value"}, "tag_id = ? AND attribute_name = ?", new String[]{tagID.getTagID(), "description"}, null, null, null, "1");
            if (cursor.moveToFirst()) {
                description = cursor.getString(cursor.getColumnIndex("attribute_value"));
            }
            cursor.close();

            logger.trace("Display name of {} is {}", tagID, description);
        } catch (SQLiteException e) {
            // Ignored
            logger.info("Exception while looking up displayname of tag", e);
        }
        return description;
    }


    public final String getDisplayName(Tag tagID) {
        String displayName = null;
        try {
            // Same key-value lookup with the attribute name "displayname".
            Cursor cursor = getCacheDatabase().getReadableDatabase().query("tag_has_attributes", new String[]{"attribute_value"}, "tag_id = ? AND attribute_name = ?", new String[]{tagID.getTagID(), "displayname"}, null, null, null, "1");
            if (cursor.moveToFirst()) {
                displayName = cursor.getString(cursor.getColumnIndex("attribute_value"));
            }
            cursor.close();

            logger.trace("Display name of {} is {}", tagID, displayName);
        } catch (SQLiteException e) {
            // Ignored
            logger.info("Exception while looking up displayname of tag", e);
        }
        return displayName;
    }

    public final int getFloor(Tag tagID) {
        // Floor 0 is both the default and a real floor, so callers cannot tell "no floor stored"
        // from ground floor.
        int floor = 0;
        try {
            Cursor cursor = getCacheDatabase().getReadableDatabase().query("tag_has_attributes", new String[]{"attribute_value"}, "tag_id = ? AND attribute_name = ?", new String[]{tagID.getTagID(), "floor"}, null, null, null, "1");
            if (cursor.moveToFirst()) {
                floor = cursor.getInt(cursor.getColumnIndex("attribute_value"));
            }
            cursor.close();
            logger.trace("Floor of {} is {}", tagID, floor);
        } catch (SQLiteException e) {
            // Ignored
            logger.info("Exception while looking up floor of tag", e);
        }
        return floor;
    }

    public final ArrayList<Integer> getFloors(Tag tagID) {
        ArrayList<Integer> floors = new ArrayList<>();
        try {
            String[] columns = new String[]{"floor"};
            String[] selectionArgs = new String[]{tagID.getBuildingID().toString()};
            // Grouping by floor with ascending order yields each floor of the building once,
            // lowest first. The query reads cacheHelper directly and returns an empty list on
            // SQLiteException.
            Cursor c = cacheHelper
                    .getReadableDatabase()
                    .query("building_has_map",
                            columns,
                            "building_id = ?",
                            selectionArgs,
                            "floor",
                            null,
                            "floor ASC");
            while (c.moveToNext()) {
                floors.add(c.getInt(c.getColumnIndexOrThrow("floor")));
            }
            c.close();
        } catch (SQLiteException e) {
            // Ignored
            logger.warn("Could not select floors from DB, maybe cache is not initialized, yet");
        }
        return floors;
    }

    public final Integer getHighestFloor(Tag tagID) {
        String[] selectionArgs = new String[]{tagID.getBuildingID().toString()};
        Integer value = null;
        // The distinct query is ordered descending and limited to 1, so the first row is the
        // highest floor; the result is null when the building has no rows. Exceptions are not
        // caught here.
        Cursor c = cacheHelper
                .getReadableDatabase()
                .query(true, "building_has_map",
                        new String[]{"floor"},
                        "building_id = ?",
                        selectionArgs,
                        "floor",
                        null,
                        "floor DESC", "1");
        if (c.moveToFirst()) {
            value = c.getInt(c.getColumnIndexOrThrow("floor"));
        }
        c.close();
        return value;
    }

    public ICpsConnector.WifiDataWrapper[] getHotspotData(Long bid) {
        Cursor cursor;

        SQLiteDatabase db = getCacheDatabase().getReadableDatabase();
        String[] COLUMNS  = new String[]{"lat", "lon", "bssid", "confidence", "floor", "height"};
        // Selects the Wi-Fi rows of building_has_ap with the same concatenated clause as
        // getBeaconData. A null bid gives an empty array, and row positions index the array.
        String where = "building_id = " + bid + " AND type = 'WIFI'";

        cursor = db.query("building_has_ap", COLUMNS, where, null, null, null, null);

        ICpsConnector.WifiDataWrapper[] result = new ICpsConnector.WifiDataWrapper[cursor.getCount()];

        while (cursor.moveToNext()) {
            result[cursor.getPosition()] = new ICpsConnector.WifiDataWrapper(cursor.getString(cursor.getColumnIndex("bssid")),
              cursor.getDouble(cursor.getColumnIndex("confidence")),
              new LatLong(cursor.getDouble(cursor.getColumnIndex("lat")), cursor.getDouble(cursor.getColumnIndex("lon"))), (cursor.getInt(cursor.getColumnIndex("floor"))), cursor.getDouble(cursor.getColumnIndex("height")));
        }
        cursor.close();
        return result;
    }

    /**
     * Retrieves the exact location of tag id. There must no be two locations for one tag
     * @param tagID TagID
     * @return LatLong location of tag id, or null if tag id not known
     */
    public LatLong getLocation(Tag tagID) {
        // Uses the readable handle; AmbiguousLocationException from getTagLocation propagates to
        // the caller.
        return getTagLocation(tagID, getCacheDatabase().getReadableDatabase());
    }

    public final Integer getLowestFloor(Tag tagID) {
        String[] selectionArgs = new String[]{tagID.getBuildingID().toString()};
        Integer value = null;
        // Same query as getHighestFloor but ascending, so the first row is the lowest floor, or
        // null when the building has none.
        Cursor c = cacheHelper
                .getReadableDatabase()
                .query(true, "building_has_map",
                        new String[]{"floor"},
                        "building_id = ?",
                        selectionArgs,
                        "floor",
                        null,
                        "floor ASC", "1");
        if (c.moveToFirst()) {
            value = c.getInt(c.getColumnIndexOrThrow("floor"));
        }
        c.close();
        return value;
    }

    public MapImageType getMapImageType(Long buildingId) {
        SQLiteDatabase db = getCacheDatabase().getReadableDatabase();
        String color;
        try {
            Cursor cursor = db.query(true, "building_has_features", new String[]{"option_value"}, "building_id = ? AND option_name = ?", new String[]{buildingId.toString(), DatabaseConstants.BuildingFeatureName.MAP_IMAGE_TYPE.toString()}, null, null, null, null);
            color = null;
            if (cursor.moveToFirst()) {
                color = cursor.getString(cursor.getColumnIndex("option_value"));
            }
            cursor.close();
        } catch (SQLiteException e) {
            logger.info("No customisation color defined in database", e);
            color = null;
        }

        // A missing option or a query failure counts as "room", so every building without the
        // feature gets ROOM.
        if (color == null){
            color = "room";
        }

        switch (color){
            case "room":
                return MapImageType.ROOM;
            default:
                return MapImageType.CATEGORY;
        }
    }

    public Tag getNearestTag(double lat, double lon, int floor) {
        SQLiteDatabase db = getCacheDatabase().getReadableDatabase();
        Tag tag = null;

        try {
            // @lat, @lon and @floor are bound in that order. Only tags on the given floor are
            // compared, and the nearest by distance() wins. The result is null when no tag is on
            // the floor or an SQLException is thrown.
            Cursor result = db
                    .rawQuery("SELECT id, distance(lat, lon, @lat, @lon) AS distance FROM tagdetails " +
                            "WHERE floor = @floor " +
                            "ORDER BY distance ASC LIMIT 1", new String[]{String.valueOf(lat),String.valueOf(lon),String.valueOf(floor)});
            if (result.moveToFirst()) {
                String resultTagID = result.getString(0);
                tag = new Tag(this, resultTagID);
            }
            result.close();
        }catch (SQLException e) {
            String TAG = this.getClass().getSimpleName();
        }
        return tag;
    }

    public ColorDrawable getPrimaryColor() {
        return new ColorDrawable(appContext.getResources().getColor(R.color.blue));
    }

    public ColorDrawable getPrimaryColor(Long buildingID) {
        String color = getBuildingFeature(buildingID, DatabaseConstants.BuildingFeatureName.PRIMARY_COLOR);
        // Color.parseColor accepts strings such as "#3366FF" and throws IllegalArgumentException
        // for unparsable text, which is not caught here. Without a stored colour, the app's blue
        // resource is used.
        return color != null ? new ColorDrawable(Color.parseColor(color)) :
                new ColorDrawable(ContextCompat.getColor(appContext, R.color.blue));
    }

    public int getPrimaryColourInt(Long buildingID) {
        ColorDrawable primaryColor = getPrimaryColor(buildingID);
        // Example: a stored "#3366FF" is returned as the ARGB int 0xFF3366FF.
        return primaryColor.getColor();
    }

    public String getProximityUri(String bssid, int major, int minor) {

        SQLiteDatabase db = getCacheDatabase().getReadableDatabase();
        String whereClause = "";

        whereClause += "bssid = ? AND ";
        whereClause += "major = ? AND ";
        whereClause += "minor = ? ";
        String[] args = new String[]{bssid, String.valueOf(major), String.valueOf(minor)};

        // Matches on bssid, major and minor together and reads content_uri from at most one row.
        Cursor cursor = db.query("building_has_ap", new String[]{"content_uri"}, whereClause, args, null, null, null, "1");

        if (cursor.moveToFirst()) {
            // Prefixes the stored content_uri with a fixed base address; when no row matches, the
            // method returns an empty string, never null.
            String uri = "http://rooms.example/?company=" +  cursor.getString(cursor.getColumnIndex("content_uri"));
            cursor.close();
            return uri;

        }
        cursor.close();
        return "";
    }

    /**
     * Returns the root tag of the building, falling back to the tag of the building without a parent.
     *
     * @param buildingID the building id
     *
     * @return the roottag of the building
     */
    public String getRootTagForBuildingID(long buildingID) {
        String result;

        result = queryBuildingValue(buildingID, "guide_list", "SELECT roottag FROM guide_list WHERE _id = @gid;", "roottag");

        if (result == null) {
            // The fallback takes the building's tag whose parent_id is null; if several match, the
            // first row returned is used.
            result = queryBuildingValue(buildingID, "tag", "SELECT id FROM tag WHERE parent_id is null AND building_id = @gid;", "id");
        }

        return result;
    }

    public ColorDrawable getSecondaryColor() {
        return new ColorDrawable(appContext.getResources().getColor(R.color.white));
    }

    public ColorDrawable getSecondaryColor(long buildingId) {
        String color = getBuildingFeature(buildingId, DatabaseConstants.BuildingFeatureName.SECONDARY_COLOR);
        // Without a stored colour, the app's white resource is used; an unparsable stored value
        // throws IllegalArgumentException.
        return color != null ? new ColorDrawable(Color.parseColor(color)) :
                new ColorDrawable(appContext.getResources().getColor(R.color.white));
    }

    @Deprecated
    public final void getStoredTags(LoaderManager manager, DataHubCallback<Cursor> callback, Long buildingID) {
        getStoredTags(manager, callback, buildingID, null);
    }

    /**
     * Always throws RuntimeException, but only after generateHashKey has run, so each call still
     * advances callbackCounter.
     */
    @Deprecated
    public final void getStoredTags(LoaderManager manager, DataHubCallback<Cursor> callback, Long buildingID, Integer limit) {
        logger.info("Getting stored Tags");
        DratetroLoaderDataBundleFactory.createStoredTagsDataBundle(buildingID, Loaders.STOREDTAGSLOADER.ordinal(), generateHashKey(), limit);
        throw new RuntimeException("This is obsolete and should not be used!");
    }

    @Override
    public IWeather getWeatherData() {
        // Returns null; callers must use getWeatherDataAsync, as isWeatherProviderAsync reports.
        logger.warn("This should not happen, callback is defined as async!");
        return null;
    }

    /**
     * Weather is loaded for DratetroManager's current position, and the callback runs once for each
     * weather value emitted.
     */
    @Override
    public void getWeatherDataAsync(IWeatherProviderCallback callback){
        // A new WeatherProvider is built on each call, and the position is read once at call time.
        // Only onNext is overridden, wrapping each Backend.Weather in WeatherData.
        WeatherProvider weatherProvider = new WeatherProvider(appContext);
        weatherProvider.loadLocationWeather(new SimpleObserver<Backend.Weather>() {
            @Override
            public void onNext(@NonNull Backend.Weather weather) {
                WeatherData weatherData = new WeatherData(weather);
                callback.onWeatherIsAvailable(weatherData);
            }
        }, DratetroManager.getInstance().getPosition());
    }

    public boolean hasStoredTags(Long buildingID) {
        logger.trace("Getting whether building '{}' has stored tags", buildingID);
        SQLiteDatabase db = getCacheDatabase().getReadableDatabase();
        Cursor cursor = null;
        boolean tagsStored = false;
        // A null building ID returns false without querying. A SQLiteException is swallowed and
        // also gives false.
        if (buildingID != null) {
            try {
                // Counts stored tags whose tag row belongs to the building, so stored tags without
                // a tag row are not counted.
                cursor = db.rawQuery("SELECT COUNT(*) FROM cache_stored_tags "
                                + "JOIN tag ON (cache_stored_tags.tag_id = tag.id) "
                                + "WHERE tag.building_id == ?",
                        new String[]{buildingID.toString()});
                if (cursor.moveToFirst() && cursor.getInt(0) > 0) {
                    tagsStored = true;
                }
            } catch (SQLiteException e) {
                // Ignored
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return tagsStored;
    }

    /**
     * Checks if building image is downloading at the moment
     * @param bid  building id to check
     * @return true if downloading, else false
     */
    public boolean isBuildingImageDownloading(long bid) {
        // True from addBuildingImageDownload until finishBuildingImageDownload for the same
        // building.
        return buildingImageDownloads.containsKey(bid);
    }

    public boolean isBuildingInDatabase(String tagID, long bid){
        // Uses the writable handle; the lookup needs both the tag ID and the building ID to match.
        return isBuildingInDatabase(getCacheDatabase().getWritableDatabase(),tagID, bid);
    }

    public Boolean isBuildingInDatabase(Long buildingID) {
        // True when any tag row exists for the building.
        return isBuildingInDatabase(getCacheDatabase().getWritableDatabase(), buildingID);
    }

    public Boolean isBuildingInDatabase(SQLiteDatabase db, Long buildingID) {
        Boolean sqlQueryResult = Boolean.FALSE;
        try {
            // moveToFirst is true exactly when at least one tag row exists. Any exception,
            // including a null buildingID, gives Boolean.FALSE.
            Cursor cursor = db.query("tag", new String[]{"id"}, "building_id = ?", new String[]{buildingID.toString()}, null, null, null);
            sqlQueryResult = cursor.moveToFirst();
            cursor.close();
        }catch (Exception e){
            logger.warn("DB hast not been initialized, yet");
        }

        return sqlQueryResult;
    }

    /**
     * Returns if the building map was already downloaded
     *
     * @param bID   BuildingId of the building to be checked
     * @param floor number of map on the building
     * @return Boolean is a valid map available
     */
    public Boolean isBuildingMapDownloaded(long bID, int floor) {
        // check first if cache directory is there
        File cacheDir = CacheUtils.getCacheDirectories(bID, appContext).get(DirectoryName.MAPS);
        // The file path is the building's MAPS directory plus CacheUtils.getMapFileName for that
        // floor. The map counts as downloaded only when the file exists and can be read.
        File floorMap = new File(cacheDir.getAbsolutePath() +File.separator+ CacheUtils.getMapFileName(bID, floor));
        return floorMap.exists() && floorMap.canRead();
    }

    /**
     * Checks if the Tag is already present in the cache_db
     * @param tagID tag to be checked
     * @return true, if the tag was found, otherwise false
     */
    public boolean isInDatabase(Tag tagID) {
        SQLiteDatabase db = getCacheDatabase().getReadableDatabase();
        Cursor cursor = null;
        boolean tagInDatabase = false;
        try {
            // COUNT(*) always yields one row, so the count decides the result; a SQLiteException
            // leaves false.
            cursor = db.rawQuery("SELECT COUNT(*) FROM tag "
                            + "WHERE id == ? LIMIT 1",
                    new String[]{tagID.getTagID()});
            if (cursor.moveToFirst() && cursor.moveToFirst() && cursor.getInt(0) > 0) {
                tagInDatabase = true;
            }
        } catch (SQLiteException e) {
            String TAG = this.getClass().getSimpleName();
            String message = "Tag <" + tagID + "> not found in DB";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return tagInDatabase;
    }

    /**
     * Returns true if the building is already processed and downloaded. Since loading happens in background, it is also possible to check for the initialDB
     * @param bid building
     * @return true if building is already processed (in any state)
     */
    public boolean isBuildingInDatabase(SQLiteDatabase db, String tagID, long bid) {
        Cursor cursor;
        boolean sqlQueryResult = false;
        try {
            // Both the tag ID and the building ID must match the same row; any exception gives
            // false.
            cursor = db.query("tag", new String[]{"building_id"}, "id = ? AND building_id = ?", new String[]{tagID, "" + bid}, null, null, null);
            sqlQueryResult = cursor.moveToFirst();
            cursor.close();
        }catch (Exception e){
            logger.warn("DB hast not been initialized, yet");
        }

        return sqlQueryResult;
    }

    /**
     * Checks if the id is a stored Tag and returns the respective boolean value
     *
     * @param id - the id to be checked
     * @return true, if the id is a stored Tag, otherwise false
     */
    public boolean isStoredTag(String id) {
        Preconditions.checkNotNull(id);


        SQLiteDatabase db = getCacheDatabase().getReadableDatabase();
        // Compares tag_id only; true when at least one stored row exists for id.
        Cursor cursor = db.rawQuery("SELECT tag_id"
                + " FROM cache_stored_tags"
                + " WHERE tag_id"
                + " = ?", new String[]{id});


        boolean isStored = cursor.getCount() > 0;
        cursor.close();
        return isStored;
    }

    // Loads the campaigns of the guide and registers their triggers as proximity events
    @SuppressLint("CheckResult")
    public void loadAndApplyProximityJson(int guideID) {
        // blockingSubscribe runs the whole campaign stream on the calling thread and returns only
        // after it completes.
        DratetroManager manager = DratetroManager.getInstance();
        CampaignProvider campaignProvider = new CampaignProvider(appContext);
        // Campaigns are requested for the guide ID only, with the database supplied lazily through
        // getReadableCacheDatabase.
        Observable<com.dratetro.base.data.Campaign> campaigns = campaignProvider.getProvider(null, null, null, guideID,
                null, null, null,
                true, null, null, () -> getReadableCacheDatabase());
        // Campaigns failing isCampaignAccessible are dropped. An error is logged and replaced by
        // an empty stream, so the stream completes at that point and later campaigns are not
        // registered.
        campaigns.filter((c) -> isCampaignAccessible(c)).doOnError((throwable) -> Timber.e(throwable,"Failed to register campaign triggers!"))
                .doOnComplete(() -> Timber.d("Restored proximity events")).onErrorResumeNext(Observable.empty())
                .blockingSubscribe((r) -> {
                            for (com.dratetro.base.data.Campaign.Trigger t : r.getTriggers()) {
                                DefaultProximityEvent dpe = null;

                                // Beacon triggers become BeaconProximityEvents and area triggers
                                // become GeofenceProximityEvents; any other trigger type leaves
                                // dpe null and is skipped.
                                if (t instanceof com.dratetro.base.data.Campaign.Trigger.BeaconTrigger) {
                                    com.dratetro.base.data.Campaign.Trigger.BeaconTrigger beaconTrigger = (com.dratetro.base.data.Campaign.Trigger.BeaconTrigger) t;
                                    Campaign c = new Campaign(r, Campaign.RealmType.Beacon, new Campaign.Realm.Beacon(beaconTrigger.getConfig()), new Campaign.TriggerConfiguration(r.getConstraints().getCooldown()));
                                    // UUID, major, minor, floor and range come from the trigger
                                    // configuration; major and minor are narrowed to int.
                                    dpe = new BeaconProximityEvent(c, manager, new ICpsConnector.BeaconDataWrapper(beaconTrigger.getConfig().getUuid(), (int) beaconTrigger.getConfig().getMajor(), (int) beaconTrigger.getConfig().getMinor(), beaconTrigger.getConfig().getFloor(), beaconTrigger.getConfig().getRange()));
                                } else if (t instanceof com.dratetro.base.data.Campaign.Trigger.AreaTrigger) {
                                    com.dratetro.base.data.Campaign.Trigger.AreaTrigger areaTrigger = (com.dratetro.base.data.Campaign.Trigger.AreaTrigger) t;
                                    // The polygon's coordinates are copied in order into LatLong
                                    // points, so the geofence keeps the trigger's vertex order.
                                    ArrayList<LatLong> polygon = new ArrayList<>(areaTrigger.getConfig().getPolygon().size());
                                    for (Coordinate x : areaTrigger.getConfig().getPolygon()) {
                                        polygon.add(new LatLong(x.getLat(), x.getLng()));
                                    }
                                    LatLong[] geoFence = polygon.toArray(new LatLong[]{});
                                    Campaign c = new Campaign(r, Campaign.RealmType.Geofence, new Campaign.Realm.GeoFence(areaTrigger.getConfig().getFloor(), areaTrigger.getConfig().getPolygon()), new Campaign.TriggerConfiguration(r.getConstraints().getCooldown()));
                                    dpe = new GeofenceProximityEvent(c, manager, geoFence, areaTrigger.getConfig().getFloor());
                                }

                                if (dpe != null) {
                                    // set the expected weather data

                                    WeatherData weatherData = new WeatherData();
                                    Double minTemperature = r.getConstraints().getWeather().getTemperatureMin();
                                    Double maxTemperature = r.getConstraints().getWeather().getTemperatureMax();

                                    // Missing bounds are replaced so the WeatherData always holds
                                    // both a minimum and a maximum.
                                    weatherData.setMinTemperature(minTemperature != null ? minTemperature : Double.MIN_VALUE);
                                    weatherData.setMaxTemperature(maxTemperature != null ? maxTemperature : Double.MAX_VALUE);

                                    LinkedList<String> validConditions = new LinkedList<>();
                                    for (com.dratetro.base.data.Campaign.Weather.Condition w : r.getConstraints().getWeather().getConditions()) {
                                        validConditions.add(w.name());
                                    }
                                    // no conditions: any weather (null status list)
                                    weatherData.setStatus(validConditions.isEmpty() ? null : validConditions);
                                    dpe.setConstraint(new WeatherProximityConstraint(weatherData));

                                    // add the time constraint
                                    kotlinx.datetime.Instant validFrom = r.getConstraints().getDuration().getFrom();
                                    kotlinx.datetime.Instant validTo = r.getConstraints().getDuration().getTo();
                                    // Epoch seconds times 1000 give Date milliseconds; for
                                    // example, 90 s becomes 90,000 ms. With both ends a range is
                                    // set, with one end a FROM or TO constraint, and with neither
                                    // no time constraint.
                                    if (validFrom != null && validTo != null) {
                                        // from and to set
                                        dpe.setConstraint(new TimeProximityConstraint(new Date(validFrom.getEpochSeconds() * 1000), new Date(validTo.getEpochSeconds() * 1000)));
                                    } else if (validFrom != null) {
                                        // from set
                                        dpe.setConstraint(new TimeProximityConstraint(new Date(validFrom.getEpochSeconds() * 1000), TimeProximityConstraint.ValidType.FROM));
                                    } else if (validTo != null) {
                                        // to set
                                        dpe.setConstraint(new TimeProximityConstraint(new Date(validTo.getEpochSeconds() * 1000), TimeProximityConstraint.ValidType.TO));
                                    }

                                    ProximityEventData pData = null;
                                    // AUDIO and URI events carry data; any other type leaves pData
                                    // null, and that null is set as the event data.
                                    switch (r.getEvent().getType()) {
                                        case AUDIO:
                                            pData = new AudioProximityEventData(r.getEvent().getData(), r.getEvent().getUri(), r.getEvent().getFallback(), r.getEvent().getName(), null, r.getEvent().getImageUri());
                                            break;
                                        case URI:
                                            pData = new UriProximityEventData(r.getEvent().getName(), r.getEvent().getData(), r.getEvent().getImageUri());
                                            break;
                                        default:
                                    }
                                    dpe.setEventData(pData);

                                    // Each trigger registers its own event, so a campaign with
                                    // several triggers registers several events.
                                    manager.getInternalProximityController().registerProximityEvent(dpe);
                                }
                            }
                        }
                );

    }

    public final void logPOILoadDetails(String poicontagtId) throws JSONException,  IllegalArgumentException {
        LinkedList<Pair<String, ?>> joinedParams = new LinkedList<>();
        // Records the current tag and the requested POI tag; a current tag of null throws
        // NullPointerException before logApiCall runs.
        joinedParams.add(new Pair<String, String>("currentTag", DratetroManager.getInstance().getCurrentTag().getTagID()));
        joinedParams.add(new Pair<String, String>("tag", poicontagtId));
        logApiCall("LoadPOIDetails", joinedParams);
    }

    public final void logSearchRequest(String searchValue) throws JSONException, IllegalArgumentException{
        LinkedList<Pair<String, ?>> joinedParams = new LinkedList<>();
        joinedParams.add(new Pair<String, String>("value", searchValue));
        // Search records the query together with the current building, position and floor, all
        // read from DratetroManager at call time.
        joinedParams.add(new Pair<String, Long>("building_id", DratetroManager.getInstance().getCurrentTag().getBuildingID()));
        joinedParams.add(new Pair<String, Double>("lat", DratetroManager.getInstance().getPosition().latitude));
        joinedParams.add(new Pair<String, Double>("lon", DratetroManager.getInstance().getPosition().longitude));
        joinedParams.add(new Pair<String, Integer>("floor", DratetroManager.getInstance().getCurrentFloor()));
        logApiCall("Search", joinedParams);
    }

    public final boolean makeDataAvailable(Uri uri) {
        String TAG = this.getClass().getSimpleName();
        String message = "Making data available for " + uri;
        // The last path segment of the URI is used as the tag ID.
        String dratetroID = uri.getLastPathSegment();
        DratetroManager dratetroManager = DratetroManager.getInstance();
        boolean mapAvailable = false;
        try {
            long bID = new Tag(this, dratetroID).getBuildingID();
            // Only floor 0's map file is checked.
            mapAvailable = isBuildingMapDownloaded(bID, 0);
            if (mapAvailable) {
                updateViewsOnCacheDatabase(dratetroID);
            } else{
                // RuntimeException is not among the caught types, so a missing map reaches the
                // caller instead of returning false.
                throw new RuntimeException("Fix this!");
            }
        } catch (SQLiteException | IllegalArgumentException e) {
            // Ignored
            logger.info("Exception while querying cache", e);
        }
        return mapAvailable;
    }

    public void persistProximityEvents(JSONObject jsonObject) {
        DratetroManager manager = DratetroManager.getInstance();
        Long bID = manager.getCurrentTag().getBuildingID();
        // removeProximityEvents deletes the stored row for the current building and unregisters
        // all events, so the insert below replaces rather than adds.
        removeProximityEvents();

        SQLiteDatabase database = getCacheDatabase().getWritableDatabase();
        try{
            database.beginTransaction();
            String sqlQuery = "INSERT INTO proximity_data (id, proximity_object) VALUES (?, ?)";
            // The row ID is the current building's ID, and the whole JSON is stored as one text
            // value.
            database.execSQL(sqlQuery, new String[]{ bID.toString(), jsonObject.toString()});
            database.setTransactionSuccessful();
        }catch (Exception e){
            logger.warn("Failed to persist proximity Events");
        }finally {
            // endTransaction runs only while this thread holds an open transaction; without
            // setTransactionSuccessful it rolls the insert back.
            if(database.isOpen() && database.inTransaction() && database.isDbLockedByCurrentThread()) {
                database.endTransaction();
            }
        }

    }


    /**
     * True tells the CPS layer to use getWeatherDataAsync, because getWeatherData only returns
     * null.
     */
    @Override
    public boolean isWeatherProviderAsync() {
        return true;
    }

    @Override
    public int weatherUpdateInterval() {
        return 2 * 60 * 60; // update it every two hours
    }

    @Override
    public void providerWasUnregistered() {
        logger.info("BackendRequest was unregistered as the CPS's WeatherData Provider");
    }

    /**
     * Deletes the current building's stored proximity data and unregisters every proximity event
     * in the controller.
     */
    public void removeProximityEvents(){
        DratetroManager manager = DratetroManager.getInstance();
        Long bID = manager.getCurrentTag().getBuildingID();
        SQLiteDatabase database = getCacheDatabase().getWritableDatabase();
        try{
            database.beginTransaction();
            String sqlQuery = "DELETE FROM proximity_data WHERE id = ?";
            database.execSQL(sqlQuery, new String[]{ bID.toString()});
            database.setTransactionSuccessful();
        }catch (Exception e){
            logger.warn("Failed to remove old proximity Events");
        }finally {
            if(database.isOpen() && database.inTransaction() && database.isDbLockedByCurrentThread()) {
                database.endTransaction();
            }
            // Unregistering sits in finally, so events are removed from the controller even when
            // the delete fails.
            manager.getInternalProximityController().unregisterAllProximityEvents();
        }
    }

    /**
     * Removes stored Tag from database
     *
     * @param id - the id of the stored tag to be removed
     */
    public final void removeStoredTag(String id) {
        Preconditions.checkNotNull(id);

        logger.trace("Removing stored tag {} from database", id);
        // Both array entries come from the same static helper once getCacheDatabase has run, so
        // the delete runs twice against it.
        SQLiteDatabase[] databases = new SQLiteDatabase[]{getCacheDatabase().getWritableDatabase(), cacheHelper.getWritableDatabase()};

        for (SQLiteDatabase database : databases) {
            try {
                database.beginTransaction();
                int result = database.delete("cache_stored_tags",
                        "tag_id = ?",
                        new String[]{id});
                // The transaction is committed only for zero or one deleted rows. With more rows,
                // setTransactionSuccessful is skipped and endTransaction rolls the delete back.
                if (result == 0 || result == 1) {
                    // We either removed one row, or the stored tag was not
                    // in the database anyway.
                    database.setTransactionSuccessful();
                }
            } catch (SQLiteException e) {
                // It would be great if we could recover but I guess there is nothing that
                // we could do anyway.
                logger.error("Removing stored tag {} from database failed!", id);
            } finally {
                if (database.isOpen()
                        && database.inTransaction()
                        && database.isDbLockedByCurrentThread()) {
                    database.endTransaction();
                }
            }
        }
    }

    /**
     * Deletes the current database through the helper, clears the static reference and recreates
     * it through getCacheDatabase, which runs the integrity check again.
     */
    public final CacheDatabaseHelper resetCacheDatabase() {
        Timber.e("Resetting cache database");
        if (cacheHelper != null) {
            cacheHelper.delete();
        }
        cacheHelper = null;
        return getCacheDatabase();
    }

    /**
     * Stores a pin in the database
     *
     * @param id - the id of the pin tag to be stored
     */
    public void storePin(Uri id) {
        Preconditions.checkNotNull(id);
        logger.trace("Storing pin '{}' in database", id);

        SQLiteDatabase db = getCacheDatabase().getWritableDatabase();
        // Build new values entry.
        ContentValues values = new ContentValues();
        // Only the URI's last path segment is stored as pin_id, and CONFLICT_REPLACE overwrites an
        // existing row for the same key.
        values.put("pin_id", id.getLastPathSegment());

        // Replace the entry if it already exists.
        db.insertWithOnConflict("cache_stored_pins", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Store the obtained position in the database.
     *
     * @param latLong   Position of the user
     * @param accuracy  Accuracy of the position.
     * @param bleOnline Whether bluetooth is active or not.
     */
    @Deprecated
    public final void storeStatisticDatum(long buildingId, int floor, LatLong latLong, double orientation, double accuracy, boolean bleOnline) {
        // Runs only when position statistics are enabled; the datum is written locally and also
        // handed to StatisticsEngine.
        if (Preferences.STATISTICS_POSITION.getBoolean(appContext)) {
            Tables.Statistics.Location.INSTANCE.create(getCacheDatabase().getWritableDatabase());
            ContentValues contentValues = new ContentValues(8);
            contentValues.put("guide_id", buildingId);
            contentValues.put("floor", floor);
            contentValues.put("latitude", latLong.latitude);
            contentValues.put("longitude", latLong.longitude);
            contentValues.put("bearing", orientation);
            contentValues.put("accuracy", accuracy);
            contentValues.put("has_bluetooth", bleOnline);
            // Stored as an ISO-8601 UTC string from the threeten Instant.
            contentValues.put("time", org.threeten.bp.Instant.now(Clock.systemUTC()).toString());
            getCacheDatabase().getWritableDatabase().insertWithOnConflict(Tables.Statistics.Location.INSTANCE.getTableName(), null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);

            StatisticsEngine statisticsEngine = StatisticsEngine.Companion.getInstance(this.appContext);
            // The building ID is narrowed to int and the orientation rounded, so 179.6 becomes
            // 180. A second Instant.now supplies the epoch seconds, separate from the stored
            // string.
            statisticsEngine.addDatum(new Backend.LocationStatisticsDatum((int) buildingId, latLong.latitude, latLong.longitude, floor, (int) Math.round(orientation), accuracy, bleOnline, org.threeten.bp.Instant.now(Clock.systemUTC()).getEpochSecond()));
        }
    }

    /**
     * Stores the tag in the cache database without a modification date.
     *
     * @param tag the tag to be stored
     */
    public final void storeTag(Tag tag) {
        // Delegates with lastModified null, so no modified column is written.
        storeTag(tag, null);
    }

    /**
     * Stores the tag and the {@code lastModified} dateString in the cache database.
     *
     * @param tag          the tag. Must not be null.
     * @param lastModified the last modified Date. Can be null.
     */
    public final void storeTag(Tag tag, String lastModified) {
        Preconditions.checkNotNull(tag);
        logger.trace("Storing tag '{}' in database", tag);

        ContentValues values;
        SQLiteDatabase[] databases = new SQLiteDatabase[]{getCacheDatabase().getWritableDatabase(), cacheHelper.getWritableDatabase()};
        for (SQLiteDatabase db : databases) {
            // A fresh ContentValues is built for each database. TextUtils.isEmpty treats null and
            // "" alike, so either leaves modified unset.
            values = new ContentValues();
            // Build new values entry.
            values.put("tag_id", tag.getTagID());
            if (!TextUtils.isEmpty(lastModified)) {
                values.put("modified", lastModified);
            }
            // Replace the entry if it already exists.
            db.insertWithOnConflict("cache_stored_tags", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Unregisters the loader with the specified ID.
     *
     * @param loaderID the loader ID
     */
    public void unregisterCallback(int loaderID) {
        // Removes the entries from both maps, so a later result for this ID falls through to the
        // loader-ID lookup or is dropped.
        callbacks.remove(loaderID);
        dratetroLoaders.remove(loaderID);
    }

    /**
     * Updates a building' access time to the specified time.
     * 
     * @param bid building ID
     * @param timestamp new time
     */
    public void updateBuildingAccessTime(long bid, Long timestamp) {
        // checkArgument throws IllegalArgumentException for a negative bid or timestamp; a null
        // timestamp throws NullPointerException when unboxed.
        Preconditions.checkArgument(bid >= 0L);
        Preconditions.checkArgument(timestamp >= 0L);
        logger.trace("Updating access time for building '{}' to '{}'", bid, timestamp);

        // Get cache database.
        SQLiteDatabase db = cacheHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("building_id", bid);
        values.put("access_time", timestamp);
        db.insertWithOnConflict("cache_metadata", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Update views in the level one cache when updating a stored tag
     * @param dratetroID stored tag
     */
    public void updateViewsOnCacheDatabase(String dratetroID) {
        // The building ID comes through the writable handle and is -1 when the tag is unknown; it
        // is resolved before the guard.
        long bID = getBuildingIDFromSecondLevel(new Tag(this, dratetroID));

        // updatingViews keeps nested calls from starting a second transfer. The flag is reset in
        // finally, so it is cleared even when a transferrer step throws.
        if(!updatingViews) {
            updatingViews = true;
            try {
                logger.trace("Copy {} to firstLevelCache", dratetroID);
                // Source and target are the same writable handle. The building ID is set before
                // addViews and createFTSTable, which then run in that order.
                transferrer = new CacheDatabaseTransferrer(appContext, getCacheDatabase().getWritableDatabase(), getCacheDatabase().getWritableDatabase(), true, true);
                transferrer.setBuildingID(bID);
                transferrer.addViews(false);
                transferrer.createFTSTable();
            } finally {
                updatingViews = false;
            }
        }
    }
}
