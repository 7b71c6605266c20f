/*
 * Implements a reducer whose reduce call builds each measure record's string form and then
 * discards it.
 */
package com.dratetro.app.android.dratetro.core.helper

import com.ivanksk.pulkovo.operations.IMeasureRecord
import com.ivanksk.pulkovo.reducer.IReducer

class PulkovoLogger(private val tag: String = "ElapsedTime") : IReducer {
    override fun reduce(record: IMeasureRecord) {
        record.toString()
    }
}
