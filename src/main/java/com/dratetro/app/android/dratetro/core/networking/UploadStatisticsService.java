/*
 * Runs in the background to take a batch of cached location statistics rows and turn each row into
 * a JSON object. Each row is stamped with an upload time, and the batch is passed to
 * uploadFragment along with the user token and the current building id. onHandleIntent drives one
 * run: it checks the Wi-Fi preference, reads the intent extras, calls buildFragment on the
 * writable cache database, then uploads. The static startRepeatedly and startOnceMore share one
 * scheduled executor to plan future runs through Alarm.
 */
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

import com.dratetro.app.android.dratetro.base.persistence.database.Tables;
import com.dratetro.app.android.dratetro.base.simplification.Instants;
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
import org.threeten.bp.Clock;
import org.threeten.bp.Instant;

public class UploadStatisticsService extends IntentService {
	/**
	 * Extra keys read in onHandleIntent: the fragment size caps rows per run (default 1000), the
	 * schedule time is the upper bound on row time in epoch seconds, and the terminate flag ends
	 * the whole process after the upload.
	 */
	protected static final String XTRA_DRATETRO_FRAGMENT_SIZE = "fragment size";
	protected static final String XTRA_SCHEDULE_TIME = "ScheduleTime";
	protected static final String XTRA_TERMINATE_AFTERWARDS = "XTRA_TERMINATE_AFTERWARDS";

	private static final String TAG = UploadStatisticsService.class.getSimpleName();

	/**
	 * Shared by both static starters; startOnceMore shuts it down, and startRepeatedly builds a
	 * new one when it is null or shut down.
	 */
	private static ScheduledExecutorService alarmExecutor = new ScheduledThreadPoolExecutor(2);

	private final ScheduledExecutorService executor = new ScheduledThreadPoolExecutor(3);

	public UploadStatisticsService() {
		super("UploadStatisticsService");
	}

	private void uploadFragment(final SQLiteDatabase db, final List<Integer> statsIDs,
			final JSONArray jsonStats, final String userToken, final long building_id) {
		throw new RuntimeException("This is obsolete and should not be used!");
	}

	private Pair<List<Integer>, JSONArray> buildFragment(final SQLiteDatabase db,
			final int fragment_size, final long switchTimestamp) {

		final JSONArray jsonStats = new JSONArray();
		final List<Integer> liIDs = new ArrayList<Integer>(fragment_size);

		// Both bounds are compared as text, so ordering holds only when stored times share the
		// Instant.toString ISO form; for example, a switchTimestamp of 1000 becomes
		// 1970-01-01T00:16:40Z.
		final String WHERE_CLAUSE = "time <= '" + Instant.ofEpochSecond(switchTimestamp).toString() + "' "
				+ "AND (upload_time IS NULL OR upload_time <= '"
				+ Instant.now(Clock.systemUTC()).minusSeconds(3600).toString() + "')";

		// Distinct rows, oldest time first, at most fragment_size of them.
		Cursor cursor = db.query(true, Tables.Statistics.Location.INSTANCE.getTableName(),
				null, WHERE_CLAUSE, null, null, null, "time",
				String.valueOf(fragment_size));

		while (cursor.moveToNext()) {
			final int id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
			final long guide_id = cursor.getLong(cursor.getColumnIndexOrThrow("guide_id"));
			final int floor = cursor.getInt(cursor .getColumnIndexOrThrow("floor"));

			final double latitude = cursor.getDouble(cursor
					.getColumnIndexOrThrow("latitude"));
			final double longitude = cursor.getDouble(cursor
					.getColumnIndexOrThrow("longitude"));

			final double bearing = cursor.getDouble(cursor
					.getColumnIndexOrThrow("bearing"));
			final double accuracy = cursor.getDouble(cursor
					.getColumnIndexOrThrow("accuracy"));

			final int hasBluetooth = cursor
					.getInt(cursor.getColumnIndexOrThrow("has_bluetooth"));

			final String time = cursor.getString(cursor.getColumnIndexOrThrow("time"));

			JSONObject jsonStat = new JSONObject();
			try {
				jsonStat.put("bid", guide_id);
				jsonStat.put("floor", floor);
				jsonStat.put("lat", latitude);
				jsonStat.put("lon", longitude);
				jsonStat.put("bearing", bearing);
				jsonStat.put("inaccuracy", accuracy);
				jsonStat.put("ble", hasBluetooth);
				// Stored time strings become epoch seconds, the same unit as switchTimestamp.
				jsonStat.put("timestamp", Instants.parse(time).getEpochSecond());

				jsonStats.put(jsonStat);
				// Ids are added only after the JSON object is appended, so liIDs and jsonStats
				// stay aligned by index.
				liIDs.add(id);

			} catch (JSONException e) {
				final String msg = "Failed to create JSON fragment for entry " + id;
			}

			// Markiere Eintrag als "gesendet"
			String whereClause = "id = ?";
			String[] whereArgs = new String[] { String.valueOf(id) };
			ContentValues values = new ContentValues();
			// The new upload_time keeps the row out of the query for the next 3600 seconds; after
			// that it becomes eligible again.
			values.put("upload_time", Instant.now(Clock.systemUTC()).toString());
			db.update(Tables.Statistics.Location.INSTANCE.getTableName(), values, whereClause, whereArgs);
		}
		cursor.close();
		return new Pair<List<Integer>, JSONArray>(liIDs, jsonStats);
	}

	public static void startOnceMore(final Context context) {
		if (alarmExecutor != null)
			alarmExecutor.shutdown();
		Alarm.setAlarm(context);
	}

	public static void startRepeatedly(final Context context) {
		if (alarmExecutor == null || alarmExecutor.isShutdown()) {
			alarmExecutor = new ScheduledThreadPoolExecutor(2);
		}

		alarmExecutor.scheduleWithFixedDelay(new Runnable() {

			@Override
			public void run() {
				// Random delay in seconds between 300 and just under 2700; the task first runs
				// after 180 seconds, then 90 seconds after each run ends.
				final Double delay = Math.random() * 40 * 60 + 5 * 60;
				Alarm.setAlarm(context, delay.longValue());
			}

		}, 3 * 60, 90, TimeUnit.SECONDS);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		final String msg = "Handling upload intent in thread "
				+ Thread.currentThread().getId();

		final Context context = UploadStatisticsService.this;
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		boolean wifi_only = prefs.getBoolean(
				"pref_key_statistics_over_wifi", false);

		if (wifi_only) {
			WifiManager connManager = (WifiManager) getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);

			// A null manager skips the check and the upload continues.
			if (connManager != null && !connManager.isWifiEnabled()) {
				// TODO error handling
				return;
			}
		}

		final int fragment_size = intent.getIntExtra(
				XTRA_DRATETRO_FRAGMENT_SIZE, 1000);

		// The default is now in epoch seconds, matching Instant.ofEpochSecond in buildFragment.
		final long stopTime = intent.getLongExtra(XTRA_SCHEDULE_TIME,
				System.currentTimeMillis() / 1000);

		final SQLiteDatabase db = DataHub
				.getDataHub(getBaseContext()).getCacheDatabase().getWritableDatabase();

		Pair<List<Integer>, JSONArray> pair = buildFragment(db, fragment_size,
				stopTime);

		final List<Integer> liIDs = pair.first;
		final JSONArray jsonStats = pair.second;

		// An empty batch ends the run before the manager singleton is touched.
		if (jsonStats == null || jsonStats.length() <= 0) {
			return;
		}

		DratetroManager dratetroManager = DratetroManager.getInstance();
		String userToken = dratetroManager.getUserToken();
		long current_building = dratetroManager.getCurrentTag().getBuildingID();

		// TODO test if connected to internet (?)
		uploadFragment(db, liIDs, jsonStats, userToken, current_building);

		// This ends the whole app process, not only this service.
		if (intent.getBooleanExtra(XTRA_TERMINATE_AFTERWARDS, false)) {
			Process.killProcess(Process.myPid());
			System.runFinalization();
			System.exit(0);
		}
	}
}
