/*
 * Creates a GitLab issue by POSTing the issue as Gson-serialized JSON. The request is built once
 * at construction, and GitLabIssueManager sends it on each subscribe and emits the new issue's
 * iid.
 */
package com.dratetro

import com.google.gson.Gson

import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody

open class GitLabIssueCreator(gitLabUrl: String, private val issue: GitLabIssue) : GitLabIssueManager() {
    private val request = Request.Builder()
        .url("${gitLabUrl}projects/165/issues")
        .addHeader("PRIVATE-TOKEN", "<GITLAB_PRIVATE_TOKEN>")
        .addHeader("Content-Type", "application/json")
        .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Gson().toJson(issue)))
        .build()

    override fun buildRequest() = request
}
