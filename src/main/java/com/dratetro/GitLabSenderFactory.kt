/*
 * An ACRA factory that builds a GitLabSender from the given configuration and the conf_gitlab_url
 * string resource; it always reports itself enabled.
 */
package com.dratetro

import android.content.Context

import org.acra.config.CoreConfiguration
import org.acra.sender.ReportSender
import org.acra.sender.ReportSenderFactory

class GitLabSenderFactory : ReportSenderFactory {
    override fun create(context: Context, config: CoreConfiguration): ReportSender = GitLabSender(config, context.getString(R.string.conf_gitlab_url))

    override fun enabled(config: CoreConfiguration) = true
}
