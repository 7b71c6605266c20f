package com.dratetro.app.android.dratetro.core.cache.loader;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.dratetro.app.android.dratetro.core.cache.DataHub;
import com.dratetro.app.android.dratetro.core.data.Tag;
import com.dratetro.app.android.dratetro.core.persistence.database.CacheDatabaseHelper;
import com.dratetro.cps.helper.LatLong;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads saved locations grouped into their guide.
 *
 */
public final class SavedLocationsLoader extends ACursorAsyncTaskLoader<Multimap<Long, Tag>> {

    /**
     * Each mode supplies the filter placed between the JOIN and ORDER BY. A non-empty clause must
     * keep its spaces on both sides, or the words run together.
     */
    public enum Mode {

        ALL(""),
        GUIDE_SPECIFIC(" WHERE building_id = @gid ");

        private final String whereClause;

        private Mode(String whereClause) {
            this.whereClause = whereClause;
        }

    }

    /**
     * The bundle must come from one of the getLoaderParameters factories, because the query and
     * its arguments read "mode" with no fallback.
     */
    SavedLocationsLoader(Context context, CacheDatabaseHelper databaseHelper, Bundle bundle) {
        super(context, databaseHelper, bundle);
    }

    /**
     * Creates Bundle for running ALL locations.
     *
     * @param limit Maximum number of tags returned
     */
    public static Bundle getLoaderParameters(int limit) {
        Bundle bundle = new Bundle();
        // No "bid" is stored, so getQueryArgs binds only the limit.
        bundle.putInt("limit", limit);
        bundle.putSerializable("mode", Mode.ALL);
        return bundle;
    }

    /**
     * Gives you the query String
     *
     * @return "SELECT DISTINCT tagdetails.*, modified AS dateTemp, strftime('%s',
     * modified, 'localtime') AS modified_result FROM cache_stored_tags JOIN
     * tagdetails ON (cache_stored_tags.tag_id = tagdetails._id)
     * [WHERE_CLAUSE]ORDER BY building_id, modified DESC LIMIT @limit;"
     */
    @Override
    protected String getQuery() {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT DISTINCT tagdetails.*, ");
        sb.append("modified AS dateTemp, ");
        sb.append("strftime('%s', modified, 'localtime') AS modified_result ");
        sb.append("FROM cache_stored_tags ");
        sb.append("JOIN tagdetails ON (cache_stored_tags.tag_id = tagdetails._id) ");
        // Placeholders are bound by position, not by name. @gid takes the first argument and
        // @limit the last, matching the order in getQueryArgs.
        sb.append(((Mode) getParameters().getSerializable("mode")).whereClause);
        // Sorting by building first keeps each guide's rows together, newest first within each
        // guide.
        sb.append("ORDER BY building_id, modified DESC LIMIT @limit;");
        return sb.toString();
    }

    @Override
    protected String[] getQueryArgs(Bundle params) {
        List<String> argsB = new ArrayList<>(2);
        if ((Mode) params.getSerializable("mode") == Mode.GUIDE_SPECIFIC) {
            argsB.add(String.valueOf(params.getLong("bid")));
        }
        // Without a "limit" entry -1 is bound, and SQLite treats a negative LIMIT as no limit. So
        // the guide factory without a limit returns every row.
        argsB.add(String.valueOf(params.getInt("limit", -1)));
        return (String[]) argsB.toArray(new String[]{});
    }

    @Override
    protected Multimap<Long, Tag> objectify(Cursor cursor) {
        Multimap<Long, Tag> locations = ArrayListMultimap.create();
        DataHub hub = DataHub.getDataHub(getContext());
        Mode mode = (Mode) getParameters().getSerializable("mode");
        while (cursor.moveToNext()) {
            Tag t = new Tag(hub, cursor.getString(cursor.getColumnIndex("_id")));
            t.setBuildingID(cursor.getLong(cursor.getColumnIndex("building_id")));
            t.setDescription(cursor.getString(cursor.getColumnIndex("description")));
            t.setDisplayName(cursor.getString(cursor.getColumnIndex("displayname")));
            t.setFloor(cursor.getInt(cursor.getColumnIndex("floor")));
            t.setLocation(new LatLong(cursor.getDouble(cursor.getColumnIndex("lat")),
                    cursor.getDouble(cursor.getColumnIndex("lon"))));
            // In GUIDE_SPECIFIC mode every row shares one building, so rows are grouped by floor.
            // In ALL mode they are grouped by building. ArrayListMultimap keeps insertion order
            // per key, so each group stays newest first.
            final long mapKey;
            if (mode == Mode.GUIDE_SPECIFIC) {
                // We want to group locations by floor level if all evicted tags in same guide
                mapKey = t.getFloor();
            } else {
                mapKey = t.getBuildingID();
            }
            locations.put(mapKey, t);
        }
        // The cursor is closed here; callers get only the built map.
        cursor.close();
        return locations;
    }

    /**
     * Creates Bundle for running locations in 1 guide
     *
     * @param guideID Guide ID we want Tags in.
     */
    public static Bundle getLoaderParameters(Long guideID) {
        Bundle bundle = new Bundle();
        // putLong unboxes guideID, so it must not be null.
        bundle.putLong("bid", guideID);
        bundle.putSerializable("mode", Mode.GUIDE_SPECIFIC);
        return bundle;
    }

    /**
     * Creates Bundle for running locations in 1 guide
     *
     * @param guideID Guide ID we want Tags in.
     * @param limit Maximum number of tags returned
     */
    public static Bundle getLoaderParameters(Long guideID, int limit) {
        Bundle bundle = getLoaderParameters(guideID);
        bundle.putInt("limit", limit);
        return bundle;
    }

}
