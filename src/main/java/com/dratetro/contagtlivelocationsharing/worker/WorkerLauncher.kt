/*
 * Runs the shared jobs two ways: a WorkManager periodic request that runs ShareWorker in the
 * background, and a single-thread executor running ForegroundShareWorker every minute. start()
 * enqueues the background work once, then always replaces the executor; pause() cancels only the
 * background work.
 */
package com.dratetro.contagtlivelocationsharing.worker

import android.content.Context

import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.Operation
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

class WorkerLauncher(private val appContext: Context) {

    private val uniqueWorkerName = "UpdateSharesWorker"
    private var backgroundOperation: Operation? = null
    private lateinit var request: PeriodicWorkRequest
    private var foregroundOperation: ScheduledThreadPoolExecutor? = null

    fun pause() {
        // Cancels the background work by its unique name, including work queued by an earlier process.
        WorkManager.getInstance(appContext).cancelUniqueWork(uniqueWorkerName)
        // allow start() to enqueue the background work again
        backgroundOperation = null
    }

    fun resume() {
        start()
    }

    fun start() {
        if (backgroundOperation == null) {
            // 15-minute repeat interval with a 20-minute flex; WorkManager clamps a flex longer
            // than the interval down to the interval.
            request = PeriodicWorkRequest.Builder(ShareWorker::class.java, 15, TimeUnit.MINUTES, 20, TimeUnit.MINUTES).build()
            // KEEP leaves already-enqueued work of the same name untouched.
            backgroundOperation = WorkManager.getInstance(appContext).enqueueUniquePeriodicWork(uniqueWorkerName, ExistingPeriodicWorkPolicy.KEEP, request)
        }

        // Shuts down any earlier executor so repeated start() calls do not stack foreground loops.
        if (foregroundOperation?.isShutdown != null) {
            if (!foregroundOperation?.isShutdown!!) {
                foregroundOperation?.shutdown()
            }
        }

        foregroundOperation = ScheduledThreadPoolExecutor(1)
        foregroundOperation?.scheduleAtFixedRate(ForegroundShareWorker(), 1, 1, TimeUnit.MINUTES)
    }
}
