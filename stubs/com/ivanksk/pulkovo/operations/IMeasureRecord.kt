// Stand-in for the Pulkovo timing library (not served): one finished measurement.
package com.ivanksk.pulkovo.operations

interface IMeasureRecord {
    fun label(): String

    /** Duration in milliseconds. */
    fun duration(): Long

    fun optionalPayload(): String?
}
