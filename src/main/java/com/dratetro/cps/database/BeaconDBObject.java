/*
 * Holds one cached beacon row: uuid, major and minor as strings, a position, a confidence and a
 * device. An instance is built either from values, which CacheDBAdapter.addBeacon unpacks and
 * writes, or from a cursor already placed on a row, which getBeacon uses. Both cursor paths read
 * the same seven columns, and a null or non-numeric lat or lon makes them throw.
 */
package com.dratetro.cps.database;

import android.database.Cursor;

import com.dratetro.app.android.dratetro.base.persistence.database.DAO;
import com.dratetro.cps.helper.LatLong;

public class BeaconDBObject extends DAO<BeaconDBObject>{

	/**
	 * Static and shared by every instance, and returned by getTable. It is a different
	 * BeaconsTable object from the one CacheDBAdapter holds.
	 */
	private static final BeaconsTable table = new BeaconsTable();
	private String uuid;
	private LatLong latLong;
	/**
	 * Major and minor are kept as strings, which is the form addBeacon writes.
	 */
	private String major;
	private String minor;
	private double confidence;
	private String device;
	
	public BeaconDBObject(String uuid, String major, String minor,
			LatLong latLong, double confidence, String device) {
		this.uuid = uuid;
		this.major = major;
		this.minor = minor;
		this.latLong = latLong;
		this.confidence = confidence;
		this.device = device;
	}

	public BeaconDBObject(Cursor beaconCsr) {
		fillFromCursor(beaconCsr, this);
	}

	/**
	 * Sets b from the cursor's current row and returns b. getColumnIndexOrThrow throws if any of
	 * the seven columns is absent from the cursor.
	 */
	private static BeaconDBObject fillFromCursor(Cursor beaconCsr,BeaconDBObject b) {
		b.uuid = beaconCsr.getString(beaconCsr.getColumnIndexOrThrow("uuid"));
		b.major = beaconCsr.getString(beaconCsr.getColumnIndexOrThrow("major"));
		b.minor = beaconCsr.getString(beaconCsr.getColumnIndexOrThrow("minor"));
		int iLat = beaconCsr.getColumnIndexOrThrow("lat");
		int iLong = beaconCsr.getColumnIndexOrThrow("lon");
		// Lat and lon are fetched as text and parsed, so a stored 48.5 parses back to 48.5.
		b.latLong = new LatLong(Double.parseDouble(beaconCsr.getString(iLat)), Double.parseDouble(beaconCsr.getString(iLong)));
		b.confidence = beaconCsr.getDouble(beaconCsr.getColumnIndexOrThrow("confidence"));
		b.device = beaconCsr.getString(beaconCsr.getColumnIndexOrThrow("device"));
		return b;
	}

	public static BeaconsTable getTable() {
		return table;
	}
	
	public double getConfidence() {
		return confidence;
	}
	public String getDevice() {
		return device;
	}
	public LatLong getLatLong() {
		return latLong;
	}
	public String getMajor() {
		return major;
	}
	public String getMinor() {
		return minor;
	}
	public String getUUID() {
		return uuid;
	}
	
	/**
	 * Overrides the DAO hook. It sets this instance from the row exactly as fillFromCursor does,
	 * then returns this.
	 */
	@Override
	protected BeaconDBObject inflate(Cursor b) {
		this.uuid = b.getString(b.getColumnIndexOrThrow("uuid"));
		this.major = b.getString(b.getColumnIndexOrThrow("major"));
		this.minor = b.getString(b.getColumnIndexOrThrow("minor"));
		int iLat = b.getColumnIndexOrThrow("lat");
		int iLong = b.getColumnIndexOrThrow("lon");
		this.latLong = new LatLong(Double.parseDouble(b.getString(iLat)), Double.parseDouble(b.getString(iLong)));
		this.confidence = b.getDouble(b.getColumnIndexOrThrow("confidence"));
		this.device = b.getString(b.getColumnIndexOrThrow("device"));
		return this;
	}

}
