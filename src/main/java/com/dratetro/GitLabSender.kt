/*
 * Posts an ACRA crash report to GitLab as an issue, with a hash of the stack trace as the crash
 * ID. send runs observable, which passes the issue array that GitLabIssueProvider emits for that
 * ID to createOrUpdateIssue. An empty array creates a new issue, attaching the log file if it is
 * recent; a non-empty one updates the first issue. Each GitLab step is blocked on inside an
 * io-scheduler chain, and send blocks on the whole chain. An issue number is toasted, and any
 * error resends the report through ACRA's e-mail intent sender.
 */
package com.dratetro

import android.content.Context

import androidx.annotation.VisibleForTesting

import com.dratetro.app.android.dratetro.base.simplification.TimeOut
import com.dratetro.app.android.dratetro.core.Utils

import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.File

import org.acra.ReportField
import org.acra.config.CoreConfiguration
import org.acra.data.CrashReportData
import org.acra.sender.EmailIntentSenderFactory
import org.acra.sender.ReportSender
import org.json.JSONObject
import org.threeten.bp.Duration
import org.threeten.bp.Instant

import timber.log.Timber

class GitLabSender(private val configuration: CoreConfiguration, private val gitLabUrl: String) : ReportSender {

    /**
     * If the provider completes without emitting, map is skipped, neither callback runs and no
     * toast is shown. Exceptions rethrown by the inner blockingGet calls reach onErrorResumeNext
     * and trigger the e-mail fallback.
     */
    override fun send(context: Context, errorContent: CrashReportData) {
        Timber.v("Sending a crash report to GitLab")

        // Waits until the GitLab calls on the io scheduler, or the e-mail fallback, have finished; a
        // toast reports the issue number or the fallback.
        observable(context, errorContent)
                .doOnSuccess { onIssueCreated(context, it) }
                .onErrorResumeNext { error: Throwable -> onIssueCreateFailed(context, errorContent, this, error); Maybe.empty<Number>() }
                .blockingGet()
    }

    /**
     * Runs from doOnSubscribe, so it logs once per subscription, before the provider does any
     * work.
     */
    private fun logReportingStart(disposable: Disposable?) {
        Timber.v("Reporting App crash")
    }

    @VisibleForTesting
    fun observable(context: Context, errorContent: CrashReportData): Maybe<Number> {
        // A missing entry becomes the text "null" through Kotlin's nullable toString, and that
        // text is then hashed.
        val crashReport = errorContent["STACK_TRACE"].toString()
        // The ID depends only on the stack trace text. It is both the lookup key for existing
        // issues and the suffix of the issue title.
        val crashID = Utils.md5Hash(crashReport.toByteArray(Charsets.UTF_8))
        // The cast requires the application to be MainApplication. The returned name is later
        // opened as a File path.
        val crashLog = (context.applicationContext as MainApplication).fileLoggerTree.getFileName(0)

        // Every field except the stack trace and the application log goes into a JSON object
        // indented by four spaces. The stack trace gets its own fenced block in the issue body.
        val deviceInfo = errorContent.toMap()
                .filterNot { it.key in listOf(ReportField.STACK_TRACE.name, ReportField.APPLICATION_LOG.name) }
                .let { JSONObject(it).toString(4) }

        // subscribeOn puts the provider on io, and observeOn keeps the map step on io as well,
        // which matters because that step blocks on further network calls.
        return Maybe.create(GitLabIssueProvider(gitLabUrl, crashID))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .doOnSubscribe { disposable -> logReportingStart(disposable) }
                .map { createOrUpdateIssue(crashLog, crashID, crashReport, deviceInfo, it) }
    }

    /**
     * Returns the number of the created or updated issue. Any extra matching issues beyond the
     * first are ignored.
     */
    private fun createOrUpdateIssue(crashLog: String, crashID: String, crashReport: String, deviceInfo: String, issues: Array<GitLabIssueResponse>) :Number {
        return if(issues.isEmpty()) {
            val timeoutDuration = Duration.ofMinutes(10L) // Time in minutes after which crash logs will not be uploaded anymore
            // File.lastModified returns 0 for a missing file, so a missing log gives an epoch
            // timestamp, far older than ten minutes.
            val logReportTimestamp = Instant.ofEpochMilli(File(crashLog).lastModified())
            val reportIsNew = TimeOut.hasPassed(timeoutDuration, logReportTimestamp).not()

            // Both branches produce a Single of GitLabIssue that goes through createIssue.
            // Blocking here is allowed because the caller already runs on io.
            if (reportIsNew) {
                // The attachment is uploaded first, and its response's markdown link is embedded
                // in the issue body.
                File(crashLog)
                    .let { Single.create(GitLabAttachmentCreator(gitLabUrl, it, crashID)) }
                    .map { buildIssueWithAttachment(crashID, crashReport, deviceInfo, it) }
            } else {
                Single.just(buildIssue(crashID, crashReport, deviceInfo))
            }.map { createIssue(it) }.blockingGet()
        } else {
            val issue = issues.first()
            // If iid is null, the log shows null.
            Timber.v("Updating an existing issue '%d' for this crash", issue.iid?.toInt())
            // The updater's emitted number becomes this method's result. It subscribes on a
            // separate io thread while the current one waits.
            Single.create(GitLabIssueUpdater(gitLabUrl, issue))
                .subscribeOn(Schedulers.io())
                .blockingGet()
        }
    }

    private fun buildIssue(crashID: String, crashReport: String, deviceInfo: String): GitLabIssue {
        // The body is Markdown, passed as the link argument: the trace in a kotlin fence and the
        // device info in a json fence.
        return GitLabIssue(link = "Stacktrace:\n```kotlin\n$crashReport```\n\n\nDevice info:\n```json\n$deviceInfo\n```", title = "Acra crash report $crashID")
    }

    private fun buildIssueWithAttachment(crashID: String, crashReport: String, deviceInfo: String, uploadResponse: GitLabAttachmentResponse): GitLabIssue {
        return GitLabIssue(link = "Stacktrace:\n```kotlin\n$crashReport```\n\n\nDevice info:\n```json\n$deviceInfo\n```\n\nDevice log: ${uploadResponse.markdown}", title = "Acra crash report $crashID")
    }

    /**
     * Blocks until GitLabIssueCreator emits the new issue number. Its errors propagate up to
     * send's fallback.
     */
    private fun createIssue(gitLabIssue: GitLabIssue): Number {
        return Single.create(GitLabIssueCreator(gitLabUrl, gitLabIssue))
                .doOnSubscribe { logIssueCreation(it) }
                .blockingGet()
    }

    private fun logIssueCreation(disposable: Disposable?) {
        Timber.v("Creating a new issue with usage log attachment for this crash")
    }

    /**
     * The toast is subscribed on the main thread and not awaited, so send does not wait for it.
     */
    private fun onIssueCreated(context: Context, number: Number) {
        Timber.v("Successfully created issue for crash report")
        Completable.create(Toaster(context, "Thank you for participating in β testing, your issue has been logged as #$number"))
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe()
    }

    /**
     * sender is the instance that send passes in, and its configuration builds the e-mail sender.
     */
    private fun onIssueCreateFailed(context: Context, errorContent: CrashReportData, sender: GitLabSender, error: Throwable) {
        Timber.w("Failed to create an issue, falling back to e-mail sending")
        Completable.create(Toaster(context, "Failed to log your issue directly, please consider sending it via e-mail"))
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe()
        // Stores the GitLab failure's stack trace under an extra key, so the e-mail report shows
        // why direct filing failed.
        errorContent.put("REPORTING_GITLAB_RESPONSE", error.stackTraceToString())
        EmailIntentSenderFactory().create(context, sender.configuration).send(context, errorContent)
    }
}
