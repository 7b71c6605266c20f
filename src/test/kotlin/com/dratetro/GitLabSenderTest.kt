// Waits for MainApplication (integrator): move to src/test/kotlin/com/dratetro/ once MainApplication, GitLabSender and core Utils are in the build.
package com.dratetro

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper

import org.robolectric.RuntimeEnvironment

import backend.BackendServer

import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

import org.acra.config.CoreConfiguration
import org.acra.config.CoreConfigurationBuilder
import org.acra.config.MailSenderConfigurationBuilder
import org.acra.data.CrashReportData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

import timber.log.Timber

import java.io.File
import java.nio.charset.StandardCharsets

/** GitLabSender against the GitLab API of backend.BackendServer: create, update, mail fallback. */
@RunWith(RobolectricTestRunner::class)
@Config(application = MainApplication::class)
class GitLabSenderTest {

    private lateinit var app: MainApplication
    private lateinit var server: BackendServer
    private lateinit var configuration: CoreConfiguration

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication() as MainApplication
        server = BackendServer()
        server.start(0)
        val builder = CoreConfigurationBuilder(app).setReportSenderFactoryClasses(GitLabSenderFactory::class.java)
        builder.getPluginConfigurationBuilder(MailSenderConfigurationBuilder::class.java)
            .setEnabled(true)
            .setMailTo("crashes@example.invalid")
            .setReportAsFile(false)
        configuration = builder.build()
        Timber.plant(app.fileLoggerTree)
    }

    @After
    fun tearDown() {
        Timber.uprootAll()
        server.stop()
    }

    private fun report(trace: String) = CrashReportData().apply {
        put("STACK_TRACE", trace)
        put("ANDROID_VERSION", "15")
        put("APP_VERSION_NAME", "1.0")
    }

    /** Runs the main looper (where the toasts go) until the condition holds, at most 10 s. */
    private fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    private fun gitLabUrl() = server.baseUrl() + "gitlab/api/v4/"

    @Test
    fun aCrashReportedTwiceCreatesOneIssueThenUpdatesIt() {
        Timber.i("Guide 101 opened")
        val trace = "java.lang.IllegalStateException: boom\n\tat com.dratetro.MainActivity.onCreate(MainActivity.kt:60)\n"
        val sender = GitLabSender(configuration, gitLabUrl())

        sender.send(app, report(trace))
        await("the first toast") { ShadowToast.shownToastCount() == 1 }
        assertEquals("Thank you for participating in β testing, your issue has been logged as #1", ShadowToast.getTextOfLatestToast())
        val created = server.gitLab.issues("165")
        assertEquals(1, created.size)
        val issue = created[0]
        assertEquals(1, issue.get("iid").asInt)
        assertEquals("ACRA", issue.getAsJsonArray("labels")[0].asString)
        assertTrue(issue.get("title").asString.startsWith("Acra crash report "))
        val description = issue.get("description").asString
        assertTrue(description, description.contains(trace))
        assertTrue(description, description.contains("\"ANDROID_VERSION\": \"15\""))
        // The app log went up first, and the issue links it.
        val uploads = server.gitLab.uploads("165")
        assertEquals(1, uploads.size)
        assertTrue(String(uploads.values.first(), StandardCharsets.UTF_8).contains("Guide 101 opened"))
        assertTrue(description, description.contains("Device log: [") && description.contains(uploads.keys.first().removePrefix("/165")))

        // Closed in the meantime; the same trace again reopens issue #1 and sends no new log.
        OkHttpClient().newCall(Request.Builder().url(gitLabUrl() + "projects/165/issues/1")
            .addHeader("PRIVATE-TOKEN", "test")
            .put(RequestBody.create(MediaType.parse("application/json"), "{\"state_event\":\"close\"}")).build()).execute().close()
        assertEquals("closed", server.gitLab.issues("165")[0].get("state").asString)

        sender.send(app, report(trace))
        await("the second toast") { ShadowToast.shownToastCount() == 2 }
        assertEquals("Thank you for participating in β testing, your issue has been logged as #1", ShadowToast.getTextOfLatestToast())
        val updated = server.gitLab.issues("165")
        assertEquals(1, updated.size)
        assertEquals("opened", updated[0].get("state").asString)
        assertEquals(description, updated[0].get("description").asString)
        assertEquals(1, server.gitLab.uploads("165").size)

        // Another trace is another issue.
        sender.send(app, report("java.lang.NullPointerException\n\tat com.dratetro.Timebaser.onReceive(Timebaser.kt:30)\n"))
        await("the third toast") { ShadowToast.shownToastCount() == 3 }
        assertEquals("Thank you for participating in β testing, your issue has been logged as #2", ShadowToast.getTextOfLatestToast())
        assertEquals(2, server.gitLab.issues("165").size)
    }

    @Test
    fun anOldLogIsNotAttached() {
        Timber.i("long ago")
        Timber.uprootAll() // the sender logs too, which would freshen the file
        assertTrue(File(app.fileLoggerTree.getFileName(0)).setLastModified(System.currentTimeMillis() - 11 * 60_000L))

        GitLabSender(configuration, gitLabUrl()).send(app, report("java.lang.Error: old\n"))
        await("the toast") { ShadowToast.shownToastCount() == 1 }
        assertEquals(1, server.gitLab.issues("165").size)
        assertEquals(0, server.gitLab.uploads("165").size)
        assertTrue(!server.gitLab.issues("165")[0].get("description").asString.contains("Device log"))
    }

    @Test
    fun whenGitLabIsDownTheReportGoesByMail() {
        val mail = ComponentName("org.example.mail", "org.example.mail.Compose")
        shadowOf(app.packageManager).addActivityIfNotPresent(mail)
        shadowOf(app.packageManager).addIntentFilterForActivity(mail, IntentFilter(Intent.ACTION_SENDTO).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("mailto")
        })
        val url = gitLabUrl()
        server.stop()

        GitLabSender(configuration, url).send(app, report("java.lang.IllegalStateException: offline\n"))
        var started: Intent? = null
        await("the mail intent") { started = shadowOf(app).nextStartedActivity; started != null }
        assertEquals(Intent.ACTION_SENDTO, started!!.action)
        assertEquals("mailto", started!!.data!!.scheme)
        assertEquals("crashes@example.invalid", started!!.data!!.schemeSpecificPart)
        val text = started!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.contains("REPORTING_GITLAB_RESPONSE"))
        assertTrue(text, text.contains("java.net.ConnectException"))
        assertTrue(text, text.contains("java.lang.IllegalStateException: offline"))
        await("the toast") { ShadowToast.shownToastCount() == 1 }
        assertEquals("Failed to log your issue directly, please consider sending it via e-mail", ShadowToast.getTextOfLatestToast())
    }
}
