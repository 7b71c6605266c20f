// Stand-in for io.fluidsonic.time.LocalTime (fluid-time, not served on Maven Central): the members com.dratetro.base.data.OffsetTime and Instants call.
package io.fluidsonic.time

/** A time of day without a date or zone. */
data class LocalTime(
    val hour: Int,
    val minute: Int,
    val second: Int = 0,
    val nanosecond: Int = 0,
) {
    init {
        require(hour in 0..23) { "hour out of range: $hour" }
        require(minute in 0..59) { "minute out of range: $minute" }
        require(second in 0..59) { "second out of range: $second" }
        require(nanosecond in 0..999_999_999) { "nanosecond out of range: $nanosecond" }
    }

    companion object {
        /** Midnight, the earliest time of day. */
        val min = LocalTime(0, 0, 0, 0)
    }
}
