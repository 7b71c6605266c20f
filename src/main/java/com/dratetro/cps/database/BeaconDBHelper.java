/*
 * Looks up a beacon's stored position by uuid, major and minor through a CacheDBAdapter that the
 * constructor creates and opens. Teardown closes that adapter and sets it to null, so a lookup
 * after teardown throws a NullPointerException.
 */
package com.dratetro.cps.database;

import android.content.Context;

import com.dratetro.cps.helper.LatLong;

public class BeaconDBHelper {
	private CacheDBAdapter cacheAdapter = null;
	private Context cx;
	
	public BeaconDBHelper(Context cxt){
		this.cx = cxt;
		this.cacheAdapter = new CacheDBAdapter(cxt);
		this.cacheAdapter.open();
		
	}
	
	/**
	 * Returns null when no row matches. Major and minor arrive as ints, and the adapter compares
	 * them as their decimal strings.
	 */
	public LatLong getBeaconPositionFromDB(String uuid, int major, int minor){
		BeaconDBObject b = null;
        LatLong beaconPos = null;
        // query db for UUID
        b = this.cacheAdapter.getBeacon(uuid, major, minor);
        if( b!= null){
            beaconPos = b.getLatLong();
        }else{
            String err = "Could not get DB Values for BeaconDataWrapper " + uuid + " Major: " + major + " Minor: " + minor;
        }
        return beaconPos;
	}
	
	public void teardown(){
		this.cacheAdapter.close();
		this.cacheAdapter = null;
		
	}
}
