/*
 * Sends UnifiedBackendRequest batches to a BackendServer that is started with port 0 before each
 * test and stopped after it. DratetroManager is initialized with a Configuration using that
 * server's base URL and a UI object that cancels any password request. Functions added to one
 * Builder go out as a single batch, and their results are read back from the body per Function. A
 * later function refers to an earlier result by function, index and field path. The tests cover a
 * full guide download loaded into the cache database, an error from one function surfacing on the
 * body, and a protected guide answering 401, 403 or success.
 */
package com.dratetro.app.android.dratetro.core.networking

import android.app.Application
import android.content.Context
import backend.BackendServer
import com.dratetro.app.ConTag
import com.dratetro.app.android.dratetro.base.data.Backend
import com.dratetro.app.android.dratetro.core.AuthenticationConsumer
import com.dratetro.app.android.dratetro.core.Configuration
import com.dratetro.app.android.dratetro.core.DratetroManager
import com.dratetro.app.android.dratetro.core.IDratetroManagerUIO
import com.dratetro.cps.interfaces.ICpsConnector
import androidx.work.WorkManager
import com.google.common.base.Splitter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * DratetroManager initialised with a Configuration pointing at the backend
 * stand-in; one batch Login, GetTag, GetBuildingInfo, GetBuildingViaId (the last two referring to
 * GetTag's building) returns the sample guide, and its SQL loads into the cache database.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UnifiedBackendRequestTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var server: BackendServer

    private val uio = object : IDratetroManagerUIO {
        // Cancels at once, so a request that needs a password never waits for input in these
        // tests.
        override fun getAuthenticationPassword(consumer: AuthenticationConsumer, type: Backend.Authentication.Type, attempt: Int) =
            consumer.cancelAuthentication()
        override fun hideDownloadNotification(id: Long) {}
        override fun showAmbiguousFloorDialog(ambiguousFloorDialogCallback: ICpsConnector.AmbiguousFloorDialogCallback?, guessedFloor: Int) = false
        override fun showDownloadNotification(tag: ConTag?) {}
    }

    @Before
    fun start() {
        server = BackendServer()
        // Port 0 lets the server pick a free port, and baseUrl() then reports it.
        server.start(0)
        // No merged library manifest brings WorkManager its initializer here; initialize starts the cache maintenance work.
        // WorkManager stays initialized for the rest of the JVM once a test (this one or another) has started it.
        try {
            WorkManager.initialize(context, androidx.work.Configuration.Builder().build())
        } catch (alreadyInitialized: IllegalStateException) {
        }
        // The manager must be initialized before any execute call, because requests are built
        // against this Configuration.
        DratetroManager.initialize(context, uio, Configuration(server.baseUrl(), "dev-key", "dev", "dev"))
    }

    @After
    fun stop() {
        server.stop()
    }

    @Test
    fun batchWithReferencesReturnsTheSampleGuide() {
        // TAG_INFO is both a key into the results and the reference target for the two functions
        // that follow.
        val tagInfo = UnifiedBackendRequest.Builder.Function.TAG_INFO
        // The two guide functions take (TAG_INFO, result 0, "tag.building_id"): the building id of
        // the first TAG_INFO result, which is 101 here.
        val response = UnifiedBackendRequest.Builder()
            .add(UnifiedBackendRequest.LoginFunction("dev", "dev"))
            .add(UnifiedBackendRequest.TagInfoFunction("HALL0001"))
            .add(UnifiedBackendRequest.GuideInfoFunction(tagInfo, 0, "tag.building_id"))
            .add(UnifiedBackendRequest.GuideContentFunction(tagInfo, 0, "tag.building_id"))
            .execute(context)

        // The HTTP response and the batch body report success separately, and both must hold.
        assertTrue(response.isSuccessful)
        val body = response.body()!!
        assertTrue(body.isSuccessful)

        // single() also asserts that the batch returned exactly one result for this function.
        val login = body[UnifiedBackendRequest.Builder.Function.LOGIN].single() as UnifiedBackendRequest.LoginFunction.Result
        assertTrue(login.userToken.isNotBlank())

        val tag = body[tagInfo].single() as UnifiedBackendRequest.TagInfoFunction.Result
        assertEquals(101, tag.tag.guideID)

        val guide = body[UnifiedBackendRequest.Builder.Function.GUIDE_INFO].single() as UnifiedBackendRequest.GuideInfoFunction.Result
        assertEquals(101L, guide.id)
        assertEquals("Town Hall", guide.name)
        assertEquals("HALL0001", guide.roottag)

        val content = body[UnifiedBackendRequest.Builder.Function.GUIDE_CONTENT].single() as UnifiedBackendRequest.GuideContentFunction.Result
        assertNotNull(content.data)

        // The SQL, split as the app splits it, loads into the cache database.
        val database = DratetroManager.getInstance().dataHub.cacheDatabase.writableDatabase
        // Statements are separated by ";$" followed by a newline. Trimming and dropping empty
        // pieces leaves one statement for each execSQL call.
        Splitter.on(";\$\n").trimResults().omitEmptyStrings().split(content.data!!).forEach(database::execSQL)
        database.rawQuery("SELECT building_id FROM tag WHERE id = ?", arrayOf("HALL0001")).use {
            assertTrue(it.moveToFirst())
            assertEquals(101, it.getInt(0))
        }
    }

    @Test
    fun aFailedFunctionsErrorReachesTheCaller() {
        val body = UnifiedBackendRequest.Builder()
            .add(UnifiedBackendRequest.LoginFunction("dev", "dev"))
            .add(UnifiedBackendRequest.TagInfoFunction("NONE0001"))
            .execute(context).body()!!

        // The failing TagInfo function's code and message become the body's own, although Login
        // succeeded in the same batch.
        assertFalse(body.isSuccessful)
        assertEquals(404, body.code)
        assertEquals("Unknown tag 'NONE0001'", body.message)
    }

    @Test
    fun aProtectedGuideNeedsItsPassword() {
        val tagInfo = UnifiedBackendRequest.Builder.Function.TAG_INFO
        // Adds AuthenticateFunction only when a password is given, so request(null) sends the
        // batch without any credentials.
        fun request(password: String?) = UnifiedBackendRequest.Builder()
            .add(UnifiedBackendRequest.LoginFunction("dev", "dev"))
            .apply { password?.let { add(UnifiedBackendRequest.AuthenticateFunction(Backend.Authentication(Backend.Authentication.Type.BUN, it))) } }
            .add(UnifiedBackendRequest.TagInfoFunction("LIBR0001"))
            .add(UnifiedBackendRequest.GuideContentFunction(tagInfo, 0, "tag.building_id"))
            .execute(context).body()!!

        val asked = request(null)
        // Without a password the backend asks for one with 401, and authenticationMethod says
        // which kind it wants.
        assertEquals(listOf(false, 401), listOf(asked.isSuccessful, asked.code))
        assertNotNull(asked.authenticationMethod)
        // A wrong password is refused with 403 rather than another 401.
        val wrong = request("1234")
        assertEquals(listOf(false, 403), listOf(wrong.isSuccessful, wrong.code))
        val right = request("4711")
        assertTrue(right.isSuccessful)
        assertNotNull((right[UnifiedBackendRequest.Builder.Function.GUIDE_CONTENT].single() as UnifiedBackendRequest.GuideContentFunction.Result).data)
    }
}
