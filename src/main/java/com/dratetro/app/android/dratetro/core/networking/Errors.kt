package com.dratetro.app.android.dratetro.core.networking

/**
 * Container for networking error types; ApiError makes a backend error code and message throwable.
 */
class Errors {

    /**
     * Defines an API specific error state that is returned by the backend.
     *
     * @property code The API specific error code.
     * @property message The API specific error description.
     */
    data class ApiError(val code: Int, override val message: String) : RuntimeException()
}
