/*
 * Turns a loader request Bundle into SQL text, picks the loader class that will run it, and routes
 * finished results to a typed handler. onCreateLoader reads the loader type from the Bundle. It
 * writes query keys such as "SQL", "SQL Extra" and "SQL Alternative", their argument arrays and a
 * cache strategy back into the same Bundle. It then hands that Bundle, the context and the cache
 * database to the new loader. onLoadFinished accepts only DratetroLoader instances and forwards
 * them to the abstract overload that subclasses implement.
 */
package com.dratetro.app.android.dratetro.core.cache;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.DatabaseUtils;
import android.os.Bundle;

import com.dratetro.app.android.dratetro.core.DratetroManager;
import com.dratetro.app.android.dratetro.core.R;
import com.dratetro.app.android.dratetro.core.Utils;
import com.dratetro.app.android.dratetro.core.cache.loader.AwesomeLoader;
import com.dratetro.app.android.dratetro.core.data.Tag;
import com.dratetro.app.android.dratetro.core.persistence.database.CacheDatabaseHelper;
import com.dratetro.cps.helper.LatLong;
import com.google.common.base.Preconditions;

import net.sqlcipher.database.SQLiteException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class LoaderCallback implements LoaderManager.LoaderCallbacks<LoaderResult> {
    private static final Logger logger = LoggerFactory.getLogger(LoaderCallback.class);
    /**
     * Protected so that subclasses can use it. It is also passed to every loader this class
     * creates.
     */
    protected final Context context;
    /**
     * The cache database that is handed unchanged to every loader built in onCreateLoader.
     */
    private final CacheDatabaseHelper database;

    public LoaderCallback(Context context, CacheDatabaseHelper cacheDatabase) {
        this.context = context;
        this.database = cacheDatabase;
    }

    /**
     * args must contain "dratetro.loader.id", which picks the query set, and "callbackID"; if
     * either is missing, checkArgument throws IllegalArgumentException. args is changed in place,
     * and the loader built from the same Bundle reads the SQL keys written here.
     */
    @Override
    public final Loader<LoaderResult> onCreateLoader(int id, Bundle args) {
        Preconditions.checkArgument(args.containsKey("dratetro.loader.id"));
        Preconditions.checkArgument(args.containsKey("callbackID"));
        int arg = args.getInt("dratetro.loader.id");
        // If get returns null, the switch below throws NullPointerException, because Java cannot
        // switch on a null enum.
        DataHub.Loaders loaderType = DataHub.Loaders.get(arg);

        logger.trace("Creating DratetroLoader for type {}", loaderType);

        switch (loaderType) {
            case BUILDINGIMAGELOADER:
                // The strategy is stored as an enum ordinal, so whoever reads it must map the int
                // back by position. Reordering the CacheLookupStrategy constants would change what
                // a stored value means.
                args.putInt("CACHE LOOKUP STRATEGY", DratetroLoader.CacheLookupStrategy.FILESYSTEM_OPTIONAL_API.ordinal());
                DratetroManager.getInstance();
                // This case always ends by throwing, so no loader is returned for it. The strategy
                // key written above stays in the caller's Bundle.
                throw new RuntimeException("This is obsolete and should not be used!");

            case BUILDINGSLOADER: {
                DratetroManager dratetroManager = DratetroManager.getInstance();
                Tag currentTag = dratetroManager.getCurrentTag();
                String presentIndoor;
                if (currentTag != null) {
                    try {
                        // A database that has not been set up yet raises SQLiteException. That is
                        // treated the same as having no current tag.
                        presentIndoor = DataHub.getDataHub(context).getRootTagForBuildingID(currentTag.getBuildingID());
                    } catch (SQLiteException e) {
                        // An empty root tag id escapes to '' below. No root tag equals it, so no
                        // building is moved up by the current-tag ordering.
                        presentIndoor = "";
                        logger.warn("Database has not been initialized yet.");
                    }
                } else {
                    presentIndoor = "";
                }

                // for ordering by distance, get a quick-and-dirty position
                String orderBy;
                String distance;
                LatLong pos = Utils.getNetworkLocation(context);
                if (pos == null) {
                    // The constant keeps the distance column in both query branches, so the column
                    // set is the same whether or not a position exists.
                    distance = "0";
                    orderBy = " ORDER BY name COLLATE NOCASE ";
                } else {
                    // The coordinates are inlined as text. For example, a position of 48.1, 11.5
                    // gives "distance( lat, lon, 48.1, 11.5)", and the value is computed for each
                    // row.
                    distance = "distance( lat, lon, " + pos.latitude + ", " + pos.longitude + ")";
                    orderBy = " ORDER BY distance";
                }

                // sqlEscapeString wraps the value in single quotes and doubles any quote inside
                // it. For example, "" becomes '' and it's becomes 'it''s', so it can be spliced
                // into the SQL text below.
                String presentIndoorId = DatabaseUtils.sqlEscapeString(presentIndoor);
                // Unions buildings stored on the device (ondevice '1', joined to their address and
                // to their root tag, the tag with no parent) with building_list rows not on the
                // device. Those list rows must have been updated within the last 86400 * 1000 ms,
                // which is 24 hours. The outer ORDER BY puts on-device rows first, then the
                // building whose root tag matches the current one.
                args.putString("SQL",
                        "SELECT * FROM (" +
                                "SELECT " +
                                "b.id AS _id, " +
                                "b.name as name, " +
                                "(a.thoroughfare || ' ' || a.thoroughfare_no || '\n' ||" +
                                "a.postalcode || ' ' || a.city ) AS  address, " + distance + " as distance, " +
                                "'1' AS ondevice, " +
                                "t.id AS roottag " +
                                "FROM building AS b " +
                                "JOIN address AS a ON (b.address_id = a.id)" +
                                "JOIN tag AS t ON (b.id = t.building_id AND t.parent_id is null) " +
                                " UNION " +
                                "SELECT bl.id AS _id, bl.name, bl.address," + distance + " AS distance, " +
                                "'0' AS ondevice, " +
                                "bl.roottag " +
                                "FROM building_list AS bl " +
                                "WHERE bl.id NOT IN (SELECT id FROM building) AND " +
                                "bl.updated >= " + (System.currentTimeMillis() - 86400* 1000L) +orderBy+
                                " )" +
                                "ORDER BY ondevice DESC, (roottag = " + presentIndoorId + ") DESC ");
                // Reads only from building_list, with the same 24-hour window and the same
                // ordering as the second half of the main query.
                args.putString("SQL Alternative",
                        "SELECT bl.id AS _id, bl.name, bl.address, " + distance + " AS distance, " +
                                "'0' AS ondevice, bl.roottag FROM building_list AS bl " +
                                "WHERE bl.updated >= " + (System.currentTimeMillis() - 86400*  1000L) + orderBy
                );
                // Null arguments, because every value in these queries is inlined into the text.
                args.putStringArray("SQL Arguments", null);
                args.putInt("CACHE LOOKUP STRATEGY", DratetroLoader.CacheLookupStrategy.CACHE_MERGE_API.ordinal());

                // Like the image case, this case writes its keys and then always throws instead of
                // returning a loader.
                DratetroManager.getInstance();
                throw new RuntimeException("This is obsolete and should not be used!");
            }

            case ROOMSLOADER:
                // The LEFT JOINs give one row per room corner, so a room with four corners yields
                // four rows. Ordering by r.id and then rhc.ord keeps each room's rows together and
                // in corner order. A room with no corners still yields one row, with null lat and
                // lon. The two placeholders are building and then floor, and this case writes no
                // "SQL Arguments" for them.
                args.putString("SQL",
                       "" +
                                "SELECT " +
                                "id AS room_id, " +
                                "room_name, " +
                                "room_handle, " +
                                "room_uri, " +
                                "" +
                                "rhc.lat, " +
                                "rhc.lon, " +
                                ""+
                                "rhs.color, " +
                                "rhs.bgcolor, " +
                                "rhs.textcolor, " +
                                ""+
                                "thr.tag_id " +
                                "FROM room AS r " +
                                "LEFT JOIN room_has_corners AS rhc ON (r.id = rhc.room_id) " +
                                "LEFT JOIN room_has_settings AS rhs ON (r.id = rhs.room_id) " +
                                "LEFT OUTER JOIN tag_has_room AS thr ON (r.id = thr.room_id) " +
                                "WHERE building_id = ? " +
                                " AND floor = ? " +
                                "ORDER BY r.id, rhc.ord"
                );
                break;

            case DESTINATIONLOADER:
                // Defines the tagdetails view that both queries below join on. Each attribute
                // (displayname, description, floor, hideFromSearch) is turned into a column by its
                // own LEFT OUTER JOIN, so a missing attribute becomes null instead of dropping the
                // tag. Because of IF NOT EXISTS, an existing view keeps its old definition if this
                // text changes.
                args.putString("SQL Extra", "CREATE VIEW IF NOT EXISTS tagdetails AS SELECT DISTINCT tag.id AS _id," +
                        " tag.parent_id, floor, building.name AS building_name, tag.building_id, displayname, description," +
                        " nodes.lat AS lat, nodes.lon AS lon, hideFromSearch " +
                        "FROM tag " +
                        "JOIN building ON (tag.building_id = building.id) " +
                        "JOIN nodes ON (tag.node_id = nodes.node_id AND tag.building_id = nodes.building_id) " +
                        "LEFT OUTER JOIN (SELECT tag_id AS attr1_id, attribute_value AS displayname " +
                        "FROM tag_has_attributes WHERE attribute_name LIKE 'displayname') ON tag.id = attr1_id " +
                        "LEFT OUTER JOIN (SELECT tag_id AS attr2_id, attribute_value AS description " +
                        "FROM tag_has_attributes WHERE attribute_name LIKE 'description') ON tag.id = attr2_id " +
                        "LEFT OUTER JOIN (SELECT tag_id AS attr3_id, attribute_value AS floor " +
                        "FROM tag_has_attributes WHERE attribute_name LIKE 'floor') ON tag.id = attr3_id " +
                        "LEFT OUTER JOIN (SELECT tag_id AS attr4_id, attribute_value AS hideFromSearch " +
                        "FROM tag_has_attributes WHERE attribute_name LIKE 'hideFromSearch') ON tag.id = attr4_id;");
                // Lists the quick-search destinations attached to exactly the given tag. Rows
                // without a display name are skipped. GROUP BY removes duplicate destinations, and
                // the result is sorted case-insensitively by name.
                args.putString("SQL", "" +
                        "SELECT thq.destination AS _id, tagdetails.displayname AS displayname, tagdetails.floor AS floor," +
                        " tagdetails.lat AS lat, tagdetails.lon AS lon " +
                        "FROM tag_has_quicksearch AS thq " +
                        "JOIN tagdetails ON (thq.destination = tagdetails._id) " +
                        "WHERE thq.tag_id = ? " +
                        "AND displayname IS NOT NULL " +
                        "GROUP BY thq.destination " +
                        "ORDER BY displayname COLLATE NOCASE");
                // Binds the single placeholder to "dratetro.tag.id".
                args.putStringArray("SQL Arguments", new String[]{args.getString("dratetro.tag.id")});

                // Matches destinations attached to the parent of any tag whose id contains the
                // given text, rather than to the tag itself.
                args.putString("SQL Alternative",
                        "SELECT DISTINCT quicksearches.destination AS _id, tagdetails.displayname AS displayname, tagdetails.floor AS floor," +
                        " tagdetails.lat AS lat, tagdetails.lon AS lon " +
                        "FROM tag_has_quicksearch quicksearches " +
                        "JOIN tag ON quicksearches.tag_id = tag.parent_id " +
                        " JOIN tagdetails ON (quicksearches.destination = tagdetails._id) " +
                        "WHERE tag.id LIKE ? " +
                        "AND displayname IS NOT NULL " +
                        "GROUP BY quicksearches.destination " +
                        "ORDER BY displayname COLLATE NOCASE");
                // In LIKE, "%%" acts the same as a single "%". For example, tag id 42 gives
                // "%%42%%", which also matches 142 or 4200.
                args.putStringArray("SQL Alternative Arguments", new String[]{"%%" + args.getString("dratetro.tag.id") + "%%"});
                break;

            case POISLOADER:
                // The INNER JOINs drop any tag that lacks a floor attribute, a displayname
                // attribute, a keyword or a node. A keyword counts only if it is a category handle
                // of the same building. Its four placeholders are building, floor, building and
                // floor in that order, and this case writes no arguments for them.
                args.putString("SQL", "SELECT " +
                        "n.lat, " +
                        "n.lon, " +
                        "k.keyword, " +
                        "t.id, " +
                        "tha.attribute_value AS floor, " +
                        "nameAttr.attribute_value AS displayname " +
                        "FROM tag AS t " +
                        "INNER JOIN tag_has_attributes AS tha ON (t.id = tha.tag_id AND tha.attribute_name = 'floor') " +
                        "INNER JOIN tag_has_attributes AS nameAttr ON (t.id = nameAttr.tag_id AND nameAttr.attribute_name = 'displayname') " +
                        "INNER JOIN tag_has_keyword AS thk ON (t.id = thk.tag_id) " +
                        "INNER JOIN keywords AS k ON (thk.keyword_id = k.id) " +
                        "INNER JOIN nodes AS n ON (n.node_id = t.node_id AND n.building_id = t.building_id) " +
                        "INNER JOIN building_has_category AS bhc ON (bhc.building_id = t.building_id)" +
                        "WHERE t.building_id = ? " +
                        "AND floor = ? " +
                        "AND k.keyword IN " +
                        "(SELECT c.category_handle FROM building_has_category AS bhc " +
                        "INNER JOIN categories AS c ON (c.category_id = bhc.category_id) " +
                        "WHERE building_id = ? " +
                        "AND floor = ?) " +
                        "GROUP BY t.id, n.lat, n.lon");
                break;

            case STOREDTAGSLOADER:
                // The same view definition as in DESTINATIONLOADER. Whichever of the two runs
                // first creates the view.
                args.putString("SQL Extra", "CREATE VIEW IF NOT EXISTS tagdetails AS SELECT DISTINCT tag.id AS _id," +
                        " tag.parent_id, floor, building.name AS building_name, tag.building_id, displayname, description," +
                        " nodes.lat AS lat, nodes.lon AS lon, hideFromSearch " +
                        "FROM tag " +
                        "JOIN building ON (tag.building_id = building.id) " +
                        "JOIN nodes ON (tag.node_id = nodes.node_id AND tag.building_id = nodes.building_id) " +
                        "LEFT OUTER JOIN (SELECT tag_id AS attr1_id, attribute_value AS displayname " +
                        "FROM tag_has_attributes WHERE attribute_name LIKE 'displayname') ON tag.id = attr1_id " +
                        "LEFT OUTER JOIN (SELECT tag_id AS attr2_id, attribute_value AS description " +
                        "FROM tag_has_attributes WHERE attribute_name LIKE 'description') ON tag.id = attr2_id " +
                        "LEFT OUTER JOIN (SELECT tag_id AS attr3_id, attribute_value AS floor " +
                        "FROM tag_has_attributes WHERE attribute_name LIKE 'floor') ON tag.id = attr3_id " +
                        "LEFT OUTER JOIN (SELECT tag_id AS attr4_id, attribute_value AS hideFromSearch " +
                        "FROM tag_has_attributes WHERE attribute_name LIKE 'hideFromSearch') ON tag.id = attr4_id;");
                String sqlQuery;
                // The resource string is used as the strftime format for the "modified" column.
                // The raw value is still returned as dateTemp.
                String dateString = context.getString(R.string.datetimeFormat);
                sqlQuery = "SELECT tagdetails.*, modified AS dateTemp, strftime('" + dateString + "', modified ) AS modified_result FROM tagdetails JOIN cache_stored_tags ON (tagdetails._id = cache_stored_tags.tag_id)";

                if (args.containsKey("buildingID")) {
                    // The id is read with getLong and inlined. For example, 7 gives " WHERE
                    // building_id=7". Without the key, stored tags of all buildings are listed.
                    sqlQuery += " WHERE building_id=" + args.getLong("buildingID");
                }
                // Most recently modified first. The ORDER BY is added before LIMIT because SQL
                // requires that order.
                sqlQuery += " ORDER BY modified DESC";
                if (args.containsKey("sql_limit")) {
                    // For example, sql_limit 5 appends " LIMIT 5", which keeps the five newest
                    // stored tags.
                    sqlQuery += " LIMIT " + args.getInt("sql_limit");
                }

                args.putString("SQL", sqlQuery);
        }

        // Only DESTINATIONLOADER gets an AwesomeLoader; every other type gets a DratetroLoader.
        if (loaderType == DataHub.Loaders.DESTINATIONLOADER) {
            return new AwesomeLoader(context, database, args);
        } else {
            return new DratetroLoader(context, database, args);
        }
    }

    /**
     * Any loader that is not a DratetroLoader is logged and then rejected with a RuntimeException.
     */
    @Override
    public void onLoadFinished(Loader<LoaderResult> loader, LoaderResult loaderResult) {
        // The cast makes Java pick the abstract DratetroLoader overload. Without it, this call
        // would resolve to this same method and recurse.
        if (loader instanceof DratetroLoader) {
            DratetroLoader l = (DratetroLoader) loader;
            onLoadFinished(l, loaderResult);
        } else {
            logger.error("Wrong type of Loader, use DratetroLoader instead!");
            throw new RuntimeException("Wrong type of Loader, use DratetroLoader instead!");
        }
    }

    /**
     * Subclasses receive the result here, and may need to check getException before using getData.
     */
    public abstract void onLoadFinished(DratetroLoader loader, LoaderResult loaderResult);
}
