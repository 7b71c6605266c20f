/*
 * Schedules exact wake-up alarms for time-triggered campaign notifications and keeps them current.
 * subscribe sets the trigger's row in the time table to subscribed and calls scheduleNotification,
 * which asks nextOccurrence for the next trigger time and sets an alarm whose PendingIntent uses
 * the trigger ID as request code. When that alarm fires, NotificationAlarmReceiver shows the
 * notification and schedules the following occurrence. start runs RescheduleWorker every hour, and
 * GeoFenceReceiver runs it once per passive location update; the worker cancels and re-sets alarms
 * for subscribed campaigns, optionally only when the user is near the campaign's tag. unsubscribe
 * undoes this, and the last unsubscribe also stops the work and the location updates.
 */
package com.dratetro.app.android.dratetro.core

import android.Manifest
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager

import androidx.annotation.Keep
import androidx.annotation.VisibleForTesting
import androidx.core.app.AlarmManagerCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.hasKeyWithValueOfType

import com.dratetro.app.android.dratetro.base.data.Frontend
import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import com.dratetro.app.android.dratetro.base.simplification.Databases
import com.dratetro.app.android.dratetro.base.simplification.Instants
import com.dratetro.app.android.dratetro.core.cache.DataHub
import com.dratetro.app.android.dratetro.core.helper.LoggingObserver
import com.dratetro.base.data.Campaign
import com.dratetro.base.data.FrontEndCampaign

import io.reactivex.Observer
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

import kotlin.time.ExperimentalTime

import org.threeten.bp.Clock
import org.threeten.bp.Duration
import org.threeten.bp.Instant
import org.threeten.bp.LocalDate
import org.threeten.bp.Period
import org.threeten.bp.ZoneId
import org.threeten.bp.ZoneOffset
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.temporal.TemporalAmount

import timber.log.Timber

/**
 * Schedules alarms for repeating, time based campaign notifications and keeps them
 * up to date through background work and location updates.
 */
@Keep
class RepeatingCampaignEngine constructor(val context: Context) {

  /**
   * Handles the intent built by unsubscribeIntent: unsubscribes the trigger and cancels the
   * notification whose ID equals the trigger ID; it throws if the extra is absent.
   */
  class UnsubscribeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      if (!intent.hasExtra(XTRA_CAMPAIGN_TRIGGER_ID)) {
        throw IllegalArgumentException("Received campaign unsubscribe broadcast without trigger ID")
      }

      intent.getIntExtra(XTRA_CAMPAIGN_TRIGGER_ID, 0).let {
        RepeatingCampaignEngine(context).unsubscribe(it)
        NotificationManagerCompat.from(context).cancel(it)
      }
    }
  }

  /**
   * Target of the alarms set in scheduleNotification; the trigger ID extra selects which campaigns
   * to show.
   */
  class NotificationAlarmReceiver : BroadcastReceiver() {
    @ExperimentalTime
    override fun onReceive(context: Context, intent: Intent) {
      if (!intent.hasExtra(XTRA_CAMPAIGN_TRIGGER_ID)) {
        throw IllegalArgumentException("Received campaign schedule broadcast without trigger ID")
      }

      val triggerID = intent.getIntExtra(XTRA_CAMPAIGN_TRIGGER_ID, 0)
      Timber.tag(RepeatingCampaignEngine::class.simpleName).i("Received scheduled alarm broadcast for campaign $triggerID")
      val provider = CampaignProvider(context)
      provider.get(object : LoggingObserver<List<FrontEndCampaign>>("Failed to get campaign with ID $triggerID",
                                                                    RepeatingCampaignEngine::class.simpleName!!) {
                     override fun onNext(campaigns: List<FrontEndCampaign>) {
                       campaigns.forEach { campaign ->
                         Timber.tag(RepeatingCampaignEngine::class.simpleName).v("Showing notification for campaign $triggerID (trigger $triggerID)")
                         val imageProvider = ImageProvider(context)
                         // blockingFirst(null) blocks this callback until the image observable
                         // emits, and yields null when it completes empty, so the notification
                         // then gets no image URI.
                         val imageURI =
                           imageProvider.getImageObservable(Tables.Images.Type.CAMPAIGN,
                                                            campaign.guideID,
                                                            campaign.id)
                             .blockingFirst(null)?.uri
                         // The event time extra is absent on intents built without one, so the
                         // cast can yield null.
                         NotificationProvider.Builder.show(context,
                                                           campaign.copy(event = campaign.event.copy(imageUri = imageURI)),
                                                           triggerID,
                                                           intent.getSerializableExtra(XTRA_CAMPAIGN_EVENT_TIME) as Instant?)

                         // Schedule the next occurrence after the current one:
                         RepeatingCampaignEngine(context).scheduleNotification(campaign, true)
                       }
                     }
                   },
                   triggerID = triggerID,
                   active = null)
    }
  }

  /**
   * Receives the passive location updates requested in subscribe; LocationManager delivers the fix
   * under the "location" extra, which is then handed to a one-time RescheduleWorker.
   */
  class GeoFenceReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      val extras = intent.extras
      if (extras != null) {
        val location: Location? = extras.getParcelable("location")
        if (location != null) {
          Timber.tag(RepeatingCampaignEngine::class.simpleName).d("Received location update: %s", location)
          OneTimeWorkRequest
            .Builder(RescheduleWorker::class.java)
            .setInputData(Data.Builder()
                            .putDouble(XTRA_LATITUDE, location.latitude)
                            .putDouble(XTRA_LONGITUDE, location.longitude)
                            .build())
            .build().let {
              WorkManager.getInstance(context).enqueue(it)
            }
        }
      }
    }
  }

  /**
   * Worker that also observes the campaign stream it subscribes to in doWork, so each emitted
   * campaign reaches onNext below.
   */
  class RescheduleWorker constructor(private val appContext: Context,
                                     params: WorkerParameters) : Worker(appContext, params),
    Observer<Campaign> {

    /**
     * Picks the position for distance checks in this order: coordinates passed as input data, then
     * the last passive fix if either location permission is granted, else (0, 0). The last two
     * paths also fall back to (0, 0) when no fix is known.
     */
    private fun resolveLocation(): Frontend.Location {
      return when {
        inputData.hasKeyWithValueOfType<Double>(XTRA_LATITUDE) && inputData.hasKeyWithValueOfType<Double>(XTRA_LONGITUDE) ->
          Frontend.Location(inputData.getDouble(XTRA_LATITUDE, 0.0), inputData.getDouble(XTRA_LONGITUDE, 0.0), 0)
        ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_COARSE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED -> {
          val manager = applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
          manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)?.let {
            Frontend.Location(it)
          } ?: Frontend.Location(0.0, 0.0, 0)
        }
        else -> Frontend.Location(0.0, 0.0, 0)
      }
    }

    @ExperimentalTime
    override fun doWork(): Result {
      Timber.tag(RepeatingCampaignEngine::class.simpleName).d("Checking campaigns for (re)scheduling")
      val provider = CampaignProvider(appContext)
      provider.getProvider(active = null, subscribed = true).subscribe(this)
      return Result.success()
    }

    /**
     * For every time trigger the existing alarm is cancelled first; it is then re-set directly
     * when the campaign has no tag, or only after the tag lookup passes the radius check.
     */
    override fun onNext(campaign: Campaign) {
      val alarmManager = RepeatingCampaignEngine(appContext)
      campaign.triggers.filterIsInstance<Campaign.Trigger.TimeTrigger>().forEach { trigger ->
        val vicinityEnabler = object : LoggingObserver<Frontend.Destination>("Failed to find location for Tag ${campaign.event.tag}",
                                                                             RepeatingCampaignEngine::class.simpleName!!) {
          override fun onNext(tag: Frontend.Destination) {
            // No radius means always schedule. Otherwise the distance must be known and strictly
            // smaller: with radius 500, distance 300 schedules, while 500 or an unknown distance
            // leaves the alarm cancelled.
            if (trigger.config.radius == null || (tag.distance != null && trigger.config.radius!! > tag.distance!!)) {
              val frontEndCampaign = campaign.toFrontendCampaign(trigger.id)
              if (frontEndCampaign != null) {
                alarmManager.scheduleNotification(frontEndCampaign)
              }
            }
          }
        }

        // Cancelling before the lookup means a trigger whose user moved out of range stays without
        // an alarm until a later run finds it in range again.
        alarmManager.unscheduleNotification(trigger.id)
        if (campaign.event.tag != null) {
          DestinationsListProvider(appContext).loadDestination(vicinityEnabler, campaign.event.tag!!, resolveLocation())
        } else {
          campaign.toFrontendCampaign(trigger.id)?.let { alarmManager.scheduleNotification(it) }
        }
      }
    }

    /**
     * Disposable is not kept, and completion and errors are ignored.
     */
    override fun onSubscribe(d: Disposable) {}

    override fun onError(e: Throwable) {
    }

    override fun onComplete() {
    }
  }

  /**
   * Subscribes only campaigns whose subscribed flag is exactly false (null is skipped): it stores
   * the flag, schedules the alarm, then registers for location updates.
   */
  @Keep
  @ExperimentalTime
  fun subscribe(triggerID: Int) {
    Timber.tag(RepeatingCampaignEngine::class.java.simpleName).i("Subscribing for campaign notification to trigger $triggerID")

    val campaignProvider = CampaignProvider(context)
    campaignProvider.get(object : LoggingObserver<List<FrontEndCampaign>>("Failed to get campaign with ID $triggerID",
                                                                          RepeatingCampaignEngine::class.simpleName!!) {
                           override fun onNext(campaigns: List<FrontEndCampaign>) {
                             Timber.tag(RepeatingCampaignEngine::class.java.simpleName)
                               .i("Subscribing for campaign notification to trigger $triggerID → campaign $campaigns")
                             campaigns
                               .filter { it.subscribed == false }  // Process non-subscribed campaigns only
                               .forEach { campaign ->

                                 DataHub.getDataHub(context)
                                   .cacheDatabase
                                   .writableDatabase
                                   .let { db ->
                                     val values = ContentValues()
                                     values.put("subscribed", true)
                                     // SQLite binds the named parameter @tid to the single
                                     // argument, so only the row with this trigger ID changes.
                                     db.update(Tables.Campaign.Realm.Time.tableName, values,
                                               "id = @tid",
                                               arrayOf("$triggerID"))
                                   }

                                 scheduleNotification(campaign)
                               }
                           }
                         },
                         triggerID = triggerID,
                         active = true,
                         types = arrayOf(Tables.Campaign.Realm.Type.TIME))

    // Start listening for geofence alerts:
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED) {

      // Request code 0 and this exact intent must match the lookup in unsubscribe, or the updates
      // could not be removed. FLAG_MUTABLE lets the system add the location extra.
      val intent = Intent(context, GeoFenceReceiver::class.java)
      val pendingIntent = PendingIntent.getBroadcast(context,
                                                     0,
                                                     intent,
                                                     PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
      (context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        .requestLocationUpdates(LocationManager.PASSIVE_PROVIDER,
                                Duration.ofMinutes(5).toMillis(),
                                500.0f,
                                pendingIntent)         // Listen to location updates every 5 minutes
    }
  }

  /**
   * Adds the amount to a zoned time and measures the gap, so calendar periods resolve to real
   * lengths. One month from a January 31 lands on February 28 in a common year, giving 28 days; a
   * one-day Period across a spring-forward shift gives 23 hours.
   */
  @VisibleForTesting
  internal fun convertToMillis(amount: TemporalAmount,
                               now: ZonedDateTime = ZonedDateTime.now(Clock.systemDefaultZone())): Long {
    val later = now.plus(amount)
    return Duration.between(now, later).toMillis()
  }

  /**
   * Does nothing when there is no AlarmManager or nextOccurrence returns null. Because the
   * PendingIntent uses the trigger ID as request code, a new alarm for the same trigger replaces
   * the earlier one.
   */
  fun scheduleNotification(campaign: FrontEndCampaign, preciseTiming: Boolean = false) {
    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
    if (alarmManager != null) {
      nextOccurrence(campaign, preciseTiming).let {
        if (it != null) {
          val (triggerTime, eventTime) = it
          val notificationIntent = buildIntent(context, campaign.triggerID, eventTime)
          val pendingIntent = PendingIntent.getBroadcast(context,
                                                         campaign.triggerID,
                                                         notificationIntent,
                                                         PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

          Timber.tag(RepeatingCampaignEngine::class.simpleName)
            .i("Schedule notification for ${campaign.triggerID} at $triggerTime (i.e. ${triggerTime.atZone(ZoneId.systemDefault())})")
          // RTC_WAKEUP takes wall-clock epoch millis and wakes the device; the alarm may also fire
          // while the device is idle.
          AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager,
                                                       AlarmManager.RTC_WAKEUP,
                                                       triggerTime.toEpochMilli(),
                                                       pendingIntent)
        }
      }
    }
  }

  /**
   * NEVER still gets a one-day interval, but nextOccurrence caps its candidate count, so at most
   * one shifted occurrence is tried. Period and Duration are kept apart because they are
   * multiplied differently below.
   */
  @VisibleForTesting
  internal fun getRepetitionInterval(campaign: FrontEndCampaign): TemporalAmount {
    return when (campaign.repeat) {
      Campaign.Trigger.Realm.Time.Frequency.NEVER -> Period.ofDays(1)
      Campaign.Trigger.Realm.Time.Frequency.HOUR  -> Duration.ofHours(1)
      Campaign.Trigger.Realm.Time.Frequency.DAY   -> Period.ofDays(1)
      Campaign.Trigger.Realm.Time.Frequency.WEEK  -> Period.ofWeeks(1)
      Campaign.Trigger.Realm.Time.Frequency.MONTH -> Period.ofMonths(1)
    }
  }

  /**
   * Given a [FrontEndCampaign], calculates the next occurrence in time the notification should fire.
   *
   * @param campaign the campaign's entity
   * @param exact if `false`, occurrences up to [TIME_EPSILON] before [now] are still accepted
   * @param now the reference time
   *
   * @return pair of the next trigger time and the event time it belongs to.
   *          Result is `null` if the condition is not satisfied anymore (and the campaign shouldn't
   *          trigger again.)
   */
  @VisibleForTesting
  internal fun nextOccurrence(campaign: FrontEndCampaign,
                              exact: Boolean = false,
                              @VisibleForTesting now: Instant = Instant.now(Clock.systemUTC())): Pair<Instant, Instant>? {
    // The non-exact reference sits TIME_EPSILON in the past, so an occurrence up to one second old
    // still counts as upcoming.
    val reference: Instant = if (exact) now else now.minus(TIME_EPSILON)
    val validFrom = Instants.map(campaign.validFrom) ?: Instant.EPOCH
    val validTo = Instants.map(campaign.validTo) ?: Instant.MAX
    val repetitionInterval = getRepetitionInterval(campaign)
    // Time-of-day values are placed on validFrom's UTC date. Without an event time the event base
    // becomes the current moment, while a missing trigger and event time ends the calculation with
    // null.
    val pastEventTime = Instants.map(campaign.eventTime)?.atDate(LocalDate.from(validFrom.atZone(ZoneOffset.UTC))) ?:
        Instant.now().atOffset(ZoneOffset.UTC)
    val pastTriggerTime = Instants.map(campaign.triggerTime ?: campaign.eventTime)?.atDate(LocalDate.from(validFrom.atZone(ZoneOffset.UTC)))
        ?: return null
    // Candidate indexes: NEVER tries index 0 alone if validFrom is already past, else 0 and 1;
    // repeating campaigns use a lazy, practically unbounded range. Daily at 09:00 with validFrom
    // three days ago and now 10:00, indexes 0 to 3 are in the past and index 4, tomorrow 09:00, is
    // returned.
    val results = (0..if (campaign.repeat == Campaign.Trigger.Realm.Time.Frequency.NEVER) if (validFrom.isBefore(reference)) 0 else 1 else Int.MAX_VALUE)
        .asSequence()
        .map {
          val interval = when (repetitionInterval) {
            is Period   -> repetitionInterval.multipliedBy(it)
            is Duration -> repetitionInterval.multipliedBy(it.toLong())
            else        -> Period.ofYears(10)
          }

          // Trigger and event time shift by the same interval, so the gap between notifying and
          // the event is preserved.
          Pair(pastTriggerTime.plus(interval), pastEventTime.plus(interval))
        }
        .filterNot { it.first.isBefore(reference.atOffset(ZoneOffset.UTC)) || it.first.isBefore(validFrom.atOffset(ZoneOffset.UTC)) }
        .firstOrNull()
        ?.takeIf { campaign.validTo == null || it.first.isBefore(validTo.plus(TIME_EPSILON).atOffset(ZoneOffset.UTC)) }

    // Returns the trigger time first and the event time second, both as instants.
    if (results != null) {
      Timber.tag(RepeatingCampaignEngine::class.simpleName)
        .v("Calculated trigger time: ${results.first} with event time: ${results.second}")
      return Pair(results.first.toInstant(), results.second.toInstant())
    }
    return null
  }

  /**
   * KEEP leaves an already queued periodic job untouched, so calling this repeatedly does not
   * restart its hourly schedule; the job may run within the last 20 minutes of each hour.
   */
  fun start() {
    WorkManager.getInstance(context).enqueueUniquePeriodicWork(KEY_WORK_RESCHEDULING,
                                                               ExistingPeriodicWorkPolicy.KEEP,
                                                               PeriodicWorkRequest
                                                                 .Builder(RescheduleWorker::class.java, 1, TimeUnit.HOURS, 20, TimeUnit.MINUTES)
                                                                 .addTag(KEY_WORK_RESCHEDULING)
                                                                 .build())
  }

  /**
   * Extras are not part of PendingIntent matching, so an intent without the event time still
   * matches the alarm set by scheduleNotification under the same request code.
   */
  private fun unscheduleNotification(notificationID: Int) {
    val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
    if (alarmManager != null) {
      val intent = buildIntent(context, notificationID, null)
      val pendingIntent = PendingIntent.getBroadcast(context,
                                                     notificationID,
                                                     intent,
                                                     PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
      if (pendingIntent != null) {
        Timber.tag(RepeatingCampaignEngine::class.simpleName).d("Unschedule campaign notifications for trigger $notificationID")
        alarmManager.cancel(pendingIntent)
      }
    }
  }

  /**
   * Order: cancel the alarm, clear the flag, then count rows still subscribed; only a count of
   * zero or less stops background work, while a null count stops nothing.
   */
  @Keep
  fun unsubscribe(triggerID: Int) {
    Timber.tag(RepeatingCampaignEngine::class.java.simpleName).i("Unsubscribing campaign notification for trigger %d", triggerID)
    val hub = DataHub.getDataHub(context)
    val database = hub.cacheDatabase.writableDatabase

    unscheduleNotification(triggerID)

    val values = ContentValues()
    values.put("subscribed", false)
    database.update(Tables.Campaign.Realm.Time.tableName, values, "id = @tid", arrayOf("$triggerID"))

    // Stop work manager if no subscription is left:
    Databases(database)
      .singleCount(Tables.Campaign.Realm.Time.tableName, "subscribed", "subscribed = 1")
      ?.takeIf { it <= 0 }?.apply {
        // Removes the periodic job queued by start, which carries this tag.
        WorkManager.getInstance(context).cancelAllWorkByTag(KEY_WORK_RESCHEDULING)
        // FLAG_NO_CREATE returns null when subscribe never registered for updates, so nothing is
        // removed in that case.
        PendingIntent.getBroadcast(context,
                                   0,
                                   Intent(context, GeoFenceReceiver::class.java),
                                   PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)?.let {
          (context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(it)
          // Cancelling the PendingIntent itself makes later FLAG_NO_CREATE lookups return null.
          it.cancel()
        }
      }
  }

  /**
   * Extra keys are shared by the alarm intents, the unsubscribe intent and the worker's input
   * data.
   */
  companion object {
    const val XTRA_CAMPAIGN_TRIGGER_ID = "triggerID"
    const val XTRA_CAMPAIGN_EVENT_TIME = "eventTime"

    const val XTRA_LATITUDE = "latitude"
    const val XTRA_LONGITUDE = "longitude"

    const val KEY_WORK_RESCHEDULING = "Reschedule campaigns"

    /**
     * Tolerance used by nextOccurrence both for slightly late occurrences and for the end of
     * validity.
     */
    val TIME_EPSILON: Duration = Duration.ofSeconds(1)

    /**
     * Default target of the alarm intents; the event time is only attached when known.
     */
    private fun buildIntent(context: Context,
                            triggerID: Int,
                            eventTime: Instant? = null) =
      Intent(context, NotificationAlarmReceiver::class.java).apply {
        putExtra(XTRA_CAMPAIGN_TRIGGER_ID, triggerID)
        if (eventTime != null) {
          putExtra(XTRA_CAMPAIGN_EVENT_TIME, eventTime)
        }
      }

    /**
     * Intent for UnsubscribeReceiver carrying the trigger ID it requires.
     */
    internal fun unsubscribeIntent(context: Context,
                                   triggerID: Int) =
      Intent(context, UnsubscribeReceiver::class.java).putExtra(XTRA_CAMPAIGN_TRIGGER_ID, triggerID)
  }
}
