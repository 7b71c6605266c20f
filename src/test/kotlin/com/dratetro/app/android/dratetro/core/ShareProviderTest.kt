package com.dratetro.app.android.dratetro.core

import com.dratetro.StartCommand
import com.dratetro.app.android.dratetro.core.utils.SimpleObserver
import com.dratetro.app.android.dratetro.base.data.Backend
import com.dratetro.app.android.dratetro.base.data.Frontend
import com.dratetro.contagtlivelocationsharing.LocationSharing
import com.dratetro.contagtlivelocationsharing.sharing.Share
import com.dratetro.contagtlivelocationsharing.worker.ShareWorker
import com.facebook.react.ReactApplication
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import kotlinx.serialization.InternalSerializationApi
import net.mischneider.MSREventBridgeModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Live location sharing from the core module: share, follow by the share tag, stop and see the follow end. */
@OptIn(InternalSerializationApi::class)
@RunWith(RobolectricTestRunner::class)
class ShareProviderTest {

    @Test
    fun shareFollowAndStop() {
        val app = StartCommand.startApp()
        val host = (app.activity.application as ReactApplication).reactNativeHost
        val events = MSREventBridgeModule.getInstance(host.reactApplicationContext)
        // The module's shareLocation hands this on once a guide is open; here the guide is Town Hall (101).
        var pintag: Backend.Pintag? = null
        ShareProvider.getInstance(ShareProvider.CreationParameter(app.activity)).shareLocation(101, Frontend.Location(51.9622, 7.6251, 1),
            object : SimpleObserver<Backend.Pintag>() { override fun onNext(t: Backend.Pintag) { pintag = t } })
        app.idleUntil { pintag != null }
        val key = pintag!!.id
        assertTrue(ShareWorker.jobs.any { it is Share && it.buildingId == 101 })

        // Follow: the share tag resolves to the shared spot in the sharer's guide.
        app.call(host, "DratetroCore", "processTag", listOf("https://cn.gt/!$key"))
        app.idleUntil { events.emittedEvents.any { it.name == "TAG_PROCESSED" } }
        assertEquals("{key=$key, rootTag={origin=HALL0001, types=[STANDARD]}, location={latitude=51.9622, longitude=7.6251, floor=1}, types=[SHARE]}",
            events.emittedEvents.single { it.name == "TAG_PROCESSED" }.info.toString())

        // Stop: once unshared, following the key ends.
        LocationSharing.instance.endSharing(ShareWorker.jobs.filterIsInstance<Share>().single())
        var ended: Throwable? = null
        app.idleUntil { ended = follow(app, key); ended != null }
        assertEquals("The location shared as $key is no longer shared", ended?.message)
    }

    /** One follow of the key through the provider: null while it still resolves, else its error. */
    private fun follow(app: StartCommand.App, key: String): Throwable? {
        var outcome: Any? = null
        ShareProvider.getInstance(ShareProvider.CreationParameter(app.activity)).resolveSharedLocationOnce(object : Observer<Frontend.Destination> {
            override fun onSubscribe(d: Disposable) {}
            override fun onNext(t: Frontend.Destination) { outcome = t }
            override fun onError(e: Throwable) { outcome = e }
            override fun onComplete() {}
        }, key)
        app.idleUntil { outcome != null }
        return outcome as? Throwable
    }
}
