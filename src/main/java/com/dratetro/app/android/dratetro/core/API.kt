package com.dratetro.app.android.dratetro.core

import com.dratetro.app.android.dratetro.core.interfaces.ISettingsProvider

/**
 * Exposes the four connection values to ISettingsProvider under its property names, returning each
 * unchanged.
 */
data class API(
        val baseUrl: String,
        val key: String,
        val user: String,
        val password: String
) : ISettingsProvider {

    override val configApiUri: String
        get() = baseUrl

    override val configApiKey: String
        get() = key

    override val configApiUser: String
        get() = user

    override val configApiPassword: String
        get() = password
}
