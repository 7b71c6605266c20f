/*
 * Runs one location-sharing round trip against a local backend server. The test logs in over the
 * server's unified endpoint to get a user token, then posts a share through the API client to
 * learn the share key and alias. It then starts sharing a fixed position, follows that key with a
 * subscription and ends the share. Answers from the request callback and from the follower reach
 * the test thread through blocking queues, so each step waits with a timeout instead of sleeping.
 * A new server is started before each test and stopped after it.
 */
package com.dratetro.contagtlivelocationsharing

import android.app.Application
import backend.BackendServer
import com.dratetro.contagtlivelocationsharing.config.ClientConfiguration
import com.dratetro.contagtlivelocationsharing.factories.ShareProperties
import com.dratetro.contagtlivelocationsharing.model.BaseModel
import com.dratetro.contagtlivelocationsharing.model.LatLon
import com.dratetro.contagtlivelocationsharing.model.ShareLocation
import com.dratetro.contagtlivelocationsharing.model.responses.RequestSharedLocationResponse
import com.dratetro.contagtlivelocationsharing.model.responses.ResponseModel
import com.dratetro.contagtlivelocationsharing.model.responses.ShareLocationResponse
import com.dratetro.contagtlivelocationsharing.model.responses.ShareLocationUnpacker
import com.dratetro.contagtlivelocationsharing.networking.API
import com.dratetro.contagtlivelocationsharing.networking.RequestCompleted
import com.dratetro.contagtlivelocationsharing.persistence.Persistence
import com.dratetro.contagtlivelocationsharing.sharing.Share
import com.dratetro.contagtlivelocationsharing.subscription.Subscription
import com.dratetro.contagtlivelocationsharing.worker.WorkerLauncher
import com.google.gson.JsonParser
import kotlinx.serialization.InternalSerializationApi
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Share, follow by share key, unshare and see the follow end, against the backend stand-in. */
@OptIn(InternalSerializationApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocationSharingTest {

    private lateinit var server: BackendServer

    @Before
    fun start() {
        server = BackendServer()
        server.start(0)
    }

    @After
    fun stop() {
        server.stop()
    }

    /**
     * Posts a Login call whose body carries the API key, the function name and the credentials
     * under key "0", then reads the token from response.Login[0].userToken of the JSON reply.
     */
    private fun login(): String {
        val connection = URL(server.baseUrl() + "unified.php").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use {
            it.write("""{"apiKey":"dev-key","functions":"Login","0":{"username":"dev","password":"dev"}}""".toByteArray())
        }
        val reply = JsonParser.parseString(connection.inputStream.reader().readText()).asJsonObject
        return reply.getAsJsonObject("response").getAsJsonArray("Login")[0].asJsonObject["userToken"].asString
    }

    /**
     * A share whose position is fixed at construction, so the coordinates a follower receives can
     * be checked. Its ShareProperties values (30, 101, 1, null) match those of the ShareLocation
     * request below.
     */
    private class FixedShare(alias: String, override val position: LatLon) :
        Share(ShareProperties(alias, 30, 101, 1, null))

    /** What a follower was told, in order. */
    private class Follower(key: String, private val events: LinkedBlockingQueue<Any>) : Subscription(key) {
        /**
         * Each callback puts a different kind of value into the queue: the response object for a
         * location, or a string starting with "ended" or "failed". The test tells them apart by
         * type.
         */
        override fun onNewLocationAcquired(sharedLocation: RequestSharedLocationResponse) {
            events.put(sharedLocation)
        }

        override fun onLocationSharingDidEnd(alias: String) {
            events.put("ended $alias")
        }

        override fun onLocationResolutionDidFail(errorCode: Int, msg: String) {
            events.put("failed $errorCode $msg")
        }
    }

    @Test
    fun shareFollowAndStop() {
        val context = RuntimeEnvironment.getApplication()
        val sharing = LocationSharing(
            ClientConfiguration(server.baseUrl() + "unified.php", "dev-key", 14, login(), "secret", "account-token"),
            WorkerLauncher(context),
            Persistence()
        )

        // Share: the server's answer gives the share key (pintag) and the alias to keep sharing under.
        val shared = LinkedBlockingQueue<Any>()
        // The share is created through the API client directly, not through LocationSharing. The
        // callback hands on the first shareLocation entry or a failure string.
        API<ShareLocationUnpacker>().request(
            BaseModel(true).apply { addApiMethod(ShareLocation(51.4, 7.2, null, 30, 101, 1, null)) },
            ShareLocationUnpacker::class,
            object : RequestCompleted<ShareLocationUnpacker>() {
                override fun onRequestCompleted(response: ShareLocationUnpacker) {
                    shared.put(response.response.shareLocation[0])
                }

                override fun onRequestFailed(parsedResponse: ResponseModel?, responseCode: Int, responseMessage: String) {
                    shared.put("failed $responseCode $responseMessage")
                }
            })
        // poll gives null after 20 seconds; a null, or a failure string, makes this cast throw, so
        // a timeout or a failed request also fails the test.
        val answer = shared.poll(20, TimeUnit.SECONDS) as ShareLocationResponse
        // The pintag is the assertion message, so a rejected key is shown in the failure.
        assertTrue(answer.pintag, answer.pintag.matches(Regex("[a-zA-Z0-9]{10,}")))
        val share = FixedShare(answer.alias, LatLon(51.5, 7.3))
        sharing.beginSharing(share)

        // Follow by the share key: the location comes from the share, moved by beginSharing.
        val events = LinkedBlockingQueue<Any>()
        val follower = Follower(answer.pintag, events)
        sharing.subscribe(follower)
        var location = events.poll(20, TimeUnit.SECONDS) as RequestSharedLocationResponse
        if (location.location.lat != 51.5) {
            // beginSharing's request may arrive after the first follow request
            follower.execute()
            location = events.poll(20, TimeUnit.SECONDS) as RequestSharedLocationResponse
        }
        // The 1e-9 tolerance accepts only the FixedShare position 51.5/7.3, not the 51.4/7.2 sent
        // when the share was created.
        assertEquals(51.5, location.location.lat, 1e-9)
        assertEquals(7.3, location.location.lon, 1e-9)
        assertEquals(101, location.location.building_id)
        assertEquals("HALL0001", location.location.root_tag)
        assertEquals(1, location.location.floor)
        // The account is the one logged in as "dev", whose token the configuration carries.
        assertEquals("dev", location.account?.username)

        // Stop sharing: the next follow request sees the share ended.
        sharing.endSharing(share)
        // Makes up to 20 follow requests, each waiting up to 20 seconds. Location answers that
        // still arrive are skipped, and the loop stops at the first string. That string may also
        // be a "failed" message, which the assertion below then shows.
        var end: Any? = null
        for (i in 1..20) {
            follower.execute()
            end = events.poll(20, TimeUnit.SECONDS)
            if (end is String) break
        }
        assertEquals("ended ${answer.pintag}", end)
    }
}
