/*
 * Reopens an existing GitLab issue with a PUT to its iid path. The body is the whole existing
 * issue, copied with state_event set to OPEN, which Gson writes as reopen. GitLabIssueManager
 * sends the request and emits the returned iid.
 */
package com.dratetro

import com.google.gson.Gson

import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody

class GitLabIssueUpdater(gitLabUrl: String, existingIssue: GitLabIssueResponse) : GitLabIssueManager() {
    private val request = Request.Builder()
        .url("${gitLabUrl}projects/165/issues/${existingIssue.iid}")
        .addHeader("PRIVATE-TOKEN", "<GITLAB_PRIVATE_TOKEN>")
        .addHeader("Content-Type", "application/json")
        .put(
            RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                Gson().toJson(existingIssue.copy(state_event = GitLabIssueResponse.Event.OPEN)))
        )
        .build()

    override fun buildRequest() = request
}
