package com.dratetro.app.android.dratetro.core

import com.dratetro.app.android.dratetro.base.data.Backend

/**
 * Asks the user for the password of a protected guide and hands the answer to [consumer].
 * [attempt] counts the failed tries so far.
 */
interface AuthenticationProvider {
    fun getAuthenticationPassword(consumer: AuthenticationConsumer, type: Backend.Authentication.Type, attempt: Int)
}
