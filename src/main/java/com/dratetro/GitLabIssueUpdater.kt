package com.dratetro

import com.google.gson.Gson

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Reopens an existing issue by sending it back with a PUT request.
 */
class GitLabIssueUpdater(existingIssue: GitLabIssueResponse) : GitLabIssueManager() {
    private val request = Request.Builder()
        .url("https://git.vendor.example/api/v4/projects/165/issues/${existingIssue.iid}")
        .addHeader("PRIVATE-TOKEN", "<GITLAB_PRIVATE_TOKEN>")
        .addHeader("Content-Type", "application/json")
        .put(
            Gson().toJson(existingIssue.copy(state_event = GitLabIssueResponse.Event.OPEN))
                .toRequestBody("application/json; charset=utf-8".toMediaType())
        )
        .build()

    override fun buildRequest() = request
}
