/*
 * Runs scheduled downloads in the background once WorkManager sees a non-roaming network. The two
 * enqueue overloads in the companion put either a tag id, or an offset and a location, into the
 * request's input data. doWork reads that data back and picks the matching loader. Each loader
 * drives an Rx source to completion on the worker thread and turns the outcome into the work
 * result. A thrown IllegalArgumentException ends the work for good, while any other failure asks
 * WorkManager to retry later.
 */
package com.dratetro.app.android.dratetro.core.networking

import android.content.Context
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.hasKeyWithValueOfType
import androidx.work.workDataOf
import com.dratetro.app.android.dratetro.base.data.Frontend
import com.dratetro.app.android.dratetro.core.GuideContentProvider
import com.dratetro.app.android.dratetro.core.GuidesListProvider
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import timber.log.Timber

class DownloadScheduleWorker(private val context: Context, params: WorkerParameters) :
    Worker(context, params) {

    /**
     * Blocks the worker thread until the guide source terminates. The download is subscribed on
     * the io scheduler and the completion log runs on the computation scheduler, so this thread
     * only waits. An error from the source is rethrown by blockingSubscribe and sorted by the
     * catch blocks below.
     */
    private fun loadGuide(tagID: String): Result {
        return try {
            val callback = GuideContentProvider.GuideDownloader(context, tagID)
            val source = Observable.create(callback)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .doOnComplete { Timber.v("Successfully loaded Guide for Tag '%s'.", tagID) }

            source.blockingSubscribe()
            Result.success()
        } catch (cause: IllegalArgumentException) {
            Timber.w(cause, "Failed to load Guide for Tag '%s', giving up.", tagID)
            Result.failure()
        } catch (cause: Throwable) {
            Timber.i(cause, "Failed to load Guide for Tag '%s', retrying later.", tagID)
            Result.retry()
        }
    }

    /**
     * Expects at least two entries in loc, passed as the first two arguments of the location. The
     * offset falls back to 0 when the input data lacks it. Errors are sorted as in loadGuide.
     */
    private fun loadGuidesList(loc: DoubleArray): Result {
        return try {
            val callback = GuidesListProvider.GuidesBackendProvider(
                context,
                offset = inputData.getInt("offset", 0),
                location = Frontend.Location(loc[0], loc[1], 0)
            )
            val source = Observable.create(callback)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .doOnComplete { Timber.v("Successfully loaded list of Guides.") }

            source.blockingSubscribe()
            Result.success()
        } catch (cause: IllegalArgumentException) {
            Timber.w(cause, "Failed to load list of Guide, giving up.")
            Result.failure()
        } catch (cause: Throwable) {
            Timber.e("Failed to load list of Guides, retrying later.")
            Result.retry()
        }
    }

    override fun doWork(): Result {
        Timber.v("Network connection available, executing scheduled downloads (%s).", inputData)

        return when {
            // The keys are checked in order, so a tag id wins if both keys are present. Data with
            // neither key fails without a retry.
            inputData.hasKeyWithValueOfType<String>("tagID") ->
                loadGuide(inputData.getString("tagID")!!)
            // Data stores double arrays boxed, hence the check for Array<Double>.
            inputData.hasKeyWithValueOfType<Array<Double>>("location") ->
                loadGuidesList(inputData.getDoubleArray("location")!!)
            else -> {
                Timber.e("Invalid schedule configuration, either provide '%s' or '%s' and '%s'.", "tagID", "offset", "location")
                Result.failure()
            }
        }
    }

    companion object {

        /**
         * Creates the common request builder required to construct a worker.
         *
         * @return The new request builder.
         */
        private fun createRequestBuilder(): OneTimeWorkRequest.Builder {
            // The request waits until a non-roaming connection exists. Each call builds a fresh
            // request, and plain enqueue is used rather than unique work, so scheduling the same
            // tag twice runs two downloads.
            return OneTimeWorkRequest.Builder(DownloadScheduleWorker::class.java)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.NOT_ROAMING)
                        .build()
                )
        }

        /**
         * Schedules the download of a guide associated with the given tag.
         *
         * @param tagID The unique id of the tag.
         */
        fun enqueue(context: Context, tagID: String) {
            Timber.v("Scheduling Guide download for %s when network connection is available.", tagID)

            val data = workDataOf("tagID" to tagID)
            val work = createRequestBuilder()
                .setInputData(data)

            WorkManager.getInstance(context).enqueue(work.build())
        }

        /**
         * Schedules the download of a list of guides around the location of the user.
         *
         * @param location The user's location.
         */
        fun enqueue(context: Context, offset: Int, location: DoubleArray) {
            Timber.v("Scheduling Guides list download for %s when network connection is available.", location)

            // The offset is read back with getInt. The location must hold at least two values,
            // because loadGuidesList indexes loc[0] and loc[1].
            val data = workDataOf("offset" to offset, "location" to location)
            val work = createRequestBuilder()
                .setInputData(data)

            WorkManager.getInstance(context).enqueue(work.build())
        }
    }
}
