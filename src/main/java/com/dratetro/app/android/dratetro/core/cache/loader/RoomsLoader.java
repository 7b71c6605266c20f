/*
 * Loads all rooms of a building grouped by floor, each with its settings, tag, corner polygon and
 * cached panorama link, and refreshes stale panorama links from the backend. objectify builds each
 * Room from the main query and runs one extra query per room for its corners. It also queues a
 * LoadRoomFunction for every room whose panorama data is missing or older than 30 minutes.
 * loadScheduled lets only one backend request go out until the content changes or the loader
 * resets. RoomUpdateCallback writes cache_panorama rows and delivers a freshly loaded result. The
 * constructor makes sure the cache_panorama table exists before any query joins it.
 */
package com.dratetro.app.android.dratetro.core.cache.loader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.dratetro.app.android.dratetro.base.simplification.Instants;
import com.dratetro.app.android.dratetro.core.data.Room;
import com.dratetro.app.android.dratetro.core.helper.AndroidUtils;
import com.dratetro.app.android.dratetro.core.networking.AsyncCallback;
import com.dratetro.app.android.dratetro.core.networking.UnifiedBackendRequest;
import com.dratetro.app.android.dratetro.core.persistence.database.CacheDatabaseHelper;
import com.dratetro.cps.helper.LatLong;
import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.threeten.bp.Instant;
import org.threeten.bp.temporal.ChronoUnit;

import retrofit2.Call;
import retrofit2.Response;

public final class RoomsLoader extends ACursorAsyncTaskLoader<Multimap<Integer, Room>> {
    /**
     * Set to true once objectify has sent a backend request, and cleared by onContentChanged and
     * onReset. It is only read or written inside synchronized(this).
     */
    private boolean loadScheduled = false;
    /**
     * UNIQUE (building_id, room_id) makes the CONFLICT_REPLACE insert in RoomUpdateCallback swap
     * out a room's old row. Because the replacement is a new row, updated takes the default
     * current timestamp again.
     */
    public static final String CREATE_PANORAMA_CACHE =
            "CREATE TABLE IF NOT EXISTS cache_panorama " +
                    "(" +
                    "_id INTEGER PRIMARY KEY, " +
                    "building_id INTEGER REFERENCES building(id) ON UPDATE CASCADE, " +
                    "room_id INTEGER REFERENCES room(id) ON UPDATE CASCADE, " +
                    "updated DEFAULT CURRENT_TIMESTAMP, " +
                    "uri TEXT, " +
                    "UNIQUE (building_id, room_id));";

    RoomsLoader(Context context, CacheDatabaseHelper cacheDatabaseHelper, Bundle args) {
        super(context, cacheDatabaseHelper, args);

        // This runs on every construction. IF NOT EXISTS makes repeats harmless, and the table
        // must exist before getQuery's LEFT JOIN on cache_panorama.
        cacheDatabaseHelper.getWritableDatabase().execSQL(CREATE_PANORAMA_CACHE);
    }

    public static Bundle getLoaderParameters(Long guideID) {
        Bundle args = new Bundle();
        args.putLong("bid", guideID);

        return args;
    }

    @Override
    protected String[] getQueryArgs(Bundle args) {
        Preconditions.checkArgument(args.containsKey("bid"), "Parameter bundle must contain 'bid' key.");

        // The query's only parameter is @gid, so this single value, bound at the first index,
        // fills it.
        return new String[]{String.valueOf(args.getLong("bid", -1))};
    }

    @Override
    public void onContentChanged() {
        synchronized (this) {
            loadScheduled = false;
        }

        super.onContentChanged();
    }

    @Override
    protected void onReset() {
        synchronized (this) {
            loadScheduled = false;
        }

        super.onReset();
    }

    @Override
    protected Multimap<Integer, Room> objectify(Cursor cursor) {
        Multimap<Integer, Room> roomMap = ArrayListMultimap.create();
        UnifiedBackendRequest.Builder builder = new UnifiedBackendRequest.Builder();

        while (cursor.moveToNext()) {
            Room room = new Room();
            List<LatLong> corners = new ArrayList<>();
            int roomID = cursor.getInt(cursor.getColumnIndex("id"));
            long guideID = cursor.getInt(cursor.getColumnIndex("building_id"));

            room.setID(cursor.getLong(cursor.getColumnIndex("id")));
            room.setName(cursor.getString(cursor.getColumnIndex("room_name")));
            room.setFloor(cursor.getInt(cursor.getColumnIndex("floor")));
            room.setContentUri(cursor.getString(cursor.getColumnIndex("room_uri")));
            room.setImageUri(cursor.getString(cursor.getColumnIndex("room_handle")));
            room.setColor(cursor.getString(cursor.getColumnIndex("color")));
            room.setBgColor(cursor.getString(cursor.getColumnIndex("bgColor")));
            room.setTextcolor(cursor.getString(cursor.getColumnIndex("textColor")));
            room.setTagId(cursor.getString(cursor.getColumnIndex("tag_id")));

            String panoramaUri = cursor.getString(cursor.getColumnIndex("uri"));
            String updatedString = cursor.getString(cursor.getColumnIndex("updated"));

            // an SQL null panorama URI means: No panoramaImage for this room
            if (!AndroidUtils.isSqlNull(panoramaUri)) {
                room.setPanoramaUri(panoramaUri);
            }

            // if panorama URI or update time are missing or older than 30 minutes ⇒ fetch new updates!
            if (panoramaUri == null || updatedString == null || Instants.parse(updatedString).isBefore(Instant.now().minus(30, ChronoUnit.MINUTES))) {
                // This only queues the function in the builder. Nothing is sent until after the
                // loop, and then only if no request is already scheduled.
                builder.add(new UnifiedBackendRequest.LoadRoomFunction(guideID, roomID));
            }

            Cursor cornerCursor;

            // A distinct query per room, bound to its roomID and ordered by ord so the polygon
            // corners keep their stored sequence.
            cornerCursor = getReadableDatabase().query(
                    true,
                    "room_has_corners",
                    new String[] {"lat", "lon"},
                    "room_id = @rid",
                    new String[]{String.valueOf(roomID)},
                    null,
                    null,
                    "ord",
                    null
            );

            while (cornerCursor.moveToNext()) {
                double lat = cornerCursor.getDouble(cornerCursor.getColumnIndex("lat"));
                double lng = cornerCursor.getDouble(cornerCursor.getColumnIndex("lon"));

                corners.add(new LatLong(lat, lng));
            }
            // Each corner cursor is closed before the next room row is read.
            cornerCursor.close();

            room.setCorners(corners);

            roomMap.put(room.getFloor(), room);
        }
        cursor.close();

        boolean sendRequest;
        // The check and the set happen in one block. The first load finds false, sends, and leaves
        // the flag true. A later load sends nothing until onContentChanged or onReset clears the
        // flag.
        synchronized (this) {
            sendRequest = !loadScheduled;
            loadScheduled = true;
        }
        if (sendRequest) {
            builder.call(getContext(), new RoomUpdateCallback(this));
        }

        return roomMap;
    }

    @Override
    protected String getQuery() {
        // The LEFT JOINs keep rooms that have no settings, no panorama row or no tag. A room
        // linked to several tags yields one row per tag, and so one Room per tag in the map.
        return "SELECT DISTINCT id, floor, room_uri, room_name, room_handle, r.building_id, rhs.room_id,"
                + " rhs.color, rhs.textColor, rhs.bgColor, pc.updated, pc.uri, thr.tag_id"
                + " FROM room AS r"
                + " LEFT JOIN room_has_settings AS rhs ON (r.id = rhs.room_id)"
                + " LEFT JOIN cache_panorama AS pc ON (r.id = pc.room_id)"
                + " LEFT OUTER JOIN tag_has_room AS thr ON (r.id = thr.room_id)"
                + " WHERE r.building_id = @gid ORDER BY r.id";
    }

    /**
     * Callback class for the UnifiedCall. Stores the future backend image path.
     */
    private static class RoomUpdateCallback extends AsyncCallback {
        /**
         * Holds the loader so that results can be written to its database and a new result
         * delivered through it.
         */
        private final ACursorAsyncTaskLoader loader;

        RoomUpdateCallback(RoomsLoader roomsLoader) {
            loader = roomsLoader;
        }

        @Override
        public void onFailure(@NonNull Call<UnifiedBackendRequest.StrictResponse> call, @NonNull Throwable t) {
            getClass().getSimpleName();
        }

        @Override
        protected void onSuccess(UnifiedBackendRequest.StrictResponse response) {
            // The LOAD_ROOM entry is cast through a raw List to the room result type. This cast is
            // unchecked.
            List<UnifiedBackendRequest.LoadRoomFunction.Result> result = (List<UnifiedBackendRequest.LoadRoomFunction.Result>) (List) response.get(UnifiedBackendRequest.Builder.Function.LOAD_ROOM);

            for (UnifiedBackendRequest.LoadRoomFunction.Result content : result) {
                String imageUrl = content.room.panoramaImageUriPart != null ? "https:" + content.room.panoramaImageUriPart : null;
                ContentValues contentValues = new ContentValues();
                contentValues.put("building_id", content.room.guideID);
                contentValues.put("room_id", content.room.roomID);
                contentValues.put("uri", imageUrl);

                loader.getReadableDatabase().insertWithOnConflict("cache_panorama", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);

            }

            // The reload runs inside this callback. Nothing here clears loadScheduled, so
            // objectify sends no further request until onContentChanged or onReset.
            loader.deliverResult(loader.loadInBackground());
        }

        @Override
        protected void onFailure(Response<UnifiedBackendRequest.StrictResponse> response) {
            getClass().getSimpleName();
        }
    }
}
