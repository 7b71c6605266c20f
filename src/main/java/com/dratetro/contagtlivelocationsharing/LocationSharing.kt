/*
 * Serves as the one entry point that wires a client configuration, a worker launcher and
 * persistence into a subscription manager and a share manager, and forwards calls to them.
 * Building an instance publishes the configuration, the persistence and the instance itself
 * through companion statics. onCreate then starts both managers and returns what persistence
 * loads, onPause and onResume relay to both managers, and onStop saves any pending ShareWorker
 * jobs. Asset operations are self-contained jobs: each forwarding method only runs the job's
 * execute(), so results come back through the job's own callbacks, not as return values.
 */
package com.dratetro.contagtlivelocationsharing

import com.dratetro.contagtlivelocationsharing.asset.AddAttributeToAsset
import com.dratetro.contagtlivelocationsharing.asset.CreateAsset
import com.dratetro.contagtlivelocationsharing.asset.DeleteAsset
import com.dratetro.contagtlivelocationsharing.asset.FindAsset
import com.dratetro.contagtlivelocationsharing.asset.GetAssetsOfAccount
import com.dratetro.contagtlivelocationsharing.asset.RemoveAttributeFromAsset
import com.dratetro.contagtlivelocationsharing.asset.ShareAsset
import com.dratetro.contagtlivelocationsharing.asset.UnshareAsset
import com.dratetro.contagtlivelocationsharing.config.ClientConfiguration
import com.dratetro.contagtlivelocationsharing.persistence.Persistence
import com.dratetro.contagtlivelocationsharing.sharing.Share
import com.dratetro.contagtlivelocationsharing.sharing.ShareManager
import com.dratetro.contagtlivelocationsharing.subscription.Subscription
import com.dratetro.contagtlivelocationsharing.subscription.SubscriptionManager
import com.dratetro.contagtlivelocationsharing.worker.ShareWorker
import com.dratetro.contagtlivelocationsharing.worker.WorkerLauncher

import kotlinx.serialization.InternalSerializationApi

@InternalSerializationApi
class LocationSharing(clientConf: ClientConfiguration, workerLauncher: WorkerLauncher, persistenceConf: Persistence)
{
    /**
     * These statics are set only by the constructor, so reading one before a LocationSharing
     * exists throws UninitializedPropertyAccessException, and building a second instance replaces
     * all three.
     */
    companion object
    {
        lateinit var client: ClientConfiguration
        lateinit var persistence: Persistence
        lateinit var instance: LocationSharing
    }

    private val subscriptionManager: SubscriptionManager
    private val shareManager: ShareManager

    init
    {
        // The statics are assigned before the managers are built, so anything read through them
        // while the managers are being built already sees this configuration.
        instance = this
        client = clientConf
        persistence = persistenceConf
        subscriptionManager = SubscriptionManager(workerLauncher)
        shareManager = ShareManager(workerLauncher)
    }

    /**
     * Because this is private, the managers can be started only through onCreate.
     */
    private fun start()
    {
        subscriptionManager.start()
        shareManager.start()
    }

    fun addAttributeToAsset(addAttribute: AddAttributeToAsset)
    {
        addAttribute.execute()
    }

    fun beginSharing(share: Share)
    {
        shareManager.startSharing(share)
    }

    fun createAsset(asset: CreateAsset)
    {
        asset.execute()
    }

    fun deleteAsset(asset: DeleteAsset)
    {
        asset.execute()
    }

    fun endSharing(share: Share)
    {
        shareManager.endSharing(share)
    }

    fun findAsset(searchJob: FindAsset)
    {
        searchJob.execute()
    }

    fun getAssetsOfAccount(retriever: GetAssetsOfAccount)
    {
        retriever.execute()
    }

    /**
     * Both managers are started before the load, and the persisted data comes back untyped, so
     * callers must cast it themselves.
     */
    fun onCreate(): Any?
    {
        start()

        return persistence.load()
    }

    fun onPause()
    {
        subscriptionManager.pause()
        shareManager.pause()
    }

    fun onResume()
    {
        subscriptionManager.resume()
        shareManager.resume()
    }

    fun onStop()
    {
        // save is called only when ShareWorker.jobs holds at least one job. With an empty list,
        // persistence.save is not called at all.
        if (ShareWorker.jobs.size > 0)
        {
            persistence.save(ShareWorker.jobs)
        }
    }

    fun removeAttributeFromAsset(removeAttribute: RemoveAttributeFromAsset)
    {
        removeAttribute.execute()
    }

    fun shareAsset(shareAsset: ShareAsset)
    {
        shareAsset.execute()
    }

    fun subscribe(subscription: Subscription)
    {
        subscriptionManager.add(subscription)
    }

    fun unshareAsset(unshareAsset: UnshareAsset)
    {
        unshareAsset.execute()
    }
}
