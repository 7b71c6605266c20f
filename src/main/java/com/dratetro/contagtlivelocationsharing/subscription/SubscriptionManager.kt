package com.dratetro.contagtlivelocationsharing.subscription

import com.dratetro.contagtlivelocationsharing.LocationSharing
import com.dratetro.contagtlivelocationsharing.worker.ShareWorker
import com.dratetro.contagtlivelocationsharing.worker.WorkerLauncher

import kotlinx.serialization.InternalSerializationApi

@InternalSerializationApi
class SubscriptionManager constructor(private val shareWorker: WorkerLauncher) {

    /**
     * Contains active share objects that the service will currently request locations for.
     */
    private val subscriptions = ArrayList<Subscription>()

    /**
     * Adds a new subscription to the registry, requests its location and registers it as a job.
     * @param subscription The subscription to add.
     */
    fun add(subscription: Subscription) {
        // Set before update() so a response that ends the share can reach remove() through
        // unsubscribe().
        subscription.subscriptionManager = this
        subscriptions.add(subscription)
        // Fetches the first location now rather than waiting up to a minute for the foreground
        // loop or longer for the background worker.
        subscription.update()
        // From here the foreground loop and the background worker both poll it.
        synchronized(ShareWorker.jobs) { ShareWorker.jobs.add(subscription) }
    }

    /**
     * Stops the background work of the [WorkerLauncher].
     */
    fun pause() {
        shareWorker.pause()
    }

    /**
     * Removes a subscription from the registry and the jobs, then persists the remaining jobs.
     * @param subscription The subscription to remove from registry.
     */
    internal fun remove(subscription: Subscription) {
        // Matching uses equals(), so only an entry that compares equal to the argument is removed.
        subscriptions.remove(subscription)
        synchronized(ShareWorker.jobs) { ShareWorker.jobs.remove(subscription) }
        val persistence = LocationSharing.persistence
        // Saves the job set without the removed subscription.
        persistence.save(ShareWorker.jobs)
    }

    /**
     * Performs an immediate location update for the specified subscription. Use caution when requesting
     * an update as this can prove to be very congested in the result stream if done too regularly.
     * @param subscription The subscription to request an update for.
     */
    fun requestImminentUpdate(subscription: Subscription) {
        subscription.update()
    }

    /**
     * Restart the workers.
     * @see pause()
     */
    fun resume() {
        shareWorker.resume()
    }

    /**
     * Start the workers that periodically loop through all active subscriptions.
     */
    fun start() {
        shareWorker.start()
    }

    /**
     * Stops the background work and removes all entries from `subscriptions`.
     * @see start()
     */
    fun stop() {
        shareWorker.pause()
        // Only the registry is emptied; the subscriptions stay in the job set.
        subscriptions.clear()
    }
}
