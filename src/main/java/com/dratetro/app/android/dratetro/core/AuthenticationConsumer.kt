package com.dratetro.app.android.dratetro.core

/**
 * Takes the answer to a password request made through [AuthenticationProvider]: the password the
 * user entered, or the cancellation of the request.
 */
interface AuthenticationConsumer {
    fun authenticateWith(password: String)

    fun cancelAuthentication()
}
