/*
 * Defines the schema of the app's encrypted SQLite database as a sealed hierarchy of objects, each
 * holding a table or view name and constants for its column names, which other code uses to build
 * queries. Objects that extend Creatable also carry the DDL in `create`.
 * `Creatable.create(database)` runs that statement first, then the `Initialisable` statement if
 * the object implements it, then every `Indexable` index statement. Nested objects group child
 * tables under the table they reference, and their DDL reads the parent's `tableName` and column
 * constants, so the two stay in step. Enums beside the tables turn stored or received strings into
 * typed values, and `Methods` renders SQL function calls with result aliases for select lists.
 */
package com.dratetro.app.android.dratetro.base.persistence.database

import androidx.annotation.Keep
import com.dratetro.app.android.dratetro.base.simplification.Cursors
import com.google.common.base.Joiner
import com.google.gson.annotations.SerializedName
import java.util.Locale
import net.sqlcipher.database.SQLiteDatabase

/**
 * Root of every table, view and join-table descriptor. `tableName` is the identifier used both in
 * DDL strings and in queries elsewhere. Objects that extend Tables directly only expose names;
 * this class has no create statement for them.
 */
sealed class Tables(val tableName: String) {

    /**
     * Descriptor whose table, view or virtual table is built by executing `create`. Every `create`
     * string in this file uses IF NOT EXISTS, so running it on an existing database leaves the
     * existing object and its rows as they are, and an edited definition does not alter a table
     * that already exists.
     */
    sealed class Creatable(tableName: String) : Tables(tableName) {

        /**
         * Order matters: the table must exist before an initialising statement or an index on it
         * can run. Each execSQL runs on its own, so if one throws, the later statements are
         * skipped and the earlier ones stay applied unless the caller wraps the call in a
         * transaction.
         */
        open fun create(database: SQLiteDatabase) {
            // `create` is a computed getter, so its string is rebuilt from the current constants
            // on each call.
            database.execSQL(create)
            // `this is Initialisable` smart-casts the object, so `initialise` can be read without
            // a cast.
            if (this is Initialisable) {
                database.execSQL(initialise)
            }
            // Index statements run in list order. Every index string in a Creatable object here
            // uses IF NOT EXISTS, so repeated calls do not fail on an index that already exists.
            if (this is Indexable) {
                indices.forEach { database.execSQL(it) }
            }
        }

        // Statement that creates the table or view
        internal abstract val create: String
    }

    /**
     * Mix-in for a Creatable object that needs one more statement right after its table is
     * created. `create` reads it only through the type check, so an object outside Creatable that
     * implements it never has the statement run.
     */
    interface Initialisable {
        val initialise: String
    }

    /**
     * Mix-in listing CREATE INDEX statements for a table. `Creatable.create` runs them only when
     * the implementing object is also a Creatable.
     */
    interface Indexable {
        val indices: List<String>
    }

    /**
     * Tag table descriptor. Tag ids are text; the foreign keys in cache_tag_has_image and
     * region_has_tag declare their tag_id columns as TEXT. A tag points at a routing node through
     * node_id, and the Details view joins it to that node.
     */
    object Tag : Tables("tag") {

        const val id = "id"
        const val group = "group_id"
        const val parent = "parent_id"
        const val node = "node_id"
        /**
         * The Kotlin names in this file say guide where the columns say building;
         * `Guide.tableName` itself is "building".
         */
        const val guideID = "building_id"

        /**
         * Key-value store of tag properties: each row holds one attribute name and its value for
         * one tag. The Details view turns selected attribute names into columns.
         */
        object Attributes : Tables("tag_has_attributes") {
            const val tag = "tag_id"
            const val name = "attribute_name"
            const val value = "attribute_value"

            /**
             * Attribute names as stored in attribute_name. The view SQL interpolates these
             * constants, so `toString` decides which text appears in the query.
             */
            enum class Name(private val key: String) {
                FLOOR("floor"),
                DISPLAY_NAME("displayname"),
                DESCRIPTION("description"),
                TRANSITION_TYPE("transitionType"),
                CLUSTER_PRIORITY("clusterPriority"),
                IMAGE_SIZE("iconSize"),
                IMAGE_TYPE("mapImageType"),
                IMAGE_CATEGORY("forceImageCategoryId"),
                HIDDEN("hideFromSearch"),
                SHOW_POI_TITLE("showPoiTitle"),
                ACCESSIBILITY_DESCRIPTION("accessibilityDescription");

                /**
                 * Returns the stored key, so "$DISPLAY_NAME" becomes displayname. `name` still
                 * gives the constant name, so `valueOf` accepts "DISPLAY_NAME" but not
                 * "displayname".
                 */
                override fun toString(): String = key
            }

            /**
             * Known values of particular attributes: ROOM goes with the image type attribute, and
             * the other three go with the transition type attribute. `toString` is not overridden,
             * so interpolating a constant yields its name, such as STEPS, not steps.
             */
            enum class Value(attributeName: Name, value: Any) {
                ROOM(Name.IMAGE_TYPE, "room"),
                STEPS(Name.TRANSITION_TYPE, "steps"),
                ELEVATOR(Name.TRANSITION_TYPE, "elevator"),
                HILL(Name.TRANSITION_TYPE, "hill");
            }

        }

        /**
         * View with one row per tag, joined with its building name, node coordinates and selected
         * attributes. The inner joins to building and nodes leave out any tag without a matching
         * building row or node. Each LEFT OUTER JOIN keeps tags that lack that attribute and gives
         * NULL in its column. If a tag has two rows for the same attribute, the join yields one
         * view row per value. For example, displayname values X and Y give two rows, because
         * DISTINCT removes only rows that are identical in every column.
         */
        object Details : Creatable("tagdetails") {
            const val id = "id"
            const val parent = "parent_id"
            /**
             * Filled from the floor attribute's attribute_value, not from a Tag column, so it
             * carries whatever text was stored and is NULL when the attribute is absent.
             */
            const val floor = "floor"
            /**
             * Taken from the tag row, while guideName comes from the joined building row whose id
             * equals it.
             */
            const val guideID = "building_id"
            const val guideName = "building_name"
            const val name = "displayname"
            const val description = "description"
            const val accessibilityDescription = "accessibility_description"
            /**
             * Both coordinates come from the nodes row that matches the tag on both node_id and
             * building_id, because node ids are only matched together with the building.
             */
            const val latitude = "lat"
            const val longitude = "lon"
            /**
             * This and the names below are the pivoted attribute columns. Their aliases are
             * spelled as literals in the view text, so renaming a constant here does not rename
             * the view column.
             */
            const val hidden = "hideFromSearch"
            const val clusterPriority = "clusterPriority"
            const val mapImageType = "mapImageType"
            const val showPoiTitle = "showPoiTitle"
            const val iconSize = "iconSize"

            /**
             * Each attribute filter compares attribute_name with LIKE against the key from
             * Attributes.Name. SQLite's LIKE ignores ASCII case, so a stored name such as
             * DisplayName also matches. A key that contained % or _ would match as a wildcard.
             */
            override val create: String
                get() = """
                    CREATE VIEW IF NOT EXISTS $tableName AS 
                    SELECT DISTINCT 
                        ${Tag.tableName}.id AS id,
                        ${Tag.tableName}.parent_id,
                        floor,
                        ${Guide.tableName}.name AS building_name,
                        ${Tag.tableName}.building_id,
                        displayname,
                        description,
                        accessibility_description,
                        n.lat AS lat,
                        n.lon AS lon,
                        hideFromSearch,
                        clusterPriority,
                        mapImageType,
                        showPoiTitle,
                        iconSize
                    FROM ${Tag.tableName} 
                    JOIN ${Guide.tableName} ON (${Tag.tableName}.building_id = ${Guide.tableName}.id) 
                    JOIN ${Node.tableName} AS n ON (${Tag.tableName}.node_id = n.node_id AND ${Tag.tableName}.building_id = n.building_id) 
                    LEFT OUTER JOIN (SELECT tag_id AS attr1_id, attribute_value AS displayname FROM ${Attributes.tableName} WHERE attribute_name LIKE '${Attributes.Name.DISPLAY_NAME}') ON ${Tag.tableName}.id = attr1_id 
                    LEFT OUTER JOIN (SELECT tag_id AS attr2_id, attribute_value AS description FROM ${Attributes.tableName} WHERE attribute_name LIKE '${Attributes.Name.DESCRIPTION}') ON ${Tag.tableName}.id = attr2_id 
                    LEFT OUTER JOIN (SELECT tag_id AS attr3_id, attribute_value AS floor FROM ${Attributes.tableName} WHERE attribute_name LIKE '${Attributes.Name.FLOOR}') ON ${Tag.tableName}.id = attr3_id
                    LEFT OUTER JOIN (SELECT tag_id AS attr4_id, attribute_value AS hideFromSearch FROM ${Attributes.tableName} WHERE attribute_name LIKE '${Attributes.Name.HIDDEN}') ON ${Tag.tableName}.id = attr4_id
                    LEFT OUTER JOIN (SELECT tag_id AS attr5_id, attribute_value AS clusterPriority FROM ${Attributes.tableName} WHERE attribute_name LIKE '${Attributes.Name.CLUSTER_PRIORITY}') ON ${Tag.tableName}.id = attr5_id
                    LEFT OUTER JOIN (SELECT tag_id AS attr6_id, attribute_value AS showPoiTitle FROM ${Attributes.tableName} WHERE attribute_name LIKE '${Attributes.Name.SHOW_POI_TITLE}') ON ${Tag.tableName}.id = attr6_id
                    LEFT OUTER JOIN (SELECT tag_id AS attr7_id, attribute_value AS mapImageType FROM ${Attributes.tableName} WHERE attribute_name LIKE '${Attributes.Name.IMAGE_TYPE}') ON ${Tag.tableName}.id = attr7_id
                    LEFT OUTER JOIN (SELECT tag_id AS attr8_id, attribute_value AS iconSize FROM ${Attributes.tableName} WHERE attribute_name LIKE '${Attributes.Name.IMAGE_SIZE}') ON ${Tag.tableName}.id = attr8_id
                    LEFT OUTER JOIN (SELECT tag_id AS attr9_id, attribute_value AS accessibility_description FROM ${Attributes.tableName} WHERE attribute_name LIKE '${Attributes.Name.ACCESSIBILITY_DESCRIPTION}') ON ${Tag.tableName}.id = attr9_id
                """
        }

        /**
         * Column names of the tag_has_quicksearch table, which attaches an icon, destination and
         * color to a tag.
         */
        object QuickDestination : Tables("tag_has_quicksearch") {
            const val tag = "tag_id"
            const val iconID = "icon_id"
            const val destination = "destination"
            const val color = "color"
        }

        /**
         * Join table between tags and keyword ids. Category.Details follows it from keywords to
         * tags.
         */
        object Keywords : Tables("tag_has_keyword") {
            const val tag = "tag_id"
            const val keyword = "keyword_id"
        }

        /**
         * Cache that attaches one image to a tag within a guide. tag_id is NOT NULL UNIQUE, so a
         * tag has at most one row here, and a second plain insert for the same tag fails with a
         * constraint error.
         */
        object Image : Creatable("cache_tag_has_image"), Indexable {
            const val tagID = "tag_id"
            const val guideID = "guide_id"
            const val imageID = "image_id"

            /**
             * Speeds up lookups and deletes filtered by image_id, which the unique tag_id column
             * does not cover.
             */
            override val indices: List<String>
                get() = listOf("CREATE INDEX IF NOT EXISTS cthi__image_idBTREE ON $tableName($imageID)")

            override val create: String
                get() = """
                    CREATE TABLE IF NOT EXISTS $tableName (
                        $tagID TEXT NOT NULL UNIQUE,  
                        $guideID INTEGER NOT NULL,
                        $imageID INTEGER NOT NULL,
                        FOREIGN KEY ($tagID) REFERENCES ${Tag.tableName}(id), 
                        FOREIGN KEY ($guideID) REFERENCES ${Guide.tableName}(id), 
                        FOREIGN KEY ($imageID) REFERENCES ${Images.tableName}(id)
                    );
                """
        }

        /**
         * Saved destinations. tag_id is UNIQUE but nullable; SQLite treats NULLs as distinct, so
         * any number of entries without a tag may coexist, while each tag can be saved only once.
         */
        object Saved : Creatable("cache_saved_destinations"), Indexable {
            const val id = "id"
            const val tag = "tag_id"
            const val guideID = "guide_id"
            const val name = "name"
            const val latitude = "latitude"
            const val longitude = "longitude"
            const val floor = "floor"
            /**
             * Defaults to CURRENT_TIMESTAMP, which SQLite stores as UTC text in the form
             * YYYY-MM-DD HH:MM:SS.
             */
            const val modified = "modified"

            /**
             * Composite index with guide_id first. It serves filters on guide_id alone or on
             * guide_id together with tag_id, but not a filter on tag_id alone.
             */
            override val indices: List<String>
                get() = listOf("CREATE INDEX IF NOT EXISTS csd__guidetagBTREE ON $tableName($guideID, $tag)")

            /**
             * UNIQUE(latitude, longitude, floor) blocks a second saved entry at the same point and
             * floor. Rows with a NULL coordinate never clash with each other, because NULLs are
             * distinct in unique constraints. Inside this object, $id is this object's id, whose
             * value "id" names the tag table's key column.
             */
            override val create: String
                get() = """
                    CREATE TABLE IF NOT EXISTS $tableName (
                        $id INTEGER PRIMARY KEY, 
                        $tag TEXT UNIQUE, 
                        $guideID INTEGER NOT NULL,
                        $name TEXT, 
                        $latitude REAL,
                        $longitude REAL,
                        $floor INTEGER NOT NULL DEFAULT 0, 
                        $modified TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP, 
                        FOREIGN KEY ($tag) REFERENCES ${Tag.tableName}($id),
                        FOREIGN KEY ($guideID) REFERENCES ${Guide.tableName}($id),
                        UNIQUE($latitude, $longitude, $floor)
                    );
                """
        }

    }

    /**
     * Namespace only. POI is not a Tables subclass and has no table name of its own.
     */
    object POI {
        /**
         * Cache that links a POI category in a guide to an image. The UNIQUE triple allows several
         * images per category and guide, but not the same image twice for the same pair.
         */
        object Image : Creatable("cache_poi_has_image"), Indexable {
            const val categoryID = "category_id"
            const val guideID = "guide_id"
            const val imageID = "image_id"

            override val indices: List<String>
                get() = listOf("CREATE INDEX IF NOT EXISTS cphi__image_idBTREE ON $tableName($imageID)")

            override val create: String
                get() = """
                    CREATE TABLE IF NOT EXISTS $tableName (
                        $categoryID INTEGER NOT NULL,
                        $guideID INTEGER NOT NULL,
                        $imageID INTEGER NOT NULL,
                        FOREIGN KEY ($categoryID) REFERENCES ${Category.tableName}(category_id), 
                        FOREIGN KEY ($guideID) REFERENCES ${Guide.tableName}(id), 
                        FOREIGN KEY ($imageID) REFERENCES ${Images.tableName}(id),
                        UNIQUE ($imageID, $guideID, $categoryID)
                    );
                """
        }
    }

    /**
     * Postal address rows. Every field except the administrative area is NOT NULL, so an insert
     * must supply all of them. Guide.List refers to this table through address_id.
     */
    object Address : Creatable("address") {
        const val id = "id"
        const val thoroughfare = "thoroughfare"
        const val thoroughfareNo = "thoroughfare_no"
        const val city = "city"
        const val postalCode = "postalcode"
        const val longitude = "lon"
        const val latitude = "lat"
        const val adminArea = "administrativarea"

        override val create: String
            get() = """
                CREATE TABLE IF NOT EXISTS $tableName (
                    $id INTEGER PRIMARY KEY,
                    $thoroughfare TEXT NOT NULL,
                    $thoroughfareNo TEXT NOT NULL,
                    $city TEXT NOT NULL,
                    $postalCode TEXT NOT NULL,
                    $longitude REAL NOT NULL,
                    $latitude REAL NOT NULL,
                    $adminArea TEXT
                );
            """
    }

    /**
     * Guide descriptor on the building table. Most cache tables below hold a foreign key to its id
     * column.
     */
    object Guide : Tables("building") {

        const val id = "id"
        const val name = "name"
        const val addressID = "address_id"

        /**
         * One metadata row per guide, enforced by UNIQUE(building_id). creation_time is filled
         * automatically, while access, update and notification times stay NULL until written. In
         * the foreign key, $id resolves to the enclosing Guide.id; wherever $id appears in this
         * file without a local id, it resolves to an enclosing object's id, and each one is "id".
         */
        object Metadata : Creatable("cache_guide_metadata") {
            const val guideID = "building_id"
            const val accessTime = "access_time"
            const val creationTime = "creation_time"
            const val updateTime = "update_time"
            const val notificationTime = "notification_time"

            override val create: String
                get() = """
                    CREATE TABLE IF NOT EXISTS $tableName (  
                        $guideID INTEGER NOT NULL,
                        $accessTime TEXT DEFAULT NULL, 
                        $creationTime TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP, 
                        $updateTime TEXT DEFAULT NULL, 
                        $notificationTime TEXT DEFAULT NULL,
                        FOREIGN KEY ($guideID) REFERENCES ${Guide.tableName}($id), 
                        UNIQUE ($guideID)
                    );
                """
        }

        /**
         * Column names of the building_has_ap table, which holds per-guide access point and beacon
         * data such as bssid, major, minor, position and floor.
         */
        object Beacon : Tables("building_has_ap") {
            const val guideID = "building_id"
            const val id = "id"
            const val bssid = "bssid"
            const val uri = "content_uri"
            const val deviceType = "devicetype"
            const val confidence = "confidence"
            const val fcc = "fcc"
            const val major = "major"
            const val minor = "minor"
            const val type = "type"
            const val latitude = "lat"
            const val longitude = "lon"
            const val floor = "floor"
            const val height = "height"
            const val geoFenceDistance = "geofence_distance"

            /**
             * Cache of beacons seen per guide. Inside this object, guideID is this object's
             * guide_id, not the parent's building_id. guide_id may be NULL, and because NULLs are
             * distinct in UNIQUE, two rows with NULL guide_id and the same uuid, major and minor
             * are both accepted.
             */
            object Cache : Creatable("cache_guide_has_beacon") {
                const val guideID = "guide_id"
                const val major = "major"
                const val minor = "minor"
                const val uuid = "uuid"
                const val detectionTime = "detection_time"
                const val detectionLatitude = "detection_latitude"
                const val detectionLongitude = "detection_longitude"

                override val create: String
                    get() = """
                        CREATE TABLE IF NOT EXISTS $tableName (  
                            $guideID INTEGER DEFAULT NULL,
                            $uuid TEXT NOT NULL, 
                            $major INTEGER NOT NULL,  
                            $minor INTEGER NOT NULL, 
                            $detectionTime TEXT DEFAULT NULL,
                            $detectionLatitude REAL DEFAULT NULL,
                            $detectionLongitude REAL DEFAULT NULL,
                            FOREIGN KEY ($guideID) REFERENCES ${Guide.tableName}($id),
                            UNIQUE ($guideID, $uuid, $major, $minor)
                        );
                    """
            }

        }

        /**
         * Modules configured for a guide. UNIQUE(building_id, params) allows only one module row
         * per parameter string, but params is nullable, so several rows with NULL params can
         * coexist for one guide. update_time has no default and must be supplied on insert.
         */
        object Module : Creatable("building_has_modules") {
            const val guideID = "building_id"
            const val name = "name"
            const val parameter = "params"
            const val image = "menu_icon"
            const val sortKey = "sortkey"
            const val updated = "update_time"

            override val create: String
                get() = """
                    CREATE TABLE IF NOT EXISTS $tableName (
                        $guideID INTEGER NOT NULL, 
                        $name TEXT NOT NULL, 
                        $parameter TEXT, 
                        $image TEXT, 
                        $sortKey INTEGER, 
                        $updated TEXT NOT NULL, 
                        FOREIGN KEY ($guideID) REFERENCES ${Guide.tableName}($id), 
                        UNIQUE ($guideID, $parameter)
                    );
                """
        }

        /**
         * Join between a guide and its rooms.
         */
        object Room : Tables("building_has_room") {
            const val guideID = "building_id"
            const val roomID = "room_id"
        }

        /**
         * Per-guide options stored as name and value pairs.
         */
        object Feature : Tables("building_has_features") {
            const val guideID = "building_id"
            const val id = "id"
            const val name = "option_name"
            const val value = "option_value"
        }

        /**
         * Join between a guide and keyword ids.
         */
        object Keywords : Tables("building_has_keyword") {
            const val guideID = "building_id"
            const val keywordID = "keyword_id"
        }

        /**
         * Join between a guide and region ids.
         */
        object Region : Tables("building_has_region") {
            const val guideID = "building_id"
            const val regionID = "region_id"
        }

        /**
         * Links a guide to a category, with a sort key and a visibility flag. Category.Details
         * reads only rows whose visible value compares unequal to 0. This object extends Tables
         * rather than Creatable, so Creatable.create never runs its index list.
         */
        object Categories : Tables("building_has_category"), Indexable {
            const val guideID = "building_id"
            const val categoryID = "category_id"
            const val name = "name"
            const val sortKey = "category_target_sort"
            const val visible = "visible"

            /**
             * Inside Guide the nested object List shadows the standard type, so the property type
             * is written in full as kotlin.collections.List.
             */
            override val indices: kotlin.collections.List<String>
                get() = listOf("CREATE INDEX IF NOT EXISTS IF NOT EXISTS building_idBTREE ON $tableName($guideID);")
        }

        /**
         * Join between a guide and tag ids.
         */
        object Tags : Tables("building_has_tag") {
            const val guideID = "building_id"
            const val tagID = "tag_id"
        }

        /**
         * Quick-search entries of a guide, with a primary search term, a second term, a
         * description and an image reference.
         */
        object QuickSearch : Tables("building_has_quickaccess") {
            const val id = "id"
            const val guideID = "building_id"
            const val term = "searchterm"
            const val secondTerm = "second_searchterm"
            const val description = "description"
            const val extension = "extension"
            const val image = "image"

            /**
             * Cache that links a quick-search entry to an image. quicksearch_id is UNIQUE, so each
             * entry has at most one cached image.
             */
            object Image : Creatable("cache_quicksearch_has_image") {
                const val searchID = "quicksearch_id"
                const val imageID = "image_id"

                override val create: String
                    get() = """
                        CREATE TABLE IF NOT EXISTS $tableName (
                            $searchID INTEGER NOT NULL UNIQUE, 
                            $imageID INTEGER NOT NULL,
                            FOREIGN KEY ($searchID) REFERENCES ${QuickSearch.tableName}(id), 
                            FOREIGN KEY ($imageID) REFERENCES ${Images.tableName}(id)
                        );
                    """
            }
        }

        /**
         * Parent-building links of a guide, each with its own id and display name.
         */
        object Parent : Tables("building_has_parentbuilding") {
            const val guideID = "building_id"
            const val id = "id"
            const val name = "displayname"
            const val parentID = "parentbuilding_id"
        }

        /**
         * Map file paths per guide and floor. UNIQUE(guide_id, floor) allows one path per floor of
         * a guide. guide_id is nullable, so NULL-guide rows are not deduplicated by that
         * constraint.
         */
        object Map : Creatable("guide_map") {
            const val guideID = "guide_id"
            const val floor = "floor"
            const val floorName = "floor_name"
            const val path = "path"

            override val create: String
                get() = """
                    CREATE TABLE IF NOT EXISTS $tableName (  
                        $guideID INTEGER,
                        $floor INTEGER NOT NULL,
                        $floorName TEXT,
                        $path TEXT NOT NULL,
                        FOREIGN KEY ($guideID) REFERENCES ${Guide.tableName}($id), 
                        UNIQUE ($guideID, $floor)
                    );
                """
        }

        /**
         * List of guides with their address and root tag. Its guide id column is "_id". The guide
         * id and the root tag are each UNIQUE, so a guide is listed once and no two guides share a
         * root tag. updated stays NULL until it is set.
         */
        object List : Creatable("guide_list") {
            const val guideID = "_id"
            const val addressID = "address_id"
            const val tag = "roottag"
            const val name = "name"
            const val updated = "updated"

            override val create: String
                get() = """
                    CREATE TABLE IF NOT EXISTS $tableName (
                        $guideID INTEGER NOT NULL UNIQUE,
                        $addressID INTEGER NOT NULL,
                        $tag TEXT NOT NULL UNIQUE,
                        $name TEXT NOT NULL,
                        $updated TEXT DEFAULT NULL,
                        FOREIGN KEY ($addressID) REFERENCES ${Address.tableName}(id)
                    );
                """
        }

        /**
         * Cache linking a guide to its images. UNIQUE(guide_id, image_id) stops the same pair
         * being stored twice.
         */
        object Image : Creatable("cache_guide_has_image"), Indexable {
            const val guideID = "guide_id"
            const val imageID = "image_id"

            /**
             * As in Categories, the nested List object forces the fully qualified collection type
             * here.
             */
            override val indices: kotlin.collections.List<String>
                get() = listOf("CREATE INDEX IF NOT EXISTS cghi__image_idBTREE ON $tableName($imageID)")

            override val create: String
                get() = """
                    CREATE TABLE IF NOT EXISTS $tableName (  
                        $guideID INTEGER NOT NULL,
                        $imageID INTEGER NOT NULL, 
                        FOREIGN KEY ($guideID) REFERENCES ${Guide.tableName}($id), 
                        FOREIGN KEY ($imageID) REFERENCES ${Images.tableName}($id),
                        UNIQUE ($guideID, $imageID)
                    );
                """
        }
    }

    /**
     * Column names of the routes table, which links a node to its previous node, its next node and
     * the edge between them.
     */
    object Route : Tables("routes") {
        const val id = "id"
        const val guideID = "building_id"
        const val nodeID = "node_id"
        const val nextNodeID = "nextnode_id"
        const val edgeID = "edge_id"
        const val prevNodeID = "prevnode_id"

        /**
         * Routing graph edges with a source, a target and a length.
         */
        object Edge : Tables("edges") {
            const val id = "id"
            const val guideID = "building_id"
            const val source = "source"
            const val target = "target"
            const val length = "length"

            /**
             * Holds a length for each edge and flavor id pair.
             */
            object Flavor : Tables("edge_has_flavor") {
                const val id = "id"
                const val guideID = "building_id"
                const val edgeID = "edge_id"
                const val flavourID = "flavor_id"
                const val length = "length"
            }

            /**
             * Pairs of edges with a direction value, within a building.
             */
            object Connection : Tables("edge_connections") {
                const val edge1 = "edge1_id"
                const val edge2 = "edge2_id"
                const val direction = "direction"
                const val guideID = "building_id"
            }

        }

        /**
         * Routing flavors. The description constant maps to the column named comment.
         */
        object Flavours : Tables("routing_flavors") {
            const val id = "id"
            const val name = "name"
            const val description = "comment"
        }
    }

    /**
     * Keyword texts with ids. Category.Details matches a category to a keyword by comparing the
     * keyword text with the category handle.
     */
    object Keyword : Tables("keywords") {
        const val id = "id"
        const val value = "keyword"
    }

    /**
     * Category descriptor. Its id column is category_id and its key column is category_handle.
     */
    object Category : Tables("categories") {
        const val id = "category_id"
        const val key = "category_handle"
        const val name = "category_name"

        /**
         * Cache that links a category to an image, keyed by the category's key text rather than
         * its numeric id. The UNIQUE triple allows several images per category and guide.
         */
        object Image : Creatable("cache_category_has_image"), Indexable {
            const val categoryKey = "category_key"
            const val guideID = "guide_id"
            const val imageID = "image_id"

            override val indices: List<String>
                get() = listOf("CREATE INDEX IF NOT EXISTS cchi__image_idBTREE ON $tableName($imageID)")

            override val create: String
                get() = """
                    CREATE TABLE IF NOT EXISTS $tableName (  
                        $categoryKey TEXT NOT NULL,  
                        $guideID INTEGER NOT NULL,
                        $imageID INTEGER NOT NULL, 
                        FOREIGN KEY ($guideID) REFERENCES ${Guide.tableName}(id), 
                        FOREIGN KEY ($imageID) REFERENCES ${Images.tableName}(id),
                        UNIQUE ($categoryKey, $guideID, $imageID)
                    );
                """
        }

        /**
         * View from visible guide categories to their tags. The path runs building_has_category,
         * then categories by category_id, then keywords whose text equals the category handle,
         * then tag_has_keyword, then tagdetails. So a tag appears under a category only if it
         * carries a keyword spelled exactly like the handle. The tag columns come from the
         * tagdetails view, so they depend on that view's aliases.
         */
        object Details : Creatable("categories_details") {
            /**
             * Taken from the tag's building_id in tagdetails; the view does not select the guide
             * column of building_hascategory.
             */
            const val guideID = "building_id"
            const val categoryID = "category_id"
            const val categoryKey = "category_handle"
            const val categoryName = "category_name"
            const val tagID = "tag_id"
            const val tagName = "tag_name"
            const val floor = "floor"
            const val latitude = "lat"
            const val longitude = "lon"

            /**
             * The filter ghc.visible != 0 also drops rows whose visible is NULL, because NULL != 0
             * evaluates to NULL and not to true. For example, visible values 1, 0 and NULL keep
             * only the first row.
             */
            override val create: String
                get() = """
                    CREATE VIEW IF NOT EXISTS $tableName AS
                        SELECT DISTINCT
                            c.${Category.id},
                            c.${Category.key},
                            c.${Category.name},
                            t.${Tag.id} AS $tagID,
                            t.displayname AS $tagName,
                            t.lat,
                            t.lon,
                            t.floor,
                            t.${Tag.guideID}
                        FROM ${Guide.Categories.tableName} AS ghc
                        INNER JOIN ${Category.tableName} AS c ON (c.category_id = ghc.category_id)
                        INNER JOIN ${Keyword.tableName} AS k ON (k.keyword = c.category_handle)
                        INNER JOIN ${Tag.Keywords.tableName} AS thk ON (thk.keyword_id = k.id)
                        INNER JOIN ${Tag.Details.tableName} AS t ON (t.id = thk.tag_id)
                        WHERE ghc.visible != 0
                    ;
                """
        }

    }

    /**
     * Room descriptor with floor, name, handle, external identifier and URI columns.
     */
    object Room : Tables("room") {
        const val id = "id"
        const val guideID = "building_id"
        const val floor = "floor"
        const val name = "room_name"
        const val handle = "room_handle"
        const val externalIdentifier = "external_identifier"
        const val uri = "room_uri"

        /**
         * Corner points of a room. ord gives the order of the points within a room.
         */
        object Corner : Tables("room_has_corners") {
            const val roomID = "room_id"
            const val ordinal = "ord"
            const val latitude = "lat"
            const val longitude = "lon"
        }

        /**
         * Join between rooms and tags. Inside Room, the name Tag refers to this object, not to
         * Tables.Tag.
         */
        object Tag : Tables("tag_has_room") {
            const val roomID = "room_id"
            const val tagID = "tag_id"
        }

        /**
         * Display colors per room. The id constant here is the room_id column.
         */
        object Setting : Tables("room_has_settings") {
            const val id = "room_id"
            const val color = "color"
            const val textColor = "textColor"
            const val backgroundColor = "bgColor"
        }

        /**
         * Ordered content entries of a room, each with a display name, a value and a type.
         */
        object Content : Tables("room_has_content") {
            const val roomID = "room_id"
            const val ordinal = "ord"
            const val name = "displayname"
            const val value = "content"
            const val type = "type"
        }

        /**
         * Cache linking rooms to images. All three columns are nullable, and because NULLs are
         * distinct in UNIQUE, rows containing a NULL are never rejected as duplicates.
         */
        object Image : Creatable("cache_room_has_image"), Indexable {
            const val roomID = "room_id"
            const val guideID = "guide_id"
            const val imageID = "image_id"

            override val indices: List<String>
                get() = listOf("CREATE INDEX IF NOT EXISTS crhi__image_idBTREE ON $tableName($imageID)")

            override val create: String
                get() = """
                    CREATE TABLE IF NOT EXISTS $tableName (  
                        $roomID INTEGER,  
                        $guideID INTEGER,
                        $imageID INTEGER,
                        FOREIGN KEY ($roomID) REFERENCES ${Room.tableName}($id), 
                        FOREIGN KEY ($guideID) REFERENCES ${Guide.tableName}($id), 
                        FOREIGN KEY ($imageID) REFERENCES ${Images.tableName}($id),
                        UNIQUE ($roomID, $guideID, $imageID)
                    );
                """
        }

    }

    /**
     * Routing nodes. Tag.Details joins on node_id together with building_id, not on this table's
     * id column.
     */
    object Node : Tables("nodes") {
        const val id = "id"
        const val guideID = "building_id"
        const val nodeID = "node_id"
        const val latitude = "lat"
        const val longitude = "lon"
    }

    /**
     * Items of a multi-destination route. ord orders the items within one route_id.
     */
    object MultiRouteDestinations : Tables("multi_destination_route_item") {
        const val id = "id"
        const val tag_id = "tag_id"
        const val routeId = "route_id"
        const val ord = "ord"
    }

    /**
     * Multi-destination routes of a guide, with an author, a name, a description and a resumable
     * flag.
     */
    object MultiRoute : Tables("multi_destination_route") {
        const val id = "id"
        const val guideID = "building_id"
        const val author_id = "author_id"
        const val description = "description"
        const val name = "name"
        const val resumable = "resumable"

        /**
         * Cache linking a multi-destination route to images. The UNIQUE triple stops the same
         * image being attached twice to a route in a guide.
         */
        object Image : Creatable("cache_multi_destination_route_has_image"), Indexable {
            const val routeID = "route_id"
            const val guideID = "guide_id"
            const val imageID = "image_id"

            override val indices: List<String>
                get() = listOf("CREATE INDEX IF NOT EXISTS cmdrhi__image_idBTREE ON $tableName($imageID)")

            override val create: String
                get() = """
                    CREATE TABLE IF NOT EXISTS $tableName (
                        $guideID INTEGER NOT NULL,
                        $imageID INTEGER NOT NULL,
                        $routeID INTEGER NOT NULL,
                        FOREIGN KEY ($guideID) REFERENCES ${Guide.tableName}($id), 
                        FOREIGN KEY ($imageID) REFERENCES ${Images.tableName}($id),
                        FOREIGN KEY ($routeID) REFERENCES ${MultiRoute.tableName}($id),
                        UNIQUE ($routeID, $guideID, $imageID)
                    );
                """
        }

    }

    /**
     * Shared image table that every cache_*_has_image table points to by id. id is an INTEGER
     * PRIMARY KEY, so it aliases the SQLite rowid. UNIQUE(type, path) allows one row per path
     * within each type.
     */
    object Images : Creatable("images"), Indexable {
        const val id = "id"
        const val type = "type"
        const val format = "format"
        const val updated = "updated"
        const val origin = "origin"
        const val path = "path"

        /**
         * Image kinds stored in the type column.
         */
        enum class Type {
            GUIDE_SQUARE,
            GUIDE_LANDSCAPE,
            GUIDE_PORTRAIT,
            PANORAMA,
            PANORAMA_THUMB,
            TAG,
            CATEGORY,
            ROOM,
            CAMPAIGN,
            CAMPAIGN_PANORAMA,
            /**
             * Gson writes MultiRoute and also reads MULTI_ROUTE. The get operator below ignores
             * these names and matches only the constant name.
             */
            @SerializedName(
                value = "MultiRoute",
                alternate = ["MULTI_ROUTE"]
            ) MULTI_ROUTE,
            @SerializedName(
                value = "QuickSearch",
                alternate = ["QUICK_SEARCH"]
            ) QUICK_SEARCH;

            companion object {
                /**
                 * Uppercases in Locale.US and calls valueOf. null gives null, and "multi_route"
                 * gives MULTI_ROUTE, but "MultiRoute" becomes MULTIROUTE, which valueOf rejects
                 * with an IllegalArgumentException.
                 */
                operator fun get(type: String?): Type? = type?.uppercase(Locale.US)?.let(::valueOf)
            }
        }

        /**
         * Image formats derived from an HTTP-style content type.
         */
        enum class Format {
            SVG,
            PNG,
            JPG,
            GIF,
            ERROR,
            UNKNOWN;

            companion object {
                /**
                 * Matches the whole string exactly and case-sensitively. "image/jpeg" gives JPG,
                 * while "image/PNG", a value with parameters after a semicolon, or null all give
                 * UNKNOWN.
                 */
                operator fun get(contentType: String?) = when {
                    contentType == "image/png" -> PNG
                    contentType == "image/svg+xml" || contentType == "image/svg" -> SVG
                    contentType == "image/jpg" || contentType == "image/jpeg" -> JPG
                    contentType == "image/gif" -> GIF
                    // ERROR.toString() is the constant name, so the literal string ERROR maps back
                    // to ERROR.
                    contentType == ERROR.toString() -> ERROR
                    else -> UNKNOWN
                }
            }
        }

        /**
         * Index on (type, updated), serving filters by type and by type plus update time.
         */
        override val indices: List<String>
            get() = listOf("CREATE INDEX IF NOT EXISTS i__image_typeupdatedBTREE ON $tableName($type, $updated)")

        /**
         * UNIQUE(type, path) rejects a second row with the same path and type. path is nullable,
         * so rows with a NULL path do not collide.
         */
        override val create: String
            get() = """
                CREATE TABLE IF NOT EXISTS $tableName (
                    $id INTEGER PRIMARY KEY, 
                    $type TEXT NOT NULL, 
                    $format TEXT NOT NULL, 
                    $updated TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP, 
                    $origin TEXT, 
                    $path TEXT,
                    UNIQUE ($type, $path)
                );
            """

    }

    /**
     * Region descriptor with a name and a description.
     */
    object Region : Tables("region") {

        const val id = "id"
        const val name = "region_name"
        const val description = "region_desc"

        /**
         * Links tags to regions. Inside Region, Tag names this object, so the foreign key uses
         * Tables.Tag to reach the tag table. UNIQUE(tag_id, region_id) stores each pair once.
         */
        object Tag : Creatable("region_has_tag") {
            const val tagID = "tag_id"
            const val regionID = "region_id"

            override val create: String
                get() = """
                    CREATE TABLE IF NOT EXISTS $tableName (
                        $tagID TEXT NOT NULL,  
                        $regionID INTEGER NOT NULL,
                        FOREIGN KEY ($tagID) REFERENCES ${Tables.Tag.tableName}($id), 
                        FOREIGN KEY ($regionID) REFERENCES ${Region.tableName}($id), 
                        UNIQUE ($tagID, $regionID)
                    );
                """
        }

        /**
         * Polygon vertices of a region. ord orders them within a region_id.
         */
        object Vertices : Tables("region_has_vertices") {
            const val regionID = "region_id"
            const val order = "ord"
            const val latitude = "lat"
            const val longitude = "lon"
        }

    }

    /**
     * FTS5 virtual table for tag search. Only searchname, description and keyword are indexed for
     * MATCH; the UNINDEXED columns are stored and returned but cannot be searched. The porter
     * tokenizer wraps unicode61, so English stems match, such as running with run, and
     * remove_diacritics 2 folds accented letters to their base letters. Creating it needs an
     * SQLite build with FTS5.
     */
    object Search : Creatable("tag_searching") {
        const val tagID = "tag_id"
        const val guideID = "guide_id"
        const val displayname = "displayname"
        const val searchname = "searchname"
        const val description = "description"
        const val keyword = "keyword"
        const val latitude = "lat"
        const val longitude = "lon"
        const val floor = "floor"
        const val staticRank = "static_rank"

        override val create: String
            get() = """
                CREATE VIRTUAL TABLE IF NOT EXISTS $tableName 
                USING fts5(
                    $tagID UNINDEXED, 
                    $displayname UNINDEXED, 
                    $searchname, 
                    $description, 
                    $keyword, 
                    $latitude UNINDEXED, 
                    $longitude UNINDEXED, 
                    $floor UNINDEXED, 
                    $guideID UNINDEXED, 
                    $staticRank UNINDEXED,
                    tokenize="porter unicode61 remove_diacritics 2"
                );
            """
    }

    /**
     * Stored pins per guide. pin_id is TEXT UNIQUE, date defaults to the current UTC timestamp,
     * and UNIQUE(lat, lon, floor) rejects a second pin at the same point and floor when both
     * coordinates are set.
     */
    object Pintag : Creatable("cache_stored_pins") {
        const val id = "pin_id"
        const val modified = "date"
        const val floor = "floor"
        const val guideID = "buildingID"
        const val latitude = "lat"
        const val longitude = "lon"

        override val create: String
            get() = """
                CREATE TABLE IF NOT EXISTS $tableName (
                    $id TEXT UNIQUE, 
                    $modified TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP, 
                    $floor INTEGER NOT NULL DEFAULT 0,
                    $guideID INTEGER NOT NULL, 
                    $latitude REAL,
                    $longitude REAL, 
                    FOREIGN KEY ($guideID) REFERENCES ${Guide.tableName}(id),
                    UNIQUE($latitude, $longitude, $floor)
                );
            """
    }

    /**
     * Result alias names for function columns. Both values equal the aliases that Methods produces
     * by default: "COUNT" lowercased is count, and Distance's alias is distance.
     */
    @Deprecated("Use `Methods` instead")
    class Functions {
        companion object Columns {
            const val distance = "distance"

            const val count = "count"
        }
    }

    /**
     * One proximity data text per guide. ON CONFLICT REPLACE on UNIQUE(guide_id) makes a second
     * insert for a guide delete the old row and keep the new one instead of failing. trimIndent
     * only strips the common indentation, so the SQL is the same.
     */
    object Proximity : Creatable("proximity_data") {
        const val guideID = "guide_id"
        const val data = "proximity_object"

        override val create
            get() = """ 
                CREATE TABLE IF NOT EXISTS $tableName (
                    $guideID INTEGER NOT NULL,
                    $data TEXT NOT NULL,
                    UNIQUE ($guideID) ON CONFLICT REPLACE
                );
            """.trimIndent()
    }

    /**
     * Namespace for the usage statistics tables. It has no table of its own.
     */
    object Statistics {
        /**
         * Recorded locations. AUTOINCREMENT ids are never reused, even after deletes. The UNIQUE
         * key includes time, which defaults to CURRENT_TIMESTAMP at one-second resolution, so two
         * inserts for the same guide, point and floor within the same second clash. has_bluetooth
         * accepts only 0 or 1.
         */
        object Location : Creatable("statistics_location") {
            const val id = "id"
            const val guideID = "guide_id"
            const val actionTime = "time"
            const val uploadTime = "upload_time"
            const val latitude = "latitude"
            const val longitude = "longitude"
            const val floor = "floor"
            const val bearing = "bearing"
            const val accuracy = "accuracy"
            const val bluetooth = "has_bluetooth"

            override val create
                get() = """ 
                    CREATE TABLE IF NOT EXISTS $tableName (
                        $id INTEGER PRIMARY KEY AUTOINCREMENT,
                        $actionTime TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP,
                        $uploadTime TEXT DEFAULT NULL,
                        $guideID INTEGER NOT NULL,
                        $latitude REAL NOT NULL,
                        $longitude REAL NOT NULL,
                        $floor INTEGER NOT NULL DEFAULT 0,
                        $bearing REAL NOT NULL,
                        $accuracy REAL,
                        $bluetooth BOOLEAN NOT NULL DEFAULT 0 CHECK ($bluetooth IN (0,1)),
                        FOREIGN KEY ($guideID) REFERENCES ${Guide.tableName}(id),
                        UNIQUE($guideID, $latitude, $longitude, $floor, $actionTime)
                    );
                """.trimIndent()
        }

        /**
         * App usage events, each with a parameter text, a default interaction time, and an
         * upload_time that is NULL until set.
         */
        object AppUsage : Creatable("statistics_usage") {
            const val id = "id"
            const val actionTime = "interaction_time"
            const val uploadTime = "upload_time"
            const val parameter = "parameter"

            override val create
                get() = """ 
                    CREATE TABLE IF NOT EXISTS $tableName (
                        $id INTEGER PRIMARY KEY AUTOINCREMENT,
                        $actionTime TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP,
                        $uploadTime TEXT DEFAULT NULL,
                        $parameter TEXT NOT NULL
                    );
                """.trimIndent()
        }
    }

    object Campaign : Creatable("campaign") {
        const val id = "id"
        const val alias_id = "campaignID"
        const val guideID = "guide_id"
        const val created = "created"
        const val updated = "updated"

        override val create
            get() = """ 
                CREATE TABLE IF NOT EXISTS $tableName (
                    $id INTEGER NOT NULL PRIMARY KEY,
                    $guideID INTEGER NOT NULL,
                    $created TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP,
                    $updated TEXT NOT NULL DEFAULT CURRENT_TIMESTAMP,
                    FOREIGN KEY ($guideID) REFERENCES ${Guide.tableName}($id) ON DELETE CASCADE
                );
            """.trimIndent()

        /**
         * Categories of a campaign. is_primary may be NULL, 0 or 1; any other value fails the
         * CHECK.
         */
        object Category : Creatable("campaign_has_category") {
            const val campaignID = "campaign_id"
            const val key = "handle"
            const val name = "name"
            const val primary = "is_primary"

            override val create: String
                get() = """
                    CREATE TABLE IF NOT EXISTS $tableName (
                        $campaignID INTEGER NOT NULL,
                        $key TEXT,
                        $name TEXT,
                        $primary BOOLEAN CHECK($primary IS NULL OR $primary IN (0,1)),
                        FOREIGN KEY ($campaignID) REFERENCES ${Campaign.tableName}(id) ON DELETE CASCADE
                    );
                """.trimIndent()

        }

        /**
         * Events of a campaign, each with a type, an optional tag, data, author, teaser and
         * fallback text.
         */
        object Event : Creatable("campaign_event") {
            const val campaignID = "campaign_id"
            const val alias_type = "eventType"
            const val name = "name"
            const val type = "type"
            const val tag = "tag"
            const val data = "data"
            const val author = "author"
            const val teaser = "teaser"
            const val fallback = "fallback"

            /**
             * Event types stored in the type column. The companion maps input strings to a
             * constant and never returns null.
             */
            enum class Type {
                UNKNOWN,
                NONE,
                AUDIO,
                URI,
                ROOM;

                companion object {
                    /**
                     * Here `type` resolves to the Event.type column name, so the cursor's type
                     * column is read and then parsed as below.
                     */
                    fun get(cursor: Cursors) = get(cursor.tryString(type))
                    /**
                     * null is mapped to UNKNOWN's name, and an unmatched string makes valueOf
                     * throw, which is caught. So "audio" gives AUDIO, while null or "video" give
                     * UNKNOWN.
                     */
                    fun get(type: String?) = try {
                        valueOf((type?.uppercase(Locale.US) ?: UNKNOWN.name))
                    } catch (e: Exception) {
                        UNKNOWN
                    }
                }
            }

            override val create
                get() = """
                    CREATE TABLE IF NOT EXISTS $tableName (
                        $campaignID INTEGER NOT NULL,
                        $name TEXT NOT NULL,
                        $type TEXT NOT NULL,
                        $tag TEXT,
                        $data TEXT,
                        $author TEXT,
                        $teaser TEXT,
                        $fallback TEXT,
                        FOREIGN KEY ($campaignID) REFERENCES ${Campaign.tableName}(id) ON DELETE CASCADE
                    );
                """.trimIndent()

        }

        /**
         * Time, cool-down, temperature and accessibility limits for a campaign. start and end are
         * free TEXT, and accessibility_only defaults to 0 and accepts only 0 or 1.
         */
        object Constraint : Creatable("campaign_constraint") {
            const val id = "id"
            const val campaignID = "campaign_id"
            const val start = "start"
            const val end = "end"
            const val coolDownEnter = "cool_down_enter"
            const val coolDownExit = "cool_down_exit"
            const val temperatureMin = "temperature_minimum"
            const val temperatureMax = "temperature_maximum"
            const val accessibilityOnly = "accessibility_only"

            /**
             * Allowed weather types per constraint. UNIQUE(constraint_id, weather_type) lists each
             * weather type once per constraint.
             */
            object Weather : Creatable("campaign_constraint_weather") {
                const val id = "id"
                const val constraintID = "constraint_id"
                const val weather = "weather_type"

                @Keep
                enum class Type {
                    @SerializedName("sunny")
                    SUNNY,
                    @SerializedName("cloudy")
                    CLOUDY,
                    @SerializedName("rainy")
                    RAINY,
                    @SerializedName("snowy")
                    SNOWY;

                    companion object {
                        /**
                         * Uppercases in Locale.US before valueOf, so "sunny" gives SUNNY. null
                         * gives null, and an unknown name throws IllegalArgumentException.
                         */
                        operator fun get(weather: String?) = weather?.uppercase(Locale.US)?.let(::valueOf)
                        /**
                         * `weather` here is the column name constant weather_type, because this
                         * overload's parameter is named cursor.
                         */
                        operator fun get(cursor: Cursors) = get(cursor.tryString(weather))
                    }
                }

                /**
                 * The CHECK list is built from the enum names, such as
                 * 'SUNNY','CLOUDY','RAINY','SNOWY', so inserting "sunny" fails while SUNNY passes.
                 * A NULL weather_type passes too, because a CHECK that evaluates to NULL is not a
                 * violation. Adding a constant changes only tables created afterwards.
                 */
                override val create
                    get() = """
                        CREATE TABLE IF NOT EXISTS $tableName (
                            $id INTEGER NOT NULL PRIMARY KEY,
                            $constraintID INTEGER NOT NULL,
                            $weather TEXT,
                            FOREIGN KEY ($constraintID) REFERENCES ${Constraint.tableName}(id) ON DELETE CASCADE,
                            CHECK ($weather IN (${Type.values().map { type -> "'$type'" }.let(Joiner.on(",")::join)})),
                            UNIQUE ($constraintID, $weather)
                        );
                    """.trimIndent()
            }

            /**
             * Campaign constraint rows. Several constraints per campaign are allowed, since
             * campaign_id is not unique here.
             */
            override val create
                get() = """
                    CREATE TABLE IF NOT EXISTS $tableName (
                        $id INTEGER NOT NULL PRIMARY KEY,
                        $campaignID INTEGER NOT NULL,
                        $start TEXT,
                        $end TEXT,
                        $coolDownEnter INTEGER,
                        $coolDownExit INTEGER,
                        $temperatureMin REAL,
                        $temperatureMax REAL,
                        $accessibilityOnly BOOLEAN NOT NULL DEFAULT 0 CHECK($accessibilityOnly IN (0,1)),
                        FOREIGN KEY ($campaignID) REFERENCES ${Campaign.tableName}(id) ON DELETE CASCADE
                    );
                """.trimIndent()
        }

        /**
         * Namespace for the ways a campaign can be triggered. Its Type enum names the three kinds
         * of realm.
         */
        object Realm {
            /**
             * Beacon trigger per campaign. UNIQUE over campaign, range, uuid, major and minor
             * rejects exact duplicates, while floor defaults to 0.
             */
            object Proximity : Creatable("campaign_realm_proximity") {
                const val id = "id"
                const val campaignID = "campaign_id"
                const val range = "range"
                const val uuid = "uuid"
                const val major = "major"
                const val minor = "minor"
                const val floor = "floor"

                override val create
                    get() = """
                        CREATE TABLE IF NOT EXISTS $tableName (
                            $id INTEGER NOT NULL PRIMARY KEY,
                            $campaignID INTEGER NOT NULL,
                            $range REAL NOT NULL,
                            $uuid TEXT NOT NULL,
                            $major INTEGER NOT NULL,
                            $minor INTEGER NOT NULL,
                            $floor INTEGER NOT NULL DEFAULT 0,
                            FOREIGN KEY ($campaignID) REFERENCES ${Campaign.tableName}(id) ON DELETE CASCADE,
                            UNIQUE ($campaignID, $range, $uuid, $major, $minor)
                        );
                    """.trimIndent()
            }

            /**
             * Time-based triggers of a campaign, with a frequency, a trigger time, an optional
             * radius, an event time and a subscribed flag.
             */
            object Time : Creatable("campaign_realm_time") {
                const val id = "id"
                const val campaignID = "campaign_id"
                const val frequency = "frequency"
                const val triggerTime = "trigger_time"
                const val radius = "radius"
                const val eventTime = "event_time"
                const val subscribed = "subscribed"

                /**
                 * Kept from shrinking like Weather.Type. Gson reads the lowercase names, while the
                 * CHECK below accepts only the uppercase constant names.
                 */
                @Keep
                enum class Frequency {
                    @SerializedName("never")
                    NEVER,
                    @SerializedName("hour")
                    HOUR,
                    @SerializedName("day")
                    DAY,
                    @SerializedName("week")
                    WEEK,
                    @SerializedName("month")
                    MONTH;

                    companion object {
                        /**
                         * Uppercases in Locale.US and calls valueOf, so "day" gives DAY, null
                         * gives null, and an unknown value throws.
                         */
                        operator fun get(frequency: String?) = frequency?.uppercase(Locale.US)?.let(::valueOf)
                        /**
                         * Uses the explicit Time.frequency column name, frequency, for the cursor
                         * read.
                         */
                        operator fun get(cursor: Cursors) = get(cursor.tryString(Time.frequency))
                    }
                }

                /**
                 * The CHECK allows only the Frequency names, such as 'NEVER' through 'MONTH'.
                 * UNIQUE(campaign_id, frequency, trigger_time) allows repeated NULL trigger times,
                 * because NULLs are distinct.
                 */
                override val create
                    get() = """
                        CREATE TABLE IF NOT EXISTS $tableName (
                            $id INTEGER NOT NULL PRIMARY KEY,
                            $campaignID INTEGER NOT NULL,
                            $frequency TEXT NOT NULL,
                            $triggerTime TEXT,
                            $radius REAL DEFAULT NULL,
                            $eventTime TEXT NOT NULL,
                            $subscribed BOOLEAN NOT NULL DEFAULT 0 CHECK ($subscribed IN (0,1)),
                            FOREIGN KEY ($campaignID) REFERENCES ${Campaign.tableName}(id) ON DELETE CASCADE,
                            UNIQUE ($campaignID, $frequency, $triggerTime)
                            CHECK ($frequency IN (${Frequency.values().map { type -> "'$type'" }.let(Joiner.on(",")::join)}))
                        );
                    """.trimIndent()
            }

            /**
             * Polygon points of an area trigger. ordinal orders the points within a campaign, and
             * floor defaults to 0.
             */
            object Area : Creatable("campaign_realm_area") {
                const val id = "id"
                const val campaignID = "campaign_id"
                const val order = "ordinal"
                const val floor = "floor"
                const val latitude = "latitude"
                const val longitude = "longitude"

                override val create
                    get() = """
                        CREATE TABLE IF NOT EXISTS $tableName (
                            $id INTEGER NOT NULL,
                            $campaignID INTEGER NOT NULL,
                            $order INTEGER NOT NULL,
                            $floor INTEGER NOT NULL DEFAULT 0,
                            $latitude REAL NOT NULL,
                            $longitude REAL NOT NULL,
                            FOREIGN KEY ($campaignID) REFERENCES ${Campaign.tableName}(id) ON DELETE CASCADE,
                            UNIQUE ($id, $campaignID, $order, $latitude, $longitude)
                        );
                    """.trimIndent()
            }

            /**
             * Kinds of trigger, one for each realm table above: beacon proximity, area and time.
             */
            enum class Type {
                BEACON,
                AREA,
                TIME
            }
        }

        /**
         * Types of a campaign. UNIQUE(campaign_id, type) lets a campaign carry each kind at most
         * once.
         */
        object Type : Creatable("campaign_has_type") {
            const val campaignID = "campaign_id"
            const val type = "type"

            /**
             * Kinds stored in the type column. The CHECK in create allows only NEWS and CAMPAIGN.
             */
            enum class Kind {
                NEWS,
                CAMPAIGN;

                companion object {
                    /**
                     * Uppercases and calls valueOf, so "news" gives NEWS, null gives null, and an
                     * unknown value throws.
                     */
                    operator fun get(type: String?) = type?.uppercase(Locale.US)?.let(::valueOf)
                    operator fun get(cursor: Cursors) = get(cursor.tryString(Type.type))
                }
            }

            override val create
                get() = """
                    CREATE TABLE IF NOT EXISTS $tableName (
                        $campaignID INTEGER NOT NULL,
                        $type TEXT NOT NULL,
                        FOREIGN KEY ($campaignID) REFERENCES ${Campaign.tableName}(id) ON DELETE CASCADE,
                        CHECK ($type IN (${Type.Kind.values().map { type -> "'$type'" }.let(Joiner.on(",")::join)})),
                        UNIQUE($campaignID, $type)
                    );
                """.trimIndent()
        }

        /**
         * Cache of campaign images per guide. The CHECK takes the default enum toString of the two
         * Images.Type constants, so only 'CAMPAIGN' and 'CAMPAIGN_PANORAMA' are accepted.
         * UNIQUE(campaign_id, image_type, guide_id) allows one image of each type per campaign and
         * guide.
         */
        object Image : Creatable("cache_campaign_has_image"), Indexable {
            const val campaignID = "campaign_id"
            const val guideID = "guide_id"
            const val imageID = "image_id"
            const val imageType = "image_type"

            override val indices: List<String>
                get() = listOf("CREATE INDEX IF NOT EXISTS ccmhi__image_idBTREE ON $tableName($imageID)")

            override val create: String
                get() = """
                    CREATE TABLE IF NOT EXISTS $tableName (  
                        $guideID INTEGER NOT NULL,
                        $imageID INTEGER NOT NULL,
                        $campaignID INTEGER NOT NULL,
                        $imageType TEXT NOT NULL CHECK ($imageType IN ('${Images.Type.CAMPAIGN}', '${Images.Type.CAMPAIGN_PANORAMA}')),
                        FOREIGN KEY ($guideID) REFERENCES ${Guide.tableName}(id), 
                        FOREIGN KEY ($imageID) REFERENCES ${Images.tableName}(id),
                        FOREIGN KEY ($campaignID) REFERENCES ${Campaign.tableName}(id),
                        UNIQUE ($campaignID, $imageType, $guideID)
                    );
                 """.trimIndent()
        }
    }

    /**
     * Renders an SQL function call for a select list. The parameters are raw SQL fragments,
     * usually column names, joined with commas without quoting or binding. resultAlias defaults to
     * the lowercased method name, so COUNT gives count and DISTANCE gives distance.
     */
    sealed class Methods(
            protected val methodName: String,
            protected val parameters: List<String>,
            val resultAlias: String = methodName.lowercase(Locale.US)
    ) {

        /**
         * With the alias, this delegates to toString(), so a subclass override applies. Without
         * it, the result is always the bare call. For example, Count("x") gives "COUNT(x)" or
         * "COUNT(x) AS count", and DistanceWithFloor without the alias drops its floor term.
         */
        fun toString(withAlias: Boolean) =
                if (withAlias) {
                    "$this"
                } else {
                    methodName + "(" + Joiner.on(",").join(parameters) + ")"
                }

        /**
         * Full form with the alias, for example "DISTANCE(a,b,c,d) AS distance".
         */
        override open fun toString() = "${toString(false)} AS $resultAlias"

        /**
         * A data class would generate its own toString from its properties, so this explicit
         * override keeps the SQL form from Methods.
         */
        data class Count(private val column: String) : Methods("COUNT", listOf(column)) {
            override fun toString(): String = super.toString()
        }

        /**
         * Distance between two latitude and longitude column pairs, computed by a four-argument
         * SQL function named DISTANCE. Core SQLite has no such function, so the query works only
         * on a connection where it is registered.
         */
        data class Distance(
            private val latitude1: String,
            private val longitude1: String,
            private val latitude2: String,
            private val longitude2: String
        ) : Methods("DISTANCE", listOf(latitude1, longitude1, latitude2, longitude2)) {
            override fun toString(): String = super.toString()

            companion object {
                // Equals the alias Methods derives from the method name DISTANCE.
                const val defaultResultAlias = "distance"
            }
        }

        /**
         * Distance plus a penalty of 25 for each floor between the given floor and the row's floor
         * column. floorPrefix qualifies that column; an empty prefix leaves it unqualified.
         */
        data class DistanceWithFloor(
            private val latitude1: String,
            private val longitude1: String,
            private val latitude2: String,
            private val longitude2: String,
            private val floor: Int,
            private val floorPrefix: String = ""
        ) : Methods("DISTANCE", listOf(latitude1, longitude1, latitude2, longitude2)) {
            /**
             * For example, floor 2 with prefix t gives "DISTANCE(a,b,c,d) + (25 * ABS(2 -
             * t.floor)) AS distance", and an empty prefix gives "... ABS(2 - floor)) AS distance".
             * Rows on the same floor get no penalty.
             */
            override fun toString(): String =
                "$methodName(${Joiner.on(",").join(parameters)}) + (25 * ABS($floor - ${floorPrefix.takeIf { it != "" }?.let { "$it." } ?: ""}floor)) AS $resultAlias"
        }
    }

}
