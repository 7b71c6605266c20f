package com.dratetro.app.android.dratetro.core.networking;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.os.Process;
import android.preference.PreferenceManager;
import android.util.Pair;

import com.dratetro.app.android.dratetro.core.DratetroManager;
import com.dratetro.app.android.dratetro.core.cache.DataHub;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Selects cached in-app statistics for uploading to the server.
 */
public class UploadInAppStatistics extends IntentService {
	protected static final String XTRA_TERMINATE_AFTERWARDS = "XTRA_TERMINATE_AFTERWARDS";
	protected static final String XTRA_DRATETRO_FRAGMENT_SIZE = "fragment size";
	protected static final String XTRA_SCHEDULE_TIME = "ScheduleTime";
	private static final String TAG = UploadStatisticsService.class.getSimpleName();

	/**
	 * Static and shared by startRepeatedly and startOnceMore; shutting it down stops the periodic
	 * alarm scheduling.
	 */
	private static ScheduledExecutorService alarmExecutor = new ScheduledThreadPoolExecutor(2);
	private final ScheduledExecutorService uploadExecutor = new ScheduledThreadPoolExecutor(3);

	public UploadInAppStatistics() {
		super("UploadInAppStatistics");
	}


	private void uploadEntries(SQLiteDatabase db, final List<Integer> ids, JSONArray entries, String token) {
		throw new RuntimeException("This is obsolete and should not be used!");
	}

	@SuppressWarnings("ConstantConditions")
	private Pair<List<Integer>, JSONArray> selectPendingStatistics(SQLiteDatabase db, int size, long scheduledisationUnixTimestamp) throws JSONException {
		JSONArray zippedParameters = new JSONArray();
		List<Integer> ids = new ArrayList<>(size);
		Cursor c;

		// Creates the cache table if needed so the query below works on a fresh database.
		db.execSQL("CREATE TABLE IF NOT EXISTS inapp_stats_cache(" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"params TEXT," +
				"timestamp INTEGER NOT NULL DEFAULT CURRENT_TIMESTAMP, " +
				"uploadedAt INTEGER)");

		// order asc is to prioritize chronologically old entries.
		c = db.query(true, "inapp_stats_cache", null,
				"timestamp <= " + scheduledisationUnixTimestamp +
						" AND (uploadedAt IS NULL OR uploadedAt <= (STRFTIME('%s', DATETIME('now')) - 3600))",
				null, null, null, "timestamp", String.valueOf(size));

		// First, fetch all requested params and mark them as accepted for uploading.
		try {
		while (c.moveToNext()) {
			// Rows qualify if recorded no later than the schedule time and never claimed, or
			// claimed over 3600 s ago. They are read oldest first, at most size rows.
			int _id = c.getInt(c.getColumnIndexOrThrow("_id"));
			// A malformed params value throws JSONException; rows read before it keep their stamp.
			String extractedparams = c.getString(c.getColumnIndexOrThrow("params"));

			// append the parsed parameters
			zippedParameters.put(new JSONObject(extractedparams));
			ids.add(_id);

			// Mark as being uploaded, the fetch for inapp_stats_cache skips rows uploaded within the last hour
			String whereClause = "_id = ?";
			String[] whereArgs = {String.valueOf(_id)};
			ContentValues values = new ContentValues();
			// Stamping uploadedAt claims the row for an hour so other runs skip it; rows are not
			// deleted here.
			values.put("uploadedAt", System.currentTimeMillis() / 1000L);
			db.update("inapp_stats_cache", values, whereClause, whereArgs);
		}
		} finally {
			c.close();
		}
		return new Pair<>(ids, zippedParameters);
	}

	/**
	 * Starts the routine to upload the statistics once more
	 *
	 * @param context The context used to set the alarm
	 */
	public static void startOnceMore(Context context) {
		// Shutting down the shared executor stops further periodic alarms before the single run is
		// scheduled.
		if (UploadInAppStatistics.alarmExecutor != null) {
			UploadInAppStatistics.alarmExecutor.shutdown();
		}
		Alarm.setAlarm(context);
	}

	/**
	 * Starts this service on a regular basis and opens the alarmExecutor
	 *
	 * @param context The context used to set the alarms
	 */
	public static void startRepeatedly(final Context context) {
		// A shut-down executor cannot be restarted, so a new one is created.
		if (UploadInAppStatistics.alarmExecutor == null || UploadInAppStatistics.alarmExecutor.isShutdown()) {
			UploadInAppStatistics.alarmExecutor = new ScheduledThreadPoolExecutor(2);
		}
		// First run after 180 s, then 90 s after each run ends.
		UploadInAppStatistics.alarmExecutor.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				// Now, set the next alarm to trigger between 5 and 45 minutes
				Double timeBase = ((Math.random() * 40 * 60) + (5 * 60)); // seconds
				// The delay ranges from 300 to 2699 s once truncated, because Math.random() is
				// below 1.
				Alarm.setAlarm(context, timeBase.longValue());
			}
		}, 180, 90, TimeUnit.SECONDS);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String message = "Handling upload intent in thread " + Thread.currentThread().getId();

		// Check whether we should really execute, e.g. Wi-Fi is enabled
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		boolean selectiveUploadWifiOnly = sharedPref.getBoolean("pref_key_statistics_over_wifi", false);

		// With the Wi-Fi-only preference, a disabled Wi-Fi skips the run. If no WifiManager is
		// available, the run continues.
		if (selectiveUploadWifiOnly) {
			WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			if (wifiManager != null) {
				if (!wifiManager.isWifiEnabled()) {
					return;
				}
			}
		}
		// A plain intent gets fragment size 1000 and the current Unix second as schedule time.
		int fragmentSize = intent.getIntExtra(UploadInAppStatistics.XTRA_DRATETRO_FRAGMENT_SIZE, 1000);
		long scheduleTime = intent.getLongExtra(UploadInAppStatistics.XTRA_SCHEDULE_TIME,
				System.currentTimeMillis() / 1000L);

		// Prepare database
		SQLiteDatabase db = DataHub.getDataHub(getBaseContext()).getCacheDatabase()
				.getWritableDatabase();
		try {
			// Attention: selectPendingStatistics will mark this rows as 'being uploaded' but will not delete them on it's own.
			Pair<List<Integer>, JSONArray> uploadCandidates = selectPendingStatistics(db, fragmentSize, scheduleTime);
			final List<Integer> ids = uploadCandidates.first;
			JSONArray zippedParameters = uploadCandidates.second;
			// upload RecordedData
			if (zippedParameters != null && zippedParameters.length() > 0) {
				String userToken = DratetroManager.getInstance().getUserToken();
				uploadEntries(db, ids, zippedParameters, userToken);
				// If requested, stop the whole "service" and kill the app
				if (intent.getBooleanExtra(UploadInAppStatistics.XTRA_TERMINATE_AFTERWARDS, false)) {
					Process.killProcess(Process.myPid());
					System.runFinalization();
					System.exit(0);
				}
			}
		} catch (JSONException e) {
			// TODO: Handle error
			e.getMessage();
		}
	}
}
