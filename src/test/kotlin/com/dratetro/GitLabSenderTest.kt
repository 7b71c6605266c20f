/*
 * Sends crash reports through the ACRA setup of MainApplication to the backend's GitLab API, and
 * checks the issues, uploads and toasts that result. Each test reports, then runs the scheduled
 * ACRA job by hand through sendScheduledReports. A repeated trace updates the existing issue. A
 * new trace opens a new issue. If the server is down, the report is offered by e-mail instead.
 */
package com.dratetro

import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter

import com.facebook.react.ReactApplication

import org.acra.ACRA
import org.acra.config.CoreConfiguration
import org.acra.sender.SendingConductor
import org.acra.util.BundleWrapper
import org.acra.util.IOUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import timber.log.Timber

import java.nio.charset.StandardCharsets

/** Crash reports as MainApplication sets ACRA up: GitLabSenderFactory against the backend stand-in's GitLab API. */
@RunWith(RobolectricTestRunner::class)
class GitLabSenderTest {

    /**
     * JUnit builds a new instance for each test, so each test starts its own app while sharing the
     * one backend.
     */
    private val app = StartCommand.startApp()
    private val application = app.activity.application as MainApplication
    private val server = StartCommand.startBackend()

    /** Runs the report job ACRA scheduled as its JobSenderService does, then waits for [toasts] toasts. */
    private fun sendScheduledReports(toasts: Int) {
        val scheduler = application.getSystemService(JobScheduler::class.java)!!
        // single() fails unless exactly one report job is pending. The job is cancelled before
        // sending so that the next call finds only the job for the next report.
        val job = scheduler.allPendingJobs.single()
        scheduler.cancel(job.id)
        // The ACRA configuration travels in the job extras under "acraConfig" and is rebuilt here,
        // the same way the job service would do it.
        val config = IOUtils.deserialize(CoreConfiguration::class.java, job.extras.getString("acraConfig"))!!
        SendingConductor(application, config).sendReports(false, BundleWrapper.wrap(job.extras))
        // The toast count grows over the whole test, so callers pass 1, 2, 3 in turn. The exact
        // check afterwards catches any extra toast.
        app.idleUntil { ShadowToast.shownToastCount() >= toasts }
        assertEquals(toasts, ShadowToast.shownToastCount())
    }

    private fun issues() = server.gitLab.issues("165")

    @Test
    fun aCrashReportedTwiceCreatesOneIssueThenUpdatesIt() {
        Timber.i("Guide 101 opened")
        val host = (application as ReactApplication).reactNativeHost
        // These counts are baselines, because the shared server keeps issues and uploads from
        // earlier tests.
        val before = issues().size
        val uploadsBefore = server.gitLab.uploads("165").size

        app.call(host, "DratetroCore", "sendLog", listOf())
        sendScheduledReports(1)
        // This expects issue numbers to run one after another. For example, with 4 issues already
        // present the new one is #5.
        val number = before + 1
        assertEquals("Thank you for participating in β testing, your issue has been logged as #$number", ShadowToast.getTextOfLatestToast())
        assertEquals(number, issues().size)
        val issue = issues().last()
        assertEquals("ACRA", issue.getAsJsonArray("labels")[0].asString)
        assertTrue(issue.get("title").asString.startsWith("Acra crash report "))
        val description = issue.get("description").asString
        assertTrue(description, description.contains("Report requested by developer"))
        // The app log of MainApplication's file tree went up first, and the issue links it.
        val uploads = server.gitLab.uploads("165")
        assertEquals(uploadsBefore + 1, uploads.size)
        assertTrue(String(uploads.values.last(), StandardCharsets.UTF_8).contains("Guide 101 opened"))
        // The upload's key carries the project path "/165". The description holds the rest of that
        // key inside its "Device log: [" link.
        assertTrue(description, description.contains("Device log: [") && description.contains(uploads.keys.last().removePrefix("/165")))

        // The same report again updates that issue and sends no new log.
        app.call(host, "DratetroCore", "sendLog", listOf())
        sendScheduledReports(2)
        assertEquals("Thank you for participating in β testing, your issue has been logged as #$number", ShadowToast.getTextOfLatestToast())
        assertEquals(number, issues().size)
        assertEquals(description, issues().last().get("description").asString)
        assertEquals(uploadsBefore + 1, server.gitLab.uploads("165").size)

        // Another trace is another issue.
        ACRA.getErrorReporter().handleSilentException(NullPointerException("no guide"))
        sendScheduledReports(3)
        assertEquals("Thank you for participating in β testing, your issue has been logged as #${number + 1}", ShadowToast.getTextOfLatestToast())
        assertTrue(issues().last().get("description").asString.contains("java.lang.NullPointerException: no guide"))
    }

    @Test
    fun whenGitLabIsDownTheReportGoesByMail() {
        // Registers an activity that takes mailto ACTION_SENDTO intents, so the fallback to e-mail
        // has somewhere to go.
        val mail = ComponentName("org.example.mail", "org.example.mail.Compose")
        shadowOf(application.packageManager).addActivityIfNotPresent(mail)
        shadowOf(application.packageManager).addIntentFilterForActivity(mail, IntentFilter(Intent.ACTION_SENDTO).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("mailto")
        })
        // The port is kept so that the finally block restarts the server where the other tests and
        // the app's config expect it.
        val port = server.port()
        server.stop()
        try {
            ACRA.getErrorReporter().handleSilentException(IllegalStateException("offline"))
            sendScheduledReports(1)
        } finally {
            server.start(port)
        }
        assertEquals("Failed to log your issue directly, please consider sending it via e-mail", ShadowToast.getTextOfLatestToast())
        var started: Intent? = null
        // nextStartedActivity removes each started intent as it is read. The loop keeps pulling
        // until the mail intent shows up.
        app.idleUntil { started = shadowOf(application).nextStartedActivity; started?.action == Intent.ACTION_SENDTO }
        assertEquals("mailto", started!!.data!!.scheme)
        assertEquals("crash-reports@localhost", started!!.data!!.schemeSpecificPart)
        val text = started!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The mail body holds the failed GitLab response with its ConnectException, as well as the
        // original trace.
        assertTrue(text, text.contains("REPORTING_GITLAB_RESPONSE") && text.contains("java.net.ConnectException"))
        assertTrue(text, text.contains("java.lang.IllegalStateException: offline"))
    }
}
