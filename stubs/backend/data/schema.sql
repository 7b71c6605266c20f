-- Guide tables of the GetBuildingViaId dump: exactly the tables and columns the app's queries read
-- (core/*.kt, core/cache/**, base/persistence/database/Tables.kt). The server writes one
-- CREATE TABLE IF NOT EXISTS per table, then the guide's rows. Every table has a key, so a
-- second import of the same guide replaces its rows (INSERT OR REPLACE).
CREATE TABLE IF NOT EXISTS address (id INTEGER PRIMARY KEY, thoroughfare TEXT NOT NULL, thoroughfare_no TEXT NOT NULL, city TEXT NOT NULL, postalcode TEXT NOT NULL, lon REAL NOT NULL, lat REAL NOT NULL, administrativarea TEXT);
CREATE TABLE IF NOT EXISTS building (id INTEGER PRIMARY KEY, name TEXT NOT NULL, address_id INTEGER NOT NULL);
CREATE TABLE IF NOT EXISTS building_has_features (id INTEGER PRIMARY KEY, building_id INTEGER NOT NULL, option_name TEXT NOT NULL, option_value TEXT);
CREATE TABLE IF NOT EXISTS building_has_parentbuilding (id INTEGER PRIMARY KEY, building_id INTEGER NOT NULL, displayname TEXT, parentbuilding_id INTEGER NOT NULL);
CREATE TABLE IF NOT EXISTS building_has_map (building_id INTEGER NOT NULL, floor INTEGER NOT NULL, UNIQUE (building_id, floor));
CREATE TABLE IF NOT EXISTS building_has_ap (id TEXT NOT NULL, building_id INTEGER NOT NULL, bssid TEXT NOT NULL, content_uri TEXT, devicetype TEXT, confidence REAL, fcc INTEGER, major INTEGER, minor INTEGER, type TEXT NOT NULL, lat REAL NOT NULL, lon REAL NOT NULL, floor INTEGER NOT NULL, height REAL, geofence_distance REAL, UNIQUE (building_id, id, major, minor));
CREATE TABLE IF NOT EXISTS tag (id TEXT PRIMARY KEY, parent_id TEXT, building_id INTEGER NOT NULL, group_id INTEGER, node_id INTEGER NOT NULL);
CREATE TABLE IF NOT EXISTS tag_has_attributes (tag_id TEXT NOT NULL, attribute_name TEXT NOT NULL, attribute_value TEXT, UNIQUE (tag_id, attribute_name));
CREATE TABLE IF NOT EXISTS building_has_tag (building_id INTEGER NOT NULL, tag_id TEXT NOT NULL, UNIQUE (building_id, tag_id));
CREATE TABLE IF NOT EXISTS keywords (id INTEGER PRIMARY KEY, keyword TEXT NOT NULL);
CREATE TABLE IF NOT EXISTS tag_has_keyword (tag_id TEXT NOT NULL, keyword_id INTEGER NOT NULL, UNIQUE (tag_id, keyword_id));
CREATE TABLE IF NOT EXISTS building_has_keyword (building_id INTEGER NOT NULL, keyword_id INTEGER NOT NULL, UNIQUE (building_id, keyword_id));
CREATE TABLE IF NOT EXISTS categories (category_id INTEGER PRIMARY KEY, category_handle TEXT NOT NULL, category_name TEXT);
CREATE TABLE IF NOT EXISTS building_has_category (building_id INTEGER NOT NULL, category_id INTEGER NOT NULL, name TEXT, category_target_sort INTEGER, visible INTEGER NOT NULL DEFAULT 1, UNIQUE (building_id, category_id));
CREATE TABLE IF NOT EXISTS building_has_quickaccess (id INTEGER PRIMARY KEY, building_id INTEGER NOT NULL, searchterm TEXT NOT NULL, second_searchterm TEXT, description TEXT NOT NULL, extension TEXT, image TEXT);
CREATE TABLE IF NOT EXISTS tag_has_quicksearch (tag_id TEXT NOT NULL, icon_id INTEGER, destination TEXT NOT NULL, color TEXT, UNIQUE (tag_id, destination));
CREATE TABLE IF NOT EXISTS nodes (id INTEGER PRIMARY KEY, building_id INTEGER NOT NULL, node_id INTEGER NOT NULL, lat REAL NOT NULL, lon REAL NOT NULL, UNIQUE (building_id, node_id));
CREATE TABLE IF NOT EXISTS edges (id INTEGER PRIMARY KEY, building_id INTEGER NOT NULL, source INTEGER NOT NULL, target INTEGER NOT NULL, length REAL NOT NULL);
CREATE TABLE IF NOT EXISTS edge_connections (edge1_id INTEGER NOT NULL, edge2_id INTEGER NOT NULL, direction INTEGER NOT NULL DEFAULT 0, building_id INTEGER NOT NULL, UNIQUE (building_id, edge1_id, edge2_id));
CREATE TABLE IF NOT EXISTS routes (id INTEGER PRIMARY KEY, building_id INTEGER NOT NULL, node_id INTEGER NOT NULL, edge_id INTEGER NOT NULL, prevnode_id INTEGER NOT NULL DEFAULT 0, nextnode_id INTEGER NOT NULL DEFAULT 0);
CREATE TABLE IF NOT EXISTS routing_flavors (id INTEGER PRIMARY KEY, name TEXT NOT NULL, comment TEXT);
CREATE TABLE IF NOT EXISTS edge_has_flavor (building_id INTEGER NOT NULL, edge_id INTEGER NOT NULL, flavor_id INTEGER NOT NULL, length REAL NOT NULL, UNIQUE (building_id, edge_id, flavor_id));
CREATE TABLE IF NOT EXISTS room (id INTEGER PRIMARY KEY, building_id INTEGER NOT NULL, floor INTEGER NOT NULL, room_name TEXT, room_handle TEXT, external_identifier TEXT, room_uri TEXT);
CREATE TABLE IF NOT EXISTS building_has_room (building_id INTEGER NOT NULL, room_id INTEGER NOT NULL, UNIQUE (building_id, room_id));
CREATE TABLE IF NOT EXISTS room_has_corners (room_id INTEGER NOT NULL, ord INTEGER NOT NULL, lat REAL NOT NULL, lon REAL NOT NULL, UNIQUE (room_id, ord));
CREATE TABLE IF NOT EXISTS tag_has_room (room_id INTEGER NOT NULL, tag_id TEXT NOT NULL, UNIQUE (room_id, tag_id));
CREATE TABLE IF NOT EXISTS room_has_settings (room_id INTEGER PRIMARY KEY, color TEXT, textColor TEXT, bgColor TEXT);
CREATE TABLE IF NOT EXISTS room_has_content (room_id INTEGER NOT NULL, ord INTEGER NOT NULL, displayname TEXT, content TEXT, type TEXT, UNIQUE (room_id, ord));
CREATE TABLE IF NOT EXISTS region (id INTEGER PRIMARY KEY, region_name TEXT NOT NULL, region_desc TEXT);
CREATE TABLE IF NOT EXISTS building_has_region (building_id INTEGER NOT NULL, region_id INTEGER NOT NULL, UNIQUE (building_id, region_id));
CREATE TABLE IF NOT EXISTS region_has_vertices (region_id INTEGER NOT NULL, ord INTEGER NOT NULL, lat REAL NOT NULL, lon REAL NOT NULL, UNIQUE (region_id, ord));
CREATE TABLE IF NOT EXISTS multi_destination_route (id INTEGER PRIMARY KEY, building_id INTEGER NOT NULL, author_id INTEGER, description TEXT, name TEXT NOT NULL, resumable INTEGER NOT NULL DEFAULT 0);
CREATE TABLE IF NOT EXISTS multi_destination_route_item (id INTEGER PRIMARY KEY, tag_id TEXT NOT NULL, route_id INTEGER NOT NULL, ord INTEGER NOT NULL);
