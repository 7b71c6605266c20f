/*
 * Logs each measurement record through Timber, with a severity that rises with its duration; the
 * line holds the label, the duration divided by 1000 as seconds in the default locale's number
 * format, and the optional payload.
 */
package com.dratetro

import com.ivanksk.pulkovo.operations.IMeasureRecord
import com.ivanksk.pulkovo.reducer.IReducer

import java.text.DecimalFormat
import java.util.Locale

import timber.log.Timber

class PulkovoTimberLogger(private val logTag: String) : IReducer {
	override fun reduce(record: IMeasureRecord) {
		// Timber applies this tag only to the next log call, so it must stay directly before the
		// branch that logs.
		Timber.tag(logTag)
		
		// Branches match in order, so shared bounds take the lower level: 2000 logs verbose and
		// 15000 logs warn, while 3500 logs debug as 3.5 seconds. Negative values and anything
		// above 15000 fall to error.
		when (record.duration()) {
			in 0..2000 -> {
				Timber.v("%s took %s seconds, data %s", record.label(), DecimalFormat.getNumberInstance(Locale.getDefault())
					.format(record.duration() / 1000.0), record.optionalPayload())
			}
			in 2000..5000 -> {
				Timber.d("%s took %s seconds, data %s", record.label(), DecimalFormat.getNumberInstance(Locale.getDefault())
					.format(record.duration() / 1000.0), record.optionalPayload())
			}
			in 5000..10000 -> {
				Timber.i("%s took %s seconds, data %s", record.label(), DecimalFormat.getNumberInstance(Locale.getDefault())
					.format(record.duration() / 1000.0), record.optionalPayload())
			}
			in 10000..15000 -> {
				Timber.w("%s took %s seconds, data %s", record.label(), DecimalFormat.getNumberInstance(Locale.getDefault())
					.format(record.duration() / 1000.0), record.optionalPayload())
			}
			else -> {
				Timber.e("%s took %s seconds, data %s", record.label(), DecimalFormat.getNumberInstance(Locale.getDefault())
					.format(record.duration() / 1000.0), record.optionalPayload())
			}
		}
	}
}
