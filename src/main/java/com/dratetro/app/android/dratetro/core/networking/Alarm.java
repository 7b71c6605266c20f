/*
 * Schedules one-shot broadcasts to itself through AlarmManager and, on delivery, hands the intent
 * to the statistics upload services. setAlarm(context) fires after two seconds with a 5000-row
 * fragment size and a request to end the process after uploading. setAlarm(context, delaySeconds)
 * fires later and records when it was scheduled. Both use request code 0 and the same target, so
 * each new alarm replaces one still pending.
 */
package com.dratetro.app.android.dratetro.core.networking;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

public class Alarm extends BroadcastReceiver {
	private static final String TAG = Alarm.class.getSimpleName();

	public static void setAlarm(Context context) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, Alarm.class);
		// UploadInAppStatistics reads this as the number of rows per upload batch, defaulting to
		// 1000 when absent.
		intent.putExtra(UploadInAppStatistics.XTRA_DRATETRO_FRAGMENT_SIZE, 5000);
		intent.putExtra(UploadInAppStatistics.XTRA_TERMINATE_AFTERWARDS, true);

		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		alarmManager.set(
				AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime() + 1000 * 2,       // Fire alarm on receiver in 2 seconds
				pendingIntent
				);
	}

	/**
	 * Does nothing on API 26 and up. Below that, the alarm intent and its extras go to both
	 * UploadStatisticsService and UploadInAppStatistics.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Below API 26 the intent is sent on unchanged; from API 26 the broadcast is ignored.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			intent.setClass(context, UploadStatisticsService.class);
			context.startService(intent);
			// A copy is started so the second service gets the same extras under its own class.
			context.startService(new Intent(intent).setClass(context, UploadInAppStatistics.class));
		}
	}

	public static void setAlarm(Context context, long delaySeconds) {
		String message = "Setting alarm in " + delaySeconds + " seconds";
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, Alarm.class);
		// The upload service only selects rows whose timestamp is at or before this Unix time in
		// seconds.
		intent.putExtra(UploadInAppStatistics.XTRA_SCHEDULE_TIME, System.currentTimeMillis() / 1000L);

		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		// delaySeconds is a long, so the millisecond product is computed in long; 300 seconds
		// becomes 300000 ms.
		alarmManager.set(
				AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime() + 1000 * delaySeconds,
				pendingIntent
				);
	}
}
