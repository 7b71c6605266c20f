package com.dratetro.app.android.dratetro.base.data

import com.dratetro.app.android.dratetro.base.persistence.database.Tables
import org.threeten.bp.OffsetTime

/**
 * Where a campaign trigger applies (the "location" of a Campaign2): a repeating time, a beacon or
 * an area.
 */
abstract class Realm {
    data class Time(
        val triggerID: Int,
        val frequency: Tables.Campaign.Realm.Time.Frequency,
        val startTime: OffsetTime,
        val triggerTime: OffsetTime,
        val activeRadius: Double?,
        val subscribed: Boolean = false
    ) : Realm()

    class Beacon : Realm()

    class Area : Realm()
}
