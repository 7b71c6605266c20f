/*
 * Loads the points of interest of one building and groups them by floor, and also defines the
 * image types used for cached icons. getLoaderParameters stores the building ID under "bid".
 * getQueryArgs binds it to the query, and objectify turns each row into a Poi keyed by its floor.
 * PoiImageType is also used by ImageRetrofitCallback to label stored icon files.
 */
package com.dratetro.app.android.dratetro.core.cache.loader;

import android.database.Cursor;
import android.os.Bundle;

import com.dratetro.app.android.dratetro.core.cache.DataHub;
import com.dratetro.app.android.dratetro.core.data.Poi;
import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PoiLoader extends ACursorAsyncTaskLoader<Multimap<Integer, Poi>> {

    public static Bundle getLoaderParameters(Long guideID) {
        Bundle args = new Bundle();
        args.putLong("bid", guideID);

        return args;
    }

    @Override
    protected String[] getQueryArgs(Bundle args) {
        Preconditions.checkArgument(args.containsKey("bid"), "Parameter bundle must contain 'bid' key.");

        // Only one value is bound. SQLite gives every occurrence of the same named parameter @bid
        // one shared index, so this decimal string fills all three places.
        return new String[] {String.valueOf(args.getLong("bid", -1))};
    }

    @Override
    protected Multimap<Integer, Poi> objectify(Cursor cursor) {
        // ArrayListMultimap keeps every Poi of a floor in cursor order, so one floor key can hold
        // many entries.
        Multimap<Integer, Poi> filterBundle = ArrayListMultimap.create();

        while (cursor != null && cursor.moveToNext()) {
            long buildingID = cursor.getLong(cursor.getColumnIndex("building_id"));
            double latitude = cursor.getDouble(cursor.getColumnIndex("lat"));
            double longitude = cursor.getDouble(cursor.getColumnIndex("lon"));
            int floor = cursor.getInt(cursor.getColumnIndex("floor"));
            String displayName = cursor.getString(cursor.getColumnIndex("displayname"));
            String image = cursor.getString(cursor.getColumnIndex("image"));
            String id = cursor.getString(cursor.getColumnIndex("_id"));
            String categoryHandle = cursor.getString(cursor.getColumnIndex("category_handle"));
            String type = cursor.getString(cursor.getColumnIndex("type"));

            // Each Poi receives the DataHub obtained from this loader's context, along with the
            // row's values.
            Poi cps = new Poi(DataHub.getDataHub(getContext()), categoryHandle, id,
                    latitude, longitude, floor,
                    buildingID, displayName, image, type
            );

            // The floor read from the row is the key, so a row with floor 2 ends up in the
            // collection returned for key 2.
            filterBundle.put(floor, cps);
        }

        if (cursor != null) {
            cursor.close();
        }

        return filterBundle;
    }

    protected PoiLoader() {
        super(null, null, null);
    }

    @Override
    protected String getQuery() {
        // A tag is included when it belongs to the building and is linked, through a keyword equal
        // to a category handle, to a category the building has. The LEFT JOIN keeps tags that have
        // no cached icon, in which case image and type are null. GROUP BY t._id leaves one row per
        // tag even when it matches several categories.
        return "SELECT DISTINCT " +
                "t._id, " +
                "t.building_id, " +
                "t.floor, " +
                "t.lat, " +
                "t.lon, " +
                "t.displayname, " +
                "c.category_handle, " +
                "pc.image, " +
                "pc.type, " +
                "bhc.category_id " +
                "FROM building_has_category AS bhc " +
                "INNER JOIN categories AS c ON (c.category_id = bhc.category_id) " +
                "INNER JOIN keywords AS k ON (k.keyword = c.category_handle) " +
                "INNER JOIN tag_has_keyword AS thk ON (thk.keyword_id = k.id) " +
                "INNER JOIN tagdetails AS t ON (t._id = thk.tag_id) " +
                "LEFT JOIN cache_poi_icon AS pc ON (pc.category_id = bhc.category_id AND pc.building_id = @bid) " +
                "WHERE bhc.building_id = @bid AND t.building_id = @bid GROUP BY t._id";
    }

    public enum PoiImageType {
        SVG, PNG, JPG, ERROR, UNKNOWN;

        @NotNull
        public static PoiImageType get(@Nullable String contentType) {
            if (contentType == null) {
                return ERROR;
            }
            switch (contentType) {
                case "image/svg+xml":
                    return SVG;
                case "image/png":
                    return PNG;
                case "image/jpg":
                case "image/jpeg":
                    return JPG;
                default:
                    return ERROR;
            }
        }
    }
}
