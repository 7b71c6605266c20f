// Stand-in for the Pulkovo timing library (not served): the dispatcher hands each finished measurement to the
// registered reducers.
package com.ivanksk.pulkovo

import com.ivanksk.pulkovo.operations.IMeasureRecord
import com.ivanksk.pulkovo.reducer.IReducer

import java.util.concurrent.CopyOnWriteArrayList

object PulkovoDispatcher {
    private val reducers = CopyOnWriteArrayList<IReducer>()

    fun addReducer(reducer: IReducer): PulkovoDispatcher {
        reducers.add(reducer)
        return this
    }

    fun processMeasurement(record: IMeasureRecord) {
        reducers.forEach { it.reduce(record) }
    }
}
