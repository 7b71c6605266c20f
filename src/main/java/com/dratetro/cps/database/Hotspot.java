/*
 * Holds one cached hotspot row keyed by bssid, with a position, a confidence and a device. An
 * instance is built either from values, which CacheDBAdapter.addHotspot unpacks, or from a cursor
 * row, which getHotspot reads. Both cursor paths read lat and lon as text and parse them, and they
 * also read a device column.
 */
package com.dratetro.cps.database;

import android.database.Cursor;

import com.dratetro.app.android.dratetro.base.persistence.database.DAO;
import com.dratetro.cps.helper.LatLong;

public class Hotspot extends DAO<Hotspot> {

	/**
	 * Static and shared by every instance, and returned by getTable. It is a different object from
	 * the HotspotsTable that CacheDBAdapter creates.
	 */
	private static final HotspotsTable table = new HotspotsTable();
	private String bssid;
	private LatLong latLong;
	private double confidence;
	private String device;
	
	/**
	 * Device is not set here, so it stays null. AddHotspot does not write a device value either.
	 */
	public Hotspot(String bssid, LatLong latLong, double confidence) {
		super();
		this.bssid = bssid;
		this.latLong = latLong;
		this.confidence = confidence;
	}

	public Hotspot(Cursor hotspotCsr) {
		fillFromCursor(hotspotCsr, this);
	}

	/**
	 * Sets h from the cursor's current row and returns h. A missing column throws, and so does a
	 * null or non-numeric lat or lon, through parseDouble.
	 */
	private static Hotspot fillFromCursor(Cursor hotspotCsr, Hotspot h) {
		h.bssid = hotspotCsr.getString(hotspotCsr.getColumnIndexOrThrow("bssid"));
		int iLat = hotspotCsr.getColumnIndexOrThrow("lat");
		int iLong = hotspotCsr.getColumnIndexOrThrow("lon");
		h.latLong = new LatLong(Double.parseDouble(hotspotCsr.getString(iLat)), Double.parseDouble(hotspotCsr.getString(iLong)));
		h.confidence = hotspotCsr.getDouble(hotspotCsr.getColumnIndexOrThrow("confidence"));
		h.device = hotspotCsr.getString(hotspotCsr.getColumnIndexOrThrow("device"));
		return h;
	}

	public static HotspotsTable getTable() {
		return table;
	}
	
	public String getBssid() {
		return bssid;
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

	/**
	 * Overrides the DAO hook. It sets this instance from the row the same way fillFromCursor does,
	 * then returns this.
	 */
	@Override
	protected Hotspot inflate(Cursor h) {
		this.getClass().getCanonicalName();
		this.bssid = h.getString(h.getColumnIndexOrThrow("bssid"));
		int iLat = h.getColumnIndexOrThrow("lat");
		int iLong = h.getColumnIndexOrThrow("lon");
		this.latLong = new LatLong(Double.parseDouble(h.getString(iLat)), Double.parseDouble(h.getString(iLong)));
		this.confidence = h.getDouble(h.getColumnIndexOrThrow("confidence"));
		this.device = h.getString(h.getColumnIndexOrThrow("device"));
		return this;
	}

}
