/*
 * Describes the beacons table: its name, and its columns as pairs of name and SQL type, kept in
 * insertion order by the LinkedHashMap.
 */
package com.dratetro.cps.database;

import com.dratetro.app.android.dratetro.base.persistence.database.Table;

import java.util.LinkedHashMap;

/**
 * Cached positions of BLE beacons (read by {@link BeaconDBObject}).
 */
public class BeaconsTable extends Table {

    @Override
    public String tableName() {
        return "beacons";
    }

    @Override
    protected LinkedHashMap<String, String> columns() {
        // The base columns from super come first, then the beacon's uuid, major and minor as text,
        // then coordinates and confidence as REAL.
        LinkedHashMap<String, String> columns = super.columns();
        columns.put("uuid", "TEXT");
        columns.put("major", "TEXT");
        columns.put("minor", "TEXT");
        columns.put("lat", "REAL");
        columns.put("lon", "REAL");
        columns.put("confidence", "REAL");
        columns.put("device", "TEXT");
        return columns;
    }
}
