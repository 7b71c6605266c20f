/*
 * Resolves each scanned beacon to its building from the cached beacon tables, on a background task
 * created with a callback. Each beacon yields one Result, in input order. When both guide tables
 * exist, the match uses all three identifiers and adds name, tag id and image URI. Otherwise
 * building_has_ap supplies only the building id, matched by major and minor. All fields stay null
 * when nothing matches.
 */
package com.dratetro.app.android.dratetro.core.cache.loader;

import android.database.Cursor;

import com.dratetro.app.android.dratetro.core.AsyncTask;
import com.dratetro.app.android.dratetro.core.cache.CacheUtils;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.altbeacon.beacon.Beacon;

public final class BeaconBuildingIdDbQueryTask extends AsyncTask<Beacon, List<BeaconBuildingIdDbQueryTask.Result>> {
    private static final String QUERY = "SELECT building_id"
            + ", tag_id"
            + ", name"
            + ", image_uri "
            + "FROM cache_guide_beacons AS gbs "
            + "JOIN guide_list AS b "
            + "ON (gbs.building_id = b._id) "
            + "WHERE uuid = @uuid "
            + "AND major = @major "
            + "AND minor = @minor ;";

    private final SQLiteDatabase database;

    public BeaconBuildingIdDbQueryTask(SQLiteDatabase database, Callback<List<BeaconBuildingIdDbQueryTask.Result>> callback) {
        super(callback);
        this.database = database;
    }

    @Override
    protected List<Result> doInBackground(Beacon... beacons) {
        List<Result> result = new ArrayList<>(beacons.length);

        for (Beacon b : beacons) {
            String buildingName = null;
            String tagId = null;
            String imageUri = null;
            Long bid = null;

            // The access point table is consulted only when a guide table is missing, not when the
            // guide tables exist but hold no match.
            if (CacheUtils.doesTableExists(database, "cache_guide_beacons")
                    && CacheUtils.doesTableExists(database, "guide_list")) {
                // Id1, Id2 and Id3 are bound in string form as uuid, major and minor.
                String[] args = new String[]{
                        b.getId1().toString(), b.getId2().toString(), b.getId3().toString()
                };

                Cursor cursor = database.rawQuery(QUERY, args);
                // Only the first matching row is read.
                if (cursor.moveToFirst()) {
                    buildingName = cursor.getString(cursor.getColumnIndex("name"));
                    tagId = cursor.getString(cursor.getColumnIndex("tag_id"));
                    imageUri = cursor.getString(cursor.getColumnIndex("image_uri"));
                    bid = cursor.getLong(cursor.getColumnIndex("building_id"));
                }
                cursor.close();
            } else if (CacheUtils.doesTableExists(database, "building_has_ap")) {
                String[] args = new String[] {
                        b.getId2().toString(), b.getId3().toString()
                };
                // Id1 is not used on this path, so beacons sharing major and minor resolve alike;
                // only the first row's building_id is read.
                Cursor c = database.query("building_has_ap", new String[] {
                        "building_id"
                }, "major = @major AND minor = @minor;",
                        args, "id", null, null);
                if (c.moveToFirst()) {
                    bid = c.getLong(0);
                }
                c.close();
            }
            // Added even without a match, so the output has one entry per input beacon.
            result.add(new Result(b, bid, buildingName, tagId, imageUri));
        }

        return result;
    }


    /**
     * Copies the beacon through Beacon's copy constructor and adds the resolved building fields,
     * keeping the beacon identifiers next to the lookup result.
     */
    public static class Result extends Beacon {
        private final Long guideID; // building id
        private final String name; // building name
        private final String tagID;
        private final String imageUri;
        Result(Beacon b, Long buildingID, String name, String tagID, String uri) {
            super(b);
            guideID = buildingID;
            this.name = name;
            this.tagID = tagID;
            imageUri = uri;
        }

        public Long getGuideID() {
            return guideID;
        }

        public String getImageUri() {
            return imageUri;
        }

        public String getName() {
            return name;
        }

        public String getTagID() {
            return tagID;
        }
    }
}
