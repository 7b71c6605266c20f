package com.dratetro.contagtlivelocationsharing.worker

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

import com.dratetro.contagtlivelocationsharing.model.worker.Job

class ShareWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : Worker(appContext, workerParams) {

    companion object {
        /**
         * Shared by both workers and SubscriptionManager, and kept for the life of the process.
         * Jobs that compare equal are stored once.
         */
        val jobs: HashSet<Job> = hashSetOf()
    }

    override fun doWork(): Result {
        jobs.forEach { job ->
            job.execute()
        }

        // Reports success after every run, whatever the jobs did.
        return Result.success()
    }

    fun removeJob(job: Job) {
        jobs.remove(job)
    }

    fun runJob(job: Job) {
        jobs.add(job)
    }
}
