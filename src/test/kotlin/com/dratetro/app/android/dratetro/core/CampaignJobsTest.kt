/*
 * Checks the time-based campaign features of the core module through the React Native bridge under
 * Robolectric. Each test starts the app and opens guide HALL0001 on a separate thread, as the JS
 * would. It then calls DratetroCore methods through app.call and inspects the shadow AlarmManager
 * and NotificationManager. A subscription schedules one alarm, and firing that alarm posts a
 * notification whose first action unsubscribes. RescheduleWorker brings back an alarm that was
 * lost while its subscription was still stored. The guide has to be opened before any campaign
 * call, and the @After hook ends the process that StartCommand started.
 */
package com.dratetro.app.android.dratetro.core

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.foreground.ForegroundProcessor
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import com.dratetro.app.android.dratetro.core.cache.DataHub
import com.dratetro.StartCommand
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.bridge.SettledPromise
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.threeten.bp.ZoneOffset
import org.threeten.bp.ZonedDateTime
import java.util.UUID
import kotlin.time.ExperimentalTime

@OptIn(ExperimentalTime::class)
@RunWith(RobolectricTestRunner::class)
class CampaignJobsTest {

    @After fun endProcess() = StartCommand.endProcess()

    /** Starts the app and opens HALL0001 as the JS does, from the native-modules thread (not the main one). */
    private fun openHall(app: StartCommand.App = StartCommand.startApp(),
                         host: ReactNativeHost = (app.activity.application as ReactApplication).reactNativeHost): Pair<StartCommand.App, ReactNativeHost> {
        // The native method settles this promise. Its state is polled here rather than awaited,
        // because the call runs on another thread.
        val opened = SettledPromise()
        Thread { host.callNativeMethod("DratetroCore", "openGuide", "HALL0001", opened) }.start()
        // Drives the app for up to 30 in idleUntil's units until the promise settles, either
        // resolved or rejected.
        app.idleUntil(30) { opened.isSettled }
        // The promise's toString is the failure message, so a rejection shows its reason.
        assertTrue(opened.toString(), opened.isResolved)
        // Returns app and host so later calls reuse the same bridge. The reschedule test passes
        // them back in to open the guide a second time in the same app.
        return app to host
    }

    @Test
    fun campaignsAndNewsOfTheOpenedGuide() {
        val (app, host) = openHall()
        // The boolean selects the listing. false lists every campaign of guide 101, while true,
        // used in subscribed(), lists only the subscribed ones.
        val campaigns = app.call(host, "DratetroCore", "getAllTimebasedCampaigns", listOf(101, false)).value.toString()
        assertTrue(campaigns, campaigns.contains("\"campaignId\":1011,\"triggerId\":10101"))
        assertTrue(campaigns, !campaigns.contains("1012"))  // the news ended in 2024
        // getNews takes the guide id and a from/to window written as "yyyy-MM-dd HH:mm:ss".
        // Campaign 1012 falls inside this window even though the listing above leaves it out.
        val news = app.call(host, "DratetroCore", "getNews", listOf(101, "2024-05-01 00:00:00", "2024-06-30 00:00:00")).value.toString()
        assertTrue(news, news.contains("\"campaignId\":1012,\"triggerId\":10102"))
        // Unlike the calls above, hasTimeCampaign is keyed by tag rather than by guide id.
        assertTrue(app.call(host, "DratetroCore", "hasTimeCampaign", listOf("HALL0001")).value.toString().contains("1011"))
    }

    /** Subscribes to the coffee reminder (trigger 10101, daily 08:45+01:00) as the JS does; returns its alarm. */
    private fun subscribe(app: StartCommand.App, host: ReactNativeHost, alarms: ShadowAlarmManager): ShadowAlarmManager.ScheduledAlarm {
        // The promise can resolve before the alarm is set, so the test waits for the shadow
        // manager to hold one. single() then fails if more than one alarm was scheduled.
        assertTrue(app.call(host, "DratetroCore", "subscribeToTimebasedCampaign", listOf(10101)).isResolved)
        app.idleUntil { alarms.scheduledAlarms.isNotEmpty() }
        return alarms.scheduledAlarms.single()
    }

    /**
     * Returns the subscribed campaigns of guide 101 as a JSON string, which is "[]" when there are
     * none.
     */
    private fun subscribed(app: StartCommand.App, host: ReactNativeHost) =
        app.call(host, "DratetroCore", "getAllTimebasedCampaigns", listOf(101, true)).value.toString()

    /** The alarm is set for the next 07:45 UTC (threetenabp's zone data loaded), fires the notification, whose unsubscribe action ends it. */
    @Test
    fun subscribedReminderFiresAndIsUnsubscribedFromItsNotification() {
        val (app, host) = openHall()
        val context = app.activity.applicationContext
        val alarms = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notifications = shadowOf(notificationManager)
        val alarm = subscribe(app, host, alarms)
        // Builds the expected trigger time. 08:45 at +01:00 is 07:45 UTC, so the trigger is
        // today's 07:45 UTC if it is still ahead, otherwise tomorrow's. For example, at 09:00 UTC
        // it is 07:45 the next day.
        val next = ZonedDateTime.now(ZoneOffset.UTC).withHour(7).withMinute(45).withSecond(0).withNano(0)
            .let { if (it.isAfter(ZonedDateTime.now(ZoneOffset.UTC))) it else it.plusDays(1) }
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        assertEquals(next.toInstant().toEpochMilli(), alarm.triggerAtTime)
        assertTrue(subscribed(app, host).contains("\"triggerId\":10101"))

        // Sends the alarm's PendingIntent directly, as AlarmManager would when the trigger time
        // comes.
        alarm.operation!!.send()
        app.idleUntil { notifications.allNotifications.isNotEmpty() }
        val shown = notifications.allNotifications.single()
        assertEquals(NotificationProvider.Channels.CAMPAIGN.id, shown.channelId)
        // The campaign channel is expected to be created with high importance, not just referenced
        // by the notification.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notificationManager.getNotificationChannel(shown.channelId).importance)
        assertEquals("Morning coffee at the foyer", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(listOf("Unsubscribe", "Navigate"), shown.actions.map { it.title.toString() })
        assertEquals(1, alarms.scheduledAlarms.size)  // the next day's occurrence

        // actions[0] is "Unsubscribe", per the list asserted above. Sending it must remove the
        // notification, cancel the pending alarm and drop the subscription, and each of these is
        // checked below.
        shown.actions[0].actionIntent.send()
        app.idleUntil { notifications.allNotifications.isEmpty() }
        assertEquals(0, notifications.allNotifications.size)
        assertEquals(0, alarms.scheduledAlarms.size)
        assertEquals("[]", subscribed(app, host))
    }

    /** Alarms lost (as on a reboot) and the guide re-downloaded after its timeout: the hourly worker sets the alarm again. */
    @Test
    fun rescheduleWorkerRestoresTheAlarmOfASubscribedCampaign() {
        val (app, host) = openHall()
        val context = app.activity.applicationContext
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val alarms = shadowOf(alarmManager)
        val alarm = subscribe(app, host, alarms)
        // Cancelling drops the alarm from the shadow manager the way a reboot would, while the
        // stored subscription stays.
        alarmManager.cancel(alarm.operation!!)
        // Dating update_time back marks the guide as expired, so the next openHall downloads it
        // again. The subscription has to survive that re-download.
        DataHub.getDataHub(context).cacheDatabase.writableDatabase
            .execSQL("UPDATE cache_guide_metadata SET update_time = '2024-05-01T10:00:00Z' WHERE building_id = 101")
        openHall(app, host)
        assertTrue(subscribed(app, host).contains("\"triggerId\":10101"))

        val wm = WorkManagerImpl.getInstance(context)
        // Builds the parameters from the app's own WorkManager. doWork then runs synchronously on
        // the test thread.
        val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0,
            wm.configuration.executor, wm.workTaskExecutor, wm.configuration.workerFactory,
            WorkProgressUpdater(wm.workDatabase, wm.workTaskExecutor),
            WorkForegroundUpdater(wm.workDatabase, wm.processor as ForegroundProcessor, wm.workTaskExecutor))
        assertTrue(RepeatingCampaignEngine.RescheduleWorker(context, params).doWork() is ListenableWorker.Result.Success)
        app.idleUntil { alarms.scheduledAlarms.isNotEmpty() }
        // The restored alarm must fire at the same instant as the one that was cancelled.
        assertEquals(alarm.triggerAtTime, alarms.scheduledAlarms.single().triggerAtTime)
    }
}
