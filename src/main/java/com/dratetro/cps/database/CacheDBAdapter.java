/*
 * Caches beacon and hotspot positions in two tables of an SQLCipher database. Each add method
 * deletes the row for its key (a uuid/major/minor triple, or a bssid) before it inserts, so the
 * add methods leave one row per key. Each get method looks up one key and wraps only the first
 * matching row. The single-row add and get methods reopen the database if its handle is missing or
 * closed. The synchronized methods share this adapter's lock, so a delete-and-insert pair is not
 * interleaved with another synchronized call.
 */
package com.dratetro.cps.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dratetro.app.android.dratetro.base.persistence.database.DAO;
import com.dratetro.app.android.dratetro.base.persistence.database.DBAdapter;
import com.dratetro.app.android.dratetro.base.persistence.database.Table;
import com.dratetro.cps.helper.LatLong;

import java.util.Arrays;

import net.sqlcipher.database.SQLiteDatabase;

public class CacheDBAdapter extends DBAdapter<DAO<?>>{
	private static final Integer DB_VERSION = 1;
	final HotspotsTable hotspotsTable = new HotspotsTable();
	final BeaconsTable beaconsTable = new BeaconsTable();

	/**
	 * Constructor - takes the context to allow the database to be opened/created
	 * 
	 * @param ctx the Context within which to work
	 * 
	 */
	public CacheDBAdapter(Context ctx) {
		super(ctx);
		// Both tables go into the inherited tables list so the base adapter knows about them.
		Table[] tables = { hotspotsTable, beaconsTable };
		this.tables.addAll(Arrays.asList(tables));
	}

	/**
	 * Matches on all three key columns. Major and minor are compared as decimal strings, so major
	 * 5 becomes "5" and matches only a row that stores "5".
	 */
	private Cursor queryBeacon(Table t, String uuid, int majorVal, int minorVal) {
		return read(t, null, new String[] { "uuid",
				"major", "minor" }, new String[] {
				uuid, String.valueOf(majorVal), String.valueOf(minorVal) });
	}

	private Cursor queryHotspot(Table t, String bssid) {
		return read(t, null, "bssid", bssid);
	}

	/**
	 * Removes every row with this key. It runs before each beacon insert, so the insert does not
	 * meet an earlier row for the same beacon.
	 */
	private synchronized void deleteBeacon(String uuid, String majorVal,
			String minorVal) {
		String[] whereArgs = { uuid, majorVal, minorVal };
		database.delete(beaconsTable.tableName(), "uuid = ? AND major = ? AND minor =?",
				whereArgs);

	}

	private synchronized void deleteHotspot(String bssid) {
		String[] whereArgs = { bssid };
		database.delete(hotspotsTable.tableName(), "bssid = ?",
				whereArgs);
	}
	
	/**
	 * Unpacks the object and writes it through the field-level addBeacon.
	 */
	public synchronized void addBeacon(BeaconDBObject b){
		addBeacon(b.getUUID(), b.getMajor(), b.getMinor(),
				b.getLatLong(), b.getConfidence(), b.getDevice());
	}
	
	/**
	 * Writes the beacons in array order with one delete-and-insert each. A later element with the
	 * same key replaces an earlier one.
	 */
	public void addBeacons(BeaconDBObject[] bs){
		for (BeaconDBObject b : bs) {
			addBeacon(b);
		}
	}
	public void addHotSpot(Hotspot hs){
		addHotspot(hs.getBssid(), hs.getLatLong(), hs.getConfidence());
	}
	
	/**
	 * Handles the array like addBeacons does: elements are written in order, and a later hotspot
	 * with the same bssid wins.
	 */
	public void addHotSpot(Hotspot[] hs){
		for (Hotspot h : hs) {
			addHotspot(h.getBssid(), h.getLatLong(), h.getConfidence());
		}
	}
	
	
	/**
	 * Replaces the row for this bssid with the given position and confidence. Exceptions thrown
	 * inside the try are caught here and are not passed to the caller.
	 */
	public synchronized void addHotspot(String bssid, LatLong latLong, double confidence) {
		// Reopens when the handle is missing or closed, such as after close, so callers need not
		// call open again.
		if (database == null || !database.isOpen())
			open();

		ContentValues values = new ContentValues();

		try {
			deleteHotspot(bssid);
			values.put("bssid", bssid);
			values.put("lat", latLong.latitude);
			values.put("lon", latLong.longitude);
			values.put("confidence", confidence);

			// With CONFLICT_IGNORE, a constraint clash skips the insert instead of throwing. The
			// delete above has already cleared any earlier row with this bssid.
			database.insertWithOnConflict(hotspotsTable.tableName(), null, values,
					SQLiteDatabase.CONFLICT_IGNORE);
		} catch (Exception e) {
			String est = "Failed to create new Hotspot entry" + e;
		}
	}

	/**
	 * Replaces the row for the uuid/major/minor triple, and also stores the device. Like
	 * addHotspot, it catches exceptions from the delete or the insert and does not rethrow them.
	 */
	public synchronized void addBeacon(String uuid, String majorVal,
			String minorVal, LatLong latLong, double confidence, String device) {
		if (database == null || !database.isOpen())
			open();

		ContentValues values = new ContentValues();

		try {
			deleteBeacon(uuid, majorVal, minorVal);
			values.put("uuid", uuid);
			values.put("major", majorVal);
			values.put("minor", minorVal);
			values.put("lat", latLong.latitude);
			values.put("lon", latLong.longitude);
			values.put("confidence", confidence);
			values.put("device", device);

			this.database.insertWithOnConflict(beaconsTable.tableName(), null,values,
					SQLiteDatabase.CONFLICT_IGNORE);
		} catch (Exception e) {
			String est = "Failed to create new BeaconDataWrapper entry" + e;
		}
	}

	/**
	 * Returns a BeaconDBObject built from the first matching row, or null if nothing matches. The
	 * finally block closes the cursor even when building the object throws.
	 */
	public synchronized BeaconDBObject getBeacon(String uuid, int majorVal,
			int minorVal) {
		BeaconDBObject b = null;
		if (database == null || !database.isOpen())
			open();
		if (database == null || !database.isOpen())
			open();
		Cursor beaconCsr = queryBeacon(beaconsTable, uuid, majorVal, minorVal);

		try {
			if (beaconCsr != null && beaconCsr.moveToFirst()) {
				b = new BeaconDBObject(beaconCsr);
			}
		} finally {
			if (beaconCsr != null) {
				beaconCsr.close();
			}
		}
		return b;
	}

	/**
	 * Returns a Hotspot built from the first row with this bssid, or null if nothing matches. The
	 * cursor is closed in the finally block on every path.
	 */
	public synchronized Hotspot getHotspot(String bssid) {
		Hotspot h = null;
		if (database == null || !database.isOpen())
			open();
		if (database == null || !database.isOpen())
			open();
		Cursor hotspotCsr = queryHotspot(hotspotsTable, bssid);
		try {
			if (hotspotCsr != null && hotspotCsr.moveToFirst()) {
				h = new Hotspot(hotspotCsr);
			}
		} finally {
			if (hotspotCsr != null) {
				hotspotCsr.close();
			}
		}
		return h;
	}

}
