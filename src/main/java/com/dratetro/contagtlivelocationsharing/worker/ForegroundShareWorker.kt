/*
 * Runs each shared job on the calling thread; WorkerLauncher schedules it once a minute on its own
 * single-thread executor.
 */
package com.dratetro.contagtlivelocationsharing.worker

import com.dratetro.contagtlivelocationsharing.model.worker.Job

class ForegroundShareWorker : Runnable {
    override fun run() {
        // A job removed mid-loop still runs this pass.
        synchronized(ShareWorker.jobs) { ShareWorker.jobs.toList() }.forEach { job -> job.execute() }
    }

    fun removeJob(job: Job) {
        synchronized(ShareWorker.jobs) { ShareWorker.jobs.remove(job) }
    }

    fun runJob(job: Job) {
        synchronized(ShareWorker.jobs) { ShareWorker.jobs.add(job) }
    }
}
