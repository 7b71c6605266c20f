package com.dratetro

import androidx.annotation.Keep

/**
 * Answer of GitLab's project upload call; markdown is the link to the file that goes into the
 * issue description.
 */
@Keep
data class GitLabAttachmentResponse(
    val markdown: String
)
