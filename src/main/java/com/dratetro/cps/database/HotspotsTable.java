/*
 * Describes the hotspots table: its name, and its columns as pairs of name and SQL type, kept in
 * insertion order.
 */
package com.dratetro.cps.database;

import com.dratetro.app.android.dratetro.base.persistence.database.Table;

import java.util.LinkedHashMap;

/**
 * Cached positions of Wi-Fi access points (read by {@link Hotspot}).
 */
public class HotspotsTable extends Table {

    @Override
    public String tableName() {
        return "hotspots";
    }

    @Override
    protected LinkedHashMap<String, String> columns() {
        // The base columns from super come first, then bssid, then coordinates and confidence as
        // REAL, then device as text.
        LinkedHashMap<String, String> columns = super.columns();
        columns.put("bssid", "TEXT");
        columns.put("lat", "REAL");
        columns.put("lon", "REAL");
        columns.put("confidence", "REAL");
        columns.put("device", "TEXT");
        return columns;
    }
}
