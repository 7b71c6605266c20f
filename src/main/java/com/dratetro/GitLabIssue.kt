package com.dratetro

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

/**
 * Body of GitLab's "create issue" call, serialized by Gson. The link text (stack trace, device
 * info, log link) is the issue's description; the ACRA label lets GitLabIssueProvider, which
 * searches `labels=ACRA`, find the issue again.
 */
@Keep
data class GitLabIssue(
    val title: String,
    @SerializedName("description") val link: String,
    val labels: String = "ACRA"
)
