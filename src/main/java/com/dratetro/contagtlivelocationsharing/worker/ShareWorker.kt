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
         * Jobs that compare equal are stored once. Every access holds the set's lock, and the
         * workers run a copy, so a job may be added or removed while they run.
         */
        val jobs: HashSet<Job> = hashSetOf()
    }

    override fun doWork(): Result {
        synchronized(jobs) { jobs.toList() }.forEach { job ->
            job.execute()
        }

        // Reports success after every run, whatever the jobs did.
        return Result.success()
    }

    fun removeJob(job: Job) {
        synchronized(jobs) { jobs.remove(job) }
    }

    fun runJob(job: Job) {
        synchronized(jobs) { jobs.add(job) }
    }
}
