package com.dratetro.contagtlivelocationsharing.worker

import com.dratetro.contagtlivelocationsharing.model.worker.Job

class ForegroundShareWorker : Runnable {
    override fun run() {
        // Jobs run one after another on the launcher's single executor thread.
        ShareWorker.jobs.forEach { job -> job.execute() }
    }

    fun removeJob(job: Job) {
        ShareWorker.jobs.remove(job)
    }

    fun runJob(job: Job) {
        ShareWorker.jobs.add(job)
    }
}
