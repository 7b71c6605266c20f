/*
 * Converts between text, epoch seconds and threetenbp time types. encode writes a UTC string to
 * the second. parse reads either epoch seconds or a date-time string converted at UTC, and
 * hasPassed builds on parse for timeout checks. The two map functions turn kotlinx.datetime and
 * the app's own offset time into threetenbp types.
 */
package com.dratetro.app.android.dratetro.base.simplification

import org.threeten.bp.Instant
import org.threeten.bp.LocalDateTime
import org.threeten.bp.OffsetTime
import org.threeten.bp.ZoneOffset
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.DateTimeParseException

class Instants {

    companion object {

        /**
         * Fractional seconds are not written, so two instants within the same second encode alike.
         */
        fun encode(time: Instant): String = DateTimeFormatter
            .ofPattern("uuuu-MM-dd HH:mm:ss")
            .withZone(ZoneOffset.UTC)
            .format(time)

        fun hasPassed(timeout: TimeOut, text: String): Boolean = try {
            timeout.hasPassed(parse(text))
        } catch (e: DateTimeParseException) {
            //If time is not a valid Instant consider the amount of time passed
            true
        }

        @JvmStatic
        @Throws(DateTimeParseException::class)
        fun parse(text: String): Instant {
            val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd['T'][ ]HH:mm:ss[.SSS][X]")
                .withZone(ZoneOffset.UTC)
            return try {
                // Text that is a whole number is taken as epoch seconds, so "60" is one minute
                // after the epoch. Anything else is matched against the pattern, which allows a
                // 'T' or space separator and optional milliseconds and offset.
                Instant.ofEpochSecond(text.toLong())
            } catch (e: NumberFormatException) {
                LocalDateTime.parse(text, formatter).toInstant(ZoneOffset.UTC)
            }
        }

        fun map(instant: kotlinx.datetime.Instant?): Instant? = instant
            ?.let { Instant.ofEpochSecond(it.epochSeconds) }

        fun map(time: com.dratetro.base.data.OffsetTime?): OffsetTime? = time?.let {
            val hours: Int = it.localTime.hour
            val minutes: Int = it.localTime.minute
            val seconds: Int = it.localTime.second
            val nanoseconds: Int = it.localTime.nanosecond
            // "UTC+02:00" becomes "+02:00", while a bare "UTC" leaves an empty string, which maps
            // to ZoneOffset.UTC.
            val zone: String = it.timeZone.id.removePrefix("UTC")
            OffsetTime.of(hours, minutes, seconds, nanoseconds,
                if (zone.isEmpty()) ZoneOffset.UTC else ZoneOffset.of(zone))
        }
    }
}
