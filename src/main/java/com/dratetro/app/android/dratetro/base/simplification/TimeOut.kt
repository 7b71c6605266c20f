/*
 * Gives each constant a fixed expiry window and checks timestamps against it in UTC. get builds
 * the window as a Duration, getBestAfterDate gives the oldest Instant still inside it, and
 * hasPassed tells whether a stored time is older than it.
 */
package com.dratetro.app.android.dratetro.base.simplification

import org.threeten.bp.Clock
import org.threeten.bp.Duration
import org.threeten.bp.Instant
import org.threeten.bp.format.DateTimeParseException
import org.threeten.bp.temporal.ChronoUnit
import org.threeten.bp.temporal.TemporalUnit

enum class TimeOut(
        private val amount: Long,
        private val unit: TemporalUnit) {

    GUIDE(10, ChronoUnit.MINUTES),
    GUIDE_MODULE(15, ChronoUnit.MINUTES),
    GUIDE_LIST(3, ChronoUnit.HOURS),
    IMAGE(6, ChronoUnit.HOURS),

    GUIDE_NOTIFICATION_SAME(1, ChronoUnit.HOURS),
    GUIDE_NOTIFICATION_DIFFERENT(15, ChronoUnit.MINUTES),

    CAMPAIGN(15, ChronoUnit.MINUTES),

    USER_POSITION(5, ChronoUnit.SECONDS),
    PINTAG(5, ChronoUnit.MINUTES),

    GUIDE_BLE_LOOKUP(10, ChronoUnit.SECONDS),
    GUIDE_API_LOOKUP(1, ChronoUnit.DAYS),

    ROUTE_RECALCULATION(10, ChronoUnit.SECONDS),
    ;

    fun get(): Duration{
        return Duration.of(amount, unit)
    }

    /**
     * Example: GUIDE with a 5-minute offset yields now minus 15 minutes.
     */
    fun getBestAfterDate(additionalOffset: Duration = Duration.ZERO): Instant{

        return Instant.now(Clock.systemUTC())
                .minus(get().plus(additionalOffset))

    }

    fun hasPassed(time: Instant?): Boolean {

        // A null time counts as passed. Now is cut to whole seconds, so a time that expires within
        // the current second does not yet count as passed.
        return try {
            time?.plus(get())
                    ?.isBefore(Instant.now(Clock.systemUTC()).truncatedTo(ChronoUnit.SECONDS)) ?: true
        } catch (e: DateTimeParseException){
            true
        }

    }

    companion object {
        /**
         * Unlike the instance method, this takes any Duration and a non-null time, and compares
         * against now without truncation.
         */
        fun hasPassed(timeout: Duration, time: Instant): Boolean {

            return time.plus(timeout).isBefore(Instant.now(Clock.systemUTC()))

        }
    }

}
