package com.dratetro

import com.google.gson.Gson

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Posts the issue as Gson-serialized JSON. The base class emits the new issue's iid.
 */
open class GitLabIssueCreator(private val issue: GitLabIssue) : GitLabIssueManager() {
    private val request = Request.Builder()
        .url("https://git.vendor.example/api/v4/projects/165/issues")
        .addHeader("PRIVATE-TOKEN", "<GITLAB_PRIVATE_TOKEN>")
        .addHeader("Content-Type", "application/json")
        .post(Gson().toJson(issue).toRequestBody("application/json; charset=utf-8".toMediaType()))
        .build()

    override fun buildRequest() = request
}
