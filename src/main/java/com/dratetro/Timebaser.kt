/*
 * Keeps a beacon notification service running. A broadcast receiver starts the service and, after
 * boot, schedules a periodic worker that starts it again every 15 minutes. Both paths give a new
 * BeaconProvider the application's userPosition and a GuideNotifier, so the application object
 * must be a MainApplication. The companion separately posts a notification on a fixed channel,
 * creating that channel first on Android 8 and later.
 */
package com.dratetro

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.annotation.Keep
import androidx.core.app.NotificationCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.dratetro.app.android.dratetro.core.BeaconProvider

import java.util.concurrent.TimeUnit

@Keep
class Timebaser {
	class BootedReceiver: BroadcastReceiver() {
		override fun onReceive(context: Context, intent: Intent) {
			// The service starts for any broadcast delivered here; only boot completion also
			// reschedules the worker.
			val beaconProvider = BeaconProvider(context)
			
			beaconProvider.startNotificationService(
				(context.applicationContext as MainApplication).userPosition,
				MainApplication.GuideNotifier(context)
			)
			
			if ( intent.action == "android.intent.action.BOOT_COMPLETED" ) {
				// re-schedule the periodic work after boot
				Timebaser().scheduleWorker(context)
			}
		}
	}
	
	fun scheduleWorker(context: Context) {
		
		// 15 minutes is the shortest interval WorkManager allows for periodic work.
		val saveRequest =
			PeriodicWorkRequest.Builder(NotificationWorkerTest::class.java, 15, TimeUnit.MINUTES)
				.build()
		
		// REPLACE under a fixed name means each call replaces the queued request, so at most one
		// periodic request is scheduled.
		WorkManager.getInstance(context).enqueueUniquePeriodicWork("my-unique-name", ExistingPeriodicWorkPolicy.REPLACE, saveRequest)
	}
	
	class NotificationWorkerTest(private val context: Context, workerParams: WorkerParameters) :
		Worker(context, workerParams) {
		override fun doWork(): Result {
			val beaconProvider = BeaconProvider(context)
				
			beaconProvider.startNotificationService(
				(context.applicationContext as MainApplication).userPosition,
				MainApplication.GuideNotifier(context)
			)
			
			// Always reports success, so WorkManager never retries this run.
			return Result.success()
		}
	}
	
	companion object {
		
		private fun createNotificationChannel(context: Context) {
			// Create the NotificationChannel, but only on API 26+ because
			// the NotificationChannel class is new and not in the support library
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				val notificationId = "MY NOTIFICATION"
				val importance = NotificationManager.IMPORTANCE_DEFAULT
				
				val channel =
					NotificationChannel(notificationId, notificationId, importance).apply {
						description = notificationId
					}
				// Register the channel with the system
				
				val notificationManager =
					context.getSystemService(NotificationManager::class.java)
				// Creating a channel that already exists with the same values does nothing, so
				// calling this before every notification is harmless.
				notificationManager?.createNotificationChannel(channel)
			}
		}
		
		fun makeNotification(context: Context, id: Int, title: String, icon: Int) {
			
			createNotificationChannel(context)
			
			// Must match the channel id registered above, or on Android 8 and later the
			// notification has no channel.
			val notificationId = "MY NOTIFICATION"
			
			val builder = NotificationCompat.Builder(context, notificationId)
				.setSmallIcon(icon)
				.setContentTitle(title)
				.setContentText("Hello World!")
				.setPriority(NotificationCompat.PRIORITY_DEFAULT)
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
			
			// Posting with an id that is already shown replaces that notification.
			with(
				context.getSystemService(Context.NOTIFICATION_SERVICE) as
						NotificationManager
			) {
				// id is a unique int for each notification
				notify(id, builder.build())
			}
		}
	}
}
