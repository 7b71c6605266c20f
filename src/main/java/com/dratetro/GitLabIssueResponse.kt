/*
 * Gson model of a GitLab issue, read from issue responses and written back when updating. The
 * enums map the JSON strings opened, closed, reopen and close through SerializedName.
 */
package com.dratetro

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
data class GitLabIssueResponse(
    private val id: Number?,
    val iid: Number?,
    val project_id: Number?,
    val title: String,
    val description: String?,
    val state: State?,
    val labels: List<String>,
    val state_event: Event?
) {
    enum class State {
        @SerializedName("opened") OPENED,
        @SerializedName("closed") CLOSED
    }

    enum class Event {
        @SerializedName("reopen") OPEN,
        @SerializedName("close") CLOSE
    }
}
