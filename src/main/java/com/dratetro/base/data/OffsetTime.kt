/*
 * Time of day paired with a time zone, converted to and from ISO-like "hh:mm:ss" text with a zone
 * suffix by encode and decode.
 */
package com.dratetro.base.data

import com.dratetro.base.OffsetTimeSerializer
import io.fluidsonic.time.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.serialization.Serializable

@Serializable(with = OffsetTimeSerializer::class)
data class OffsetTime(
    val localTime: LocalTime,
    val timeZone: TimeZone
){
    fun encode(): String{
        // Each field is padded to two digits, so 9:05:00 becomes "09:05:00"; the zone text follows
        // with any "UTC" prefix removed.
        return "${localTime.hour.toString().padStart(2,'0')}:${localTime.minute.toString().padStart(2,'0')}:${localTime.second.toString().padStart(2,'0')}${timeZone.toString().removePrefix("UTC")}"
    }
    companion object{
        // Parses "hh:mm[:ss][Z|+hh[:]mm]"; falls back to midnight UTC when the input does not match
        fun decode(isoSubString: String): OffsetTime{
            // Group 1 holds hours, 2 minutes, 4 seconds and 5 the zone; group 3 only wraps the
            // optional seconds.
            val pattern = """([0-2]?[0-9]):([0-5][0-9])(:([0-5][0-9]))?([Z]|([+,-][0,1][0-9]:?[0-5][0-9]))?"""
            val result = Regex(pattern).matchEntire(isoSubString)
            return if(result != null) {
                // Unmatched optional groups are null, so "08:30" yields seconds 0 and UTC.
                OffsetTime(
                    LocalTime(
                        result.groups[1]?.value?.toInt() ?: 0,
                        result.groups[2]?.value?.toInt() ?: 0,
                        result.groups[4]?.value?.toInt() ?: 0,
                    ),
                    result.groups[5]?.value?.let { TimeZone.of(it) } ?: TimeZone.UTC,
                )
            }else {
                OffsetTime(LocalTime.min, TimeZone.UTC)
            }
        }
    }
}
