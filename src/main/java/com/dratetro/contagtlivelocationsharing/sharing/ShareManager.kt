package com.dratetro.contagtlivelocationsharing.sharing

import com.dratetro.contagtlivelocationsharing.worker.ShareWorker
import com.dratetro.contagtlivelocationsharing.worker.WorkerLauncher
import kotlinx.serialization.InternalSerializationApi

@InternalSerializationApi
class ShareManager(private val shareWorker: WorkerLauncher) {

    private val shares: ArrayList<Share> = ArrayList()

    /**
     * @see Share
     * Starts a Share
     */
    fun startSharing(share: Share) {
        // The share is tracked and requested at once, then handed to the worker's job set.
        shares.add(share);
        share.share();
        synchronized(ShareWorker.jobs) { ShareWorker.jobs.add(share) };
    }

    /**
     * @see Share
     * Stops an already started Share
     */
    fun endSharing(share: Share) {
        // Removal matches by alias, so any Share with the same alias ends the tracked one.
        shares.remove(share);
        share.unshare();
        synchronized(ShareWorker.jobs) { ShareWorker.jobs.remove(share) };
    }

    /**
     * @see ShareWorker
     * Pauses the Share Worker
     */
    fun pause() {
        shareWorker.pause()
    }

    /**
     * @see ShareWorker
     * Resumes the Share Worker
     */
    fun resume() {
        shareWorker.resume()
    }

    /**
     * @see ShareWorker
     * Start the Share Worker
     */
    fun start() {
        shareWorker.start()
    }

}
