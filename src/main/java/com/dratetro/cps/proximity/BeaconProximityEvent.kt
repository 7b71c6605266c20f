/*
 * Ties one beacon's position, range and floor to a campaign's enter and exit triggers. Each
 * sighting in onNewBeacon is checked against the beacon's proximity range and, when floor checking
 * is on, the event's floor. The campaign is then asked whether it is active, and an immediate
 * enter or exit is scheduled through logAndTrigger. noBeaconRanged schedules an exit after the
 * campaign's shortest exit timeout, and isWithinArea applies the same range rule to a geographic
 * position. Both scheduling paths do nothing when no campaign is set.
 */
package com.dratetro.cps.proximity

import com.dratetro.app.android.dratetro.base.data.Campaign
import com.dratetro.cps.abstracts.DefaultProximityEvent
import com.dratetro.cps.bluetooth.Beacon
import com.dratetro.cps.helper.LatLong
import com.dratetro.cps.helper.LatLongUtils
import com.dratetro.cps.interfaces.IBeaconProximityCallback
import com.dratetro.cps.interfaces.ICpsConnector
import org.threeten.bp.Instant
import timber.log.Timber

@Suppress("MemberVisibilityCanBePrivate")
class BeaconProximityEvent : DefaultProximityEvent {
    val beaconDataWrapper: ICpsConnector.BeaconDataWrapper

    /**
     * With a null campaign, noBeaconRanged and onNewBeacon schedule nothing, because both run only
     * inside campaign?.let.
     */
    constructor(callback: IBeaconProximityCallback?, beaconDataWrapper: ICpsConnector.BeaconDataWrapper) : this(null, callback, beaconDataWrapper)

    constructor(
        campaign: Campaign?,
        callback: IBeaconProximityCallback?,
        beaconDataWrapper: ICpsConnector.BeaconDataWrapper
    ) : super(campaign, callback) {
        this.beaconDataWrapper = beaconDataWrapper
        // The inherited floor is taken from the beacon data once, at construction, and is compared
        // with currentFloor on every sighting.
        floor = beaconDataWrapper.floor.toInt()
    }

    override fun isWithinArea(pos: LatLong) = isWithinRange(LatLongUtils.distance(beaconDataWrapper.latlong, pos))
    /**
     * The bound is inclusive: with a proximityRange of 5.0, a distance of exactly 5.0 counts as in
     * range.
     */
    private fun isWithinRange(dist: Double) = dist <= beaconDataWrapper.proximityRange

    private fun triggerExit() = trigger(false)
    private fun logAndTrigger(enter: Boolean, campaign: Campaign, beacon: Beacon, event: BeaconProximityEvent) {
        Timber.i(
            "Triggering proximity %s event for campaign %d at distance: %f",
            if (enter) "enter" else "exit",
            campaign.id,
            beacon.distanceSmoothed
        )
        event.trigger(enter)
    }

    /**
     * With no beacon seen, an exit is scheduled after the campaign's shortest exit timeout (in
     * milliseconds).
     */
    override fun noBeaconRanged() {
        campaign?.let { campaign ->
            campaign.schedule(campaign.shortestExitTimeout, { triggerExit() }, false)
        }
    }

    override fun onNewBeacon(beacon: Beacon, currentFloor: Int) {
        campaign?.let { campaign ->
            val now = Instant.now()

            // enter event
            val sameFloor = floor == currentFloor || !this.checkFloor
            val inRange = isWithinRange(beacon.distanceSmoothed)
            val enteredDueTime = sameFloor && inRange

            // A sighting that is out of range or on another floor schedules an exit
            // (trigger(false)) right away, not an enter.
            if (campaign.isActive(now, enteredDueTime)) {
                // The delay is 0, and this event is passed to logAndTrigger explicitly, so the
                // trigger fires on this instance with the same flag that is given to schedule.
                campaign.schedule(0, { logAndTrigger(enteredDueTime, campaign, beacon, this) }, enteredDueTime)
            }
        }
    }
}
