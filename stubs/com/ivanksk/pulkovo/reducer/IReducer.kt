// Stand-in for the Pulkovo timing library (not served): a reducer receives each finished measurement.
package com.ivanksk.pulkovo.reducer

import com.ivanksk.pulkovo.operations.IMeasureRecord

interface IReducer {
    fun reduce(record: IMeasureRecord)
}
