/*
 * Process-wide settings held in static fields. Some are constants; others are public mutable
 * statics that any code can change at run time, such as loggingBaseContext, which the Cps
 * constructor sets.
 */
package com.dratetro.cps;

import android.content.Context;
import android.os.Build;

import java.io.File;

public final class Configuration {

	//#################
	//Logging parameters
	//#################
	public static boolean FILE_LOGGER                   = false;
	public static boolean PERSISTENT_FILE_LOGGING       = false;
	public static String DATABASE_NAME                  = "cps.db3";
	/**
	 * A static reference keeps the stored Context reachable for the life of the process.
	 */
	public static Context loggingBaseContext;

	//#################
	//General debugging
	//#################
	public static final boolean ENABLE_DEBUGGING_OBJECTS    = false;
	public static final boolean ENABLE_PLUGIN_THREAD_MONITOR = false;
	public static boolean DEBUGGING                         = false;

    /* Position temporary switches */
	public static boolean IS_OUTSIDE_POSITION_DISABLED     = true;

	//##################
	//General settings
	//##################
	public static final boolean RUN_WIFI_WITH_MULTILATERATION   = true;
	public static final int INTERNAL_CLOCK_SPEED                = 75;
	public static final int GNSS_MINIMAL_PRECISION              = 10;
    public static String JsonCacheDirPath = "json";

	public static enum MessageType {

		GetWifiData, WriteWiFiData;

		/**
		 * Maps an ordinal back to its constant: 0 is GetWifiData and 1 is WriteWiFiData. Any other
		 * index throws ArrayIndexOutOfBoundsException from the array access.
		 */
		public static MessageType get(int i) throws IllegalArgumentException {
			return MessageType.values()[i];
		}
	}

    public static final String PLUGIN_PATH                 = "com.dratetro.cps.plugins.";
	public static final int MSG_ENCODING_DAO               = 1;
	public static final int MSG_ENCODING_JSON              = 2;
	public static final int MSG_ENCODING_FILE              = 3;

    //##################
	// HELPER UTILITIES
	//##################
	public static String getDeviceName() {
        // Joins the manufacturer and Build.PRODUCT, not the model, with the platform file
        // separator, giving "manufacturer/product" on Android.
        String manufacturer = Build.MANUFACTURER;
        String model        = Build.PRODUCT;
        return (manufacturer + File.separator + model);
    }
}
