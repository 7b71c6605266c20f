/*
 * Holds four API connection values and exposes them through ISettingsProvider, each getter
 * returning its constructor value unchanged, so code reading ISettingsProvider can use them.
 */
package com.dratetro.app.android.dratetro.core

import com.dratetro.app.android.dratetro.core.interfaces.ISettingsProvider

data class API(
        val baseUrl: String,
        val key: String,
        val user: String,
        val password: String
) : ISettingsProvider {

    override fun getConfigApiUri(): String = baseUrl

    override fun getConfigApiKey(): String = key

    override fun getConfigApiUser(): String = user

    override fun getConfigApiPassword(): String = password
}
