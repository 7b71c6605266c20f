/*
 * Fixed error kinds, each pairing a message with one shared exception instance.
 */
package com.dratetro.app.android.dratetro.base

enum class Errors(val message: String, val exception: Exception) {
    NO_GUIDE("No guide", IllegalStateException()),
    APP_NOT_AUTHENTICATED("Authenticate with backend first", IllegalStateException()),
    NO_IMAGE("No Image", IllegalStateException());

    /**
     * Code is the declaration position as text, so NO_IMAGE gives "2"; reordering entries changes
     * codes.
     */
    val code: String
        get() = this.ordinal.toString()
}
