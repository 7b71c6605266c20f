/*
 * Keeps the latest fix time for each position source and picks a map-marker colour from the
 * sources that are still fresh. add stamps a position with the current UTC instant. calculateColor
 * then drops entries for which TimeOut.USER_POSITION.hasPassed is true and checks the remaining
 * sources in a fixed priority order.
 */
package com.bririrex.util

import android.content.Context
import androidx.core.content.ContextCompat
import com.dratetro.app.android.dratetro.base.simplification.TimeOut
import com.dratetro.cps.helper.LatLong
import com.dratetro.cps.interfaces.IOnPositionCallback.PositionType
import com.bririrex.R
import java.util.EnumMap
import org.threeten.bp.Clock
import org.threeten.bp.Instant

object PositionColorCalculator {
    data class LocationTimestamp(internal val instant: Instant, private val location: LatLong)

    /**
     * EnumMap keeps at most one entry per PositionType, so each add replaces the earlier fix of
     * the same source.
     */
    private val lastPositions: MutableMap<PositionType, LocationTimestamp> =
        EnumMap<PositionType, LocationTimestamp>(PositionType::class.java)

    fun add(type: PositionType, location: LatLong) {
        val now = Instant.now(Clock.systemUTC())
        lastPositions[type] = LocationTimestamp(now, location)
    }

    fun calculateColor(context: Context): Int {
        val validPositions = lastPositions
            .filter { !TimeOut.USER_POSITION.hasPassed(it.value.instant) }

        // Indoor, ultrasonic and GPS share the GNSS colour and take precedence over Wi-Fi RTT.
        // With no fresh entry, including before any add, the step colour is returned.
        return when {
            validPositions.containsKey(PositionType.IS_INDOOR_LOCATION) ->
                ContextCompat.getColor(context, R.color.map_marker_location_gnss)
            validPositions.containsKey(PositionType.IS_ULTRASONIC_LOCATION) ->
                ContextCompat.getColor(context, R.color.map_marker_location_gnss)
            validPositions.containsKey(PositionType.IS_GPS_LOCATION) ->
                ContextCompat.getColor(context, R.color.map_marker_location_gnss)
            validPositions.containsKey(PositionType.IS_WIFI_RTT_LOCATION) ->
                ContextCompat.getColor(context, R.color.map_marker_location_rtt)
            else -> ContextCompat.getColor(context, R.color.map_marker_location_step)
        }
    }
}
